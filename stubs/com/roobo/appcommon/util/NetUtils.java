/*
 * Stand-in for the vendor's (com.roobo) network helper: the phone's Wi-Fi MAC address.
 */
package com.roobo.appcommon.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtils {
    public static String getMac(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        return info == null ? "" : info.getMacAddress();
    }
}
