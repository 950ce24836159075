/*
 * Stores and reads user strings in the private "common" preferences file, reached through the
 * object that InitService.getInstance() returns. The name and phone accessors wrap the generic
 * string getter and setter with fixed keys and return an empty string when nothing was saved.
 */
package com.mimevex.a3.xiaozhi.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.roobo.sdk.InitService;

public class XFSharePreferencesUtil {

    private static String FILE_COMMON = "common";// 公共配置文件名

    private static String KEY_USER_NAME = "KEY_USER_NAME";
    private static String KEY_USER_PHONE = "KEY_USER_PHONE";

    /**
     *	描述：用户名称
     */
    public static String getUserName(){
        String defValue = "";
        return getStringValue(KEY_USER_NAME, defValue);
    }
    /**
     *	描述：用户名称
     */
    public static void setUserName(String userName){
        setStringValue(KEY_USER_NAME, userName);
    }

    /**
     *	描述：用户电话
     */
    public static String getUserPhone(){
        String defValue = "";
        return getStringValue(KEY_USER_PHONE, defValue);
    }
    /**
     *	描述：用户电话
     */
    public static void setUserPhone(String userPhone){
        setStringValue(KEY_USER_PHONE, userPhone);
    }


    /**
     *	描述：存储数据
     */
    public static void setStringValue(String key, String value){
        // The preferences object is fetched on every call, and commit writes synchronously, so the
        // value is stored by the time this returns.
        SharedPreferences settings = InitService.getInstance().getSharedPreferences(FILE_COMMON, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     *	描述：获取数据
     */
    public static String getStringValue(String key, String defValue){
        // defValue is returned when the key has never been set.
        SharedPreferences settings = InitService.getInstance().getSharedPreferences(FILE_COMMON, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }
}
