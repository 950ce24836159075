package com.mimevex.a3.xiaozhi.widget;

import android.app.Activity;

/**
 * The name editor for an alarm's custom name; same screen and result as XFNameSetActivity.
 */
public class XFAlarmNameSetActivity extends XFNameSetActivity {

    /**
     * Starts the shared name editor as this class, so the alarm title below is shown.
     */
    public static void launch(Activity activity, String name, int requestCode) {
        start(activity, XFAlarmNameSetActivity.class, name, requestCode);
    }

    @Override
    protected String getTitleText() {
        return "闹钟名称";
    }
}
