/*
 * Stand-in for the maker's analytics service: records each event key and logs it.
 */
package com.mimevex.xfbg.beasttool;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class XFBeastTool {
    private static XFBeastTool instance;
    private final List<String> keys = new ArrayList<>();

    public static synchronized XFBeastTool getInstance() {
        if (instance == null) {
            instance = new XFBeastTool();
        }
        return instance;
    }

    public synchronized void recordInfos(Context ctx, String eventKey) {
        keys.add(eventKey);
        Log.d("XFBeastTool", eventKey);
    }

    public synchronized List<String> getRecordedKeys() {
        return new ArrayList<>(keys);
    }
}
