/*
 * Process-wide mutable values shared through static fields, plus helpers that format dates and
 * read the application's label.
 */
package com.mimevex.a3.xiaozhi.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XFGlobal {
    // 对接外网
    public static  String INIT = "http://www.sample-host.example";

    public static  String APP_NAME;

    /**
     * Screen size, density and status bar height stay 0 until some code assigns them, so 0 means
     * not yet set.
     */
    public static int WIDTH_PORTRAIT = 0;

    public static int HEIGHT_PORTRAIT = 0;

    public static float DEV_DENSITY = 0;

    public static int STATUS_BAR_HEIGHT = 0;

    //搜索蓝牙对象
    public static BluetoothDevice SEARCH_BLE_DEVICE = null;

    /**
     * Formats the current time with a new SimpleDateFormat in the default locale and time zone. A
     * null or empty pattern falls back to a date, an underscore, then the time.
     */
    public static String refFormatNowDate(String format) {
        if(format==null || "".equals(format)){
            format = "yyyyMMdd_HHmmsss";
        }
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat(format);
        return sdFormatter.format(nowTime);
    }

    /**
     * 格式化时间
     * @param date
     * @param format
     * @return
     */
    public static String refFormatNowDate(Date date, String format) {
        // Uses the same fallback pattern as the current-time version, applied to the given date.
        if(format==null || "".equals(format)){
            format = "yyyyMMdd_HHmmsss";
        }
        SimpleDateFormat sdFormatter = new SimpleDateFormat(format);
        return sdFormatter.format(date);
    }

    /**
     * @Description: 获取应用程序名称
     *
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            // Looks up this package's own ApplicationInfo with no extra flags so its label can be
            // read.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }
}
