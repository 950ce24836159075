/*
 * Stand-in for the maker's device report service: records the device id reported online.
 */
package com.mimevex.xfbg.charlestool;

import android.content.Context;

public class XFCharlesTool {
    private static XFCharlesTool instance;
    private volatile String lastDeviceId;

    public static synchronized XFCharlesTool getInstance() {
        if (instance == null) {
            instance = new XFCharlesTool();
        }
        return instance;
    }

    public void requestSaveDeviceOnline(Context ctx, String deviceId) {
        lastDeviceId = deviceId;
    }

    public String getLastDeviceId() {
        return lastDeviceId;
    }
}
