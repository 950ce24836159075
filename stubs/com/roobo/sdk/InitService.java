/*
 * Stand-in for the vendor cloud SDK's (com.roobo) start-up: holds the app's context.
 */
package com.roobo.sdk;

import android.content.Context;

public class InitService {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getInstance() {
        return context;
    }
}
