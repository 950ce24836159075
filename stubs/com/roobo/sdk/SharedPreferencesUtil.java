/*
 * Stand-in for the vendor cloud SDK's (com.roobo) stored session: current device, account id and
 * token, in the "roobo_sdk" SharedPreferences of InitService's context. Unset reads as "".
 */
package com.roobo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static SharedPreferences prefs() {
        return InitService.getInstance().getSharedPreferences("roobo_sdk", Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return prefs().getString(key, "");
    }

    private static void set(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getMasterId() {
        return get("master_id");
    }

    public static void setMasterId(String id) {
        set("master_id", id);
    }

    public static String getAccountId() {
        return get("account_id");
    }

    public static void setAccountId(String id) {
        set("account_id", id);
    }

    public static String getAccountToken() {
        return get("account_token");
    }

    public static void setAccountToken(String token) {
        set("account_token", token);
    }
}
