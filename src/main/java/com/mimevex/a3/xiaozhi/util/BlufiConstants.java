/*
 * Each UUID is a 16-bit short id placed in the standard Bluetooth base UUID. The service has one
 * characteristic to write to and one that sends notifications.
 */
package com.mimevex.a3.xiaozhi.util;

import java.util.UUID;

/**
 * GATT UUIDs of the speaker's BluFi (Wi-Fi setup) service.
 */
public class BlufiConstants {

    public static final UUID UUID_WIFI_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
}
