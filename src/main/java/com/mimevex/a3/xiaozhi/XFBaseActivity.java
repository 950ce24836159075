package com.mimevex.a3.xiaozhi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.mimevex.a3.xiaozhi.util.XFActivityUtil;
import com.roobo.appcommon.util.Toaster;

/**
 * Base of the app's screens: keeps XFActivityUtil's list of live activities up to date and shows
 * request errors.
 */
public class XFBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy. A subclass that skips super.onDestroy stays
        // listed.
        XFActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        XFActivityUtil.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Shows a failed request's message; callable from any thread.
     */
    protected void handleErrorMessage(int code, String msg) {
        // A null or empty message falls back to a generic one with the code, e.g. code 500 shows
        // "网络异常(500)".
        if (TextUtils.isEmpty(msg)) {
            msg = "网络异常(" + code + ")";
        }
        Toaster.show(msg);
    }
}
