/*
 * Runs once per process start. It initialises the cloud SDK, stores the screen's short and long
 * sides in XFGlobal and hands GetuiIntentService to the push SDK. The static clientId is shared
 * through setClientId and getClientId.
 */
package com.mimevex.a3.xiaozhi;

import android.app.Application;
import android.util.DisplayMetrics;

import com.igexin.sdk.PushManager;
import com.mimevex.a3.xiaozhi.service.GetuiIntentService;
import com.mimevex.a3.xiaozhi.util.XFGlobal;
import com.roobo.sdk.InitService;

/**
 * 应用入口：启动云端SDK，注册推送服务，记录屏幕尺寸，保存推送的clientId
 */
public class DBaseApplication extends Application {

    /**
     * Static, so it is null until setClientId runs and is lost when the process ends.
     */
    private static String clientId;

    @Override
    public void onCreate() {
        super.onCreate();
        InitService.init(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // min and max make the values independent of orientation: a 1080x1920 screen held in
        // landscape reports 1920x1080, which still gives width 1080 and height 1920.
        XFGlobal.WIDTH_PORTRAIT = Math.min(dm.widthPixels, dm.heightPixels);
        XFGlobal.HEIGHT_PORTRAIT = Math.max(dm.widthPixels, dm.heightPixels);
        PushManager.getInstance().registerPushIntentService(this, GetuiIntentService.class);
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    public static String getClientId() {
        return clientId;
    }
}
