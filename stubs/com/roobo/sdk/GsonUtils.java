/*
 * Stand-in for the vendor cloud SDK's (com.roobo) shared Gson.
 */
package com.roobo.sdk;

import com.google.gson.Gson;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
