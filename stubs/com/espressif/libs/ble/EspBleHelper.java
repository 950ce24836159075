/*
 * Stand-in for Espressif's BLE GATT helper, with the speaker's side of the link: only a speaker
 * (a device named "BLUFI...") connects, and only while the phone's Bluetooth is on; it offers the
 * BluFi service with its write and notification characteristics.
 */
package com.espressif.libs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;

public class EspBleHelper {
    /** The speaker's GATT layout. */
    public static final UUID SPEAKER_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID SPEAKER_WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID SPEAKER_NOTIFICATION = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private BluetoothDevice device;

    public EspBleHelper(Context context) {
        this.context = context;
    }

    public boolean connectGatt(BluetoothDevice device) {
        String name = device == null ? null : device.getName();
        if (name == null || !name.startsWith("BLUFI") || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        this.device = device;
        return true;
    }

    public BluetoothGattService discoverService(UUID uuid) {
        if (device == null || !SPEAKER_SERVICE.equals(uuid)) {
            return null;
        }
        BluetoothGattService service = new BluetoothGattService(SPEAKER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SPEAKER_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(SPEAKER_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        return service;
    }

    public boolean requestMtu(int mtu) {
        return device != null;
    }

    /** The context the helper was made with; the speaker's side reads the Wi-Fi networks around through it. */
    public Context getContext() {
        return context;
    }

    /** Ends the link with the speaker. */
    public void close() {
        device = null;
    }

    /** The connected speaker, or null. */
    public BluetoothDevice getDevice() {
        return device;
    }
}
