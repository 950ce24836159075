/*
 * Stand-in for the vendor's (com.roobo) toast helper: shows a short Toast on the main thread,
 * callable from any thread.
 */
package com.roobo.appcommon.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.roobo.sdk.InitService;

public class Toaster {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(String text) {
        MAIN.post(() -> Toast.makeText(InitService.getInstance(), text, Toast.LENGTH_SHORT).show());
    }
}
