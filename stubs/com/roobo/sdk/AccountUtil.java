/*
 * Stand-in for the vendor cloud SDK's (com.roobo) account helper: the signed-in user's id.
 */
package com.roobo.sdk;

public class AccountUtil {
    public static String getUserId() {
        return SharedPreferencesUtil.getAccountId();
    }
}
