/*
 * Holds a preferences file name and one key string for use with it.
 */
package com.mimevex.a3.xiaozhi.util;

public class SettingsConstants {
    public static final String PREF_SETTINGS_NAME = "esp_settings";
    public static final String PREF_SETTINGS_KEY_MTU_LENGTH = "esp_settings_mtu_length";
}
