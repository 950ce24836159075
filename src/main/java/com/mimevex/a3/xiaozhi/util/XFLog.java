/*
 * Sends each message to logcat and to a text file in the root of external storage. The i, d, e and
 * v methods, with and without a tag, do both only while isDebug is true. debug_print writes to the
 * file regardless of isDebug and picks the logcat level from a number. The first write of the
 * process truncates the file and later writes append to it, using the shared isInit flag.
 */
package com.mimevex.a3.xiaozhi.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XFLog {

    private final static String TAG = "A3";

    private XFLog(){
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Turning this off silences the i, d, e and v methods, including their file output, but not
     * debug_print.
     */
    public static boolean isDebug = true;// 是否需要打印日志
    /**
     * Setting this back to true makes the next write empty the file before writing.
     */
    public static boolean isInit = true;// 首次写日志时覆盖旧的日志文件

    public final static int LV_DEBUG = 0;
    public final static int LV_INFO = 1;
    public final static int LV_WARN = 2;
    public final static int LV_ERROR = 3;


    public static void i(String msg) {
        if (isDebug) {
            writeLog(TAG, msg);
            Log.i(TAG, msg);
        }

    }

    public static void d(String msg) {
        if (isDebug){
            writeLog(TAG, msg);
            Log.d(TAG, msg);
        }

    }

    public static void e(String msg) {
        if (isDebug){
            writeLog(TAG, msg);
            Log.e(TAG, msg);
        }

    }

    public static void v(String msg) {
        if (isDebug){
            writeLog(TAG, msg);
            Log.v(TAG, msg);
        }

    }

    public static void i(String tag, String msg) {
        if (isDebug){
            writeLog(tag, msg);
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug){
            writeLog(tag, msg);
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug){
            writeLog(tag, msg);
            Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isDebug){
            writeLog(tag, msg);
            Log.v(tag, msg);
        }
    }

    /**
     * lv takes LV_DEBUG to LV_ERROR; any other value still goes to the file but produces no logcat
     * line.
     */
    public static void debug_print(int lv, String tag, String content){
        writeLog(tag, content);

        switch (lv){
            case LV_DEBUG:
                Log.d(tag, content);
                break;
            case LV_INFO:
                Log.i(tag, content);
                break;
            case LV_WARN:
                Log.w(tag, content);
                break;
            case LV_ERROR:
                Log.e(tag, content);
                break;
        }
    }

    /**
     * Opens the file afresh for each message and closes it in the finally block, so nothing stays
     * open between calls. Each entry is a dashed header with the time and the bracketed tag,
     * followed by the message and a newline, encoded as UTF-8.
     */
    private static void writeLog(String tag, String value) {
        try {
            String path =  Environment.getExternalStorageDirectory() + "/xf_a3_writeLog.txt";
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            FileOutputStream fos = null;
            // The flag is cleared before the file is opened, so only the first write in the
            // process uses overwrite mode.
            if(isInit){
                isInit = false;
                fos = new FileOutputStream(file, false);
            }else{
                fos = new FileOutputStream(file, true);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("-----------" + sdf.format(new Date()) + "-[" + tag + "]----- ");
            sb.append(value + "\n");
            try {
                fos.write(sb.toString().getBytes("utf-8"));
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // This prints the array reference rather than the trace.
            System.out.println(e.getStackTrace());
        }
    }
}
