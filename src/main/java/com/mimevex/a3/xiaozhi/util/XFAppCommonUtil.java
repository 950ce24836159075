/*
 * Lazily created singleton of stateless helpers. getCacheSize walks Glide's photo cache folder
 * recursively and formats the byte total in KB, MB or GB. Clearing splits the work between a new
 * background thread and the UI thread. App facts come from the PackageManager of the given
 * context.
 */
package com.mimevex.a3.xiaozhi.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

/**
 * App facts (name, version, package) and Glide's image cache, for the "more settings" screen.
 */
public class XFAppCommonUtil {

    private static XFAppCommonUtil instance;

    /**
     * synchronized, so two threads calling at the same moment still get one shared instance.
     */
    public static synchronized XFAppCommonUtil getInstance() {
        if (instance == null) {
            instance = new XFAppCommonUtil();
        }
        return instance;
    }

    /**
     * Size of Glide's disk cache, e.g. "0.0KB", "356.2KB", "1.2MB".
     */
    public String getCacheSize(Context context) {
        long size = getFolderSize(Glide.getPhotoCacheDir(context));
        // Worked example: 1,258,291 bytes is 1228.8 KB, which is not under 1024, so it becomes 1.2
        // MB and prints "1.2MB". Locale.US keeps the decimal mark a dot.
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", mb / 1024);
    }

    /**
     * Empties Glide's disk cache on a background thread and its memory cache on the UI thread.
     */
    public void clearImageAllCache(Context context) {
        // Uses the application context so the background thread does not hold on to an activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Glide's clearDiskCache must run off the main thread, which is why it gets its
                // own thread.
                Glide.get(appContext).clearDiskCache();
            }
        }).start();
        Runnable clearMemory = new Runnable() {
            @Override
            public void run() {
                Glide.get(appContext).clearMemory();
            }
        };
        // Glide's clearMemory must run on the main thread, so it runs directly there and is posted
        // to it from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearMemory.run();
        } else {
            new Handler(Looper.getMainLooper()).post(clearMemory);
        }
    }

    public String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty string instead of an exception.
            return "";
        }
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    private static long getFolderSize(File file) {
        // A null or missing path counts as 0 bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null when the folder cannot be read, in which case it adds nothing to
        // the total.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }
}
