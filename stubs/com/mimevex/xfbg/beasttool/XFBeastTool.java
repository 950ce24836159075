/*
 * Stand-in for the maker's analytics service: records each event key in the log.
 */
package com.mimevex.xfbg.beasttool;

import android.content.Context;
import android.util.Log;

public class XFBeastTool {
    private static XFBeastTool instance;

    public static synchronized XFBeastTool getInstance() {
        if (instance == null) {
            instance = new XFBeastTool();
        }
        return instance;
    }

    public void recordInfos(Context ctx, String eventKey) {
        Log.d("XFBeastTool", eventKey);
    }
}
