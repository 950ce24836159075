/*
 * Settings screen that shows the app name with its version and the current cache size, with
 * entries to clear the cache, open the app's store page and go back. Clearing the cache reads the
 * size again half a second later through a delayed handler message, which onDestroy removes so it
 * cannot run after the screen is gone. The store entry builds a market intent for the package name
 * plus ".bbd", limited to one store app, and falls back to a web page if starting it throws.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.util.XFAppCommonUtil;
import com.mimevex.xfbg.beasttool.XFBeastTool;

public class XFMoreSettingActivity extends XFBaseActivity implements View.OnClickListener {
    private Button btn_back;
    private RelativeLayout rl_commit;
    private RelativeLayout rl_update;
    private TextView tv_appinfo;//应用的信息
    private TextView tv_cachesize;//应用的缓存的大小
    private RelativeLayout ll_clearcache;//清除缓存的按钮

    private final int MSG_DELAY_REFRESH_CACHESIZE = 1;

    /**
     * On the delayed message, reads the cache size anew and shows it, so the label reflects what
     * the clear actually left.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_DELAY_REFRESH_CACHESIZE) {
                String size = XFAppCommonUtil.getInstance().getCacheSize(XFMoreSettingActivity.this);
                tv_cachesize.setText(size);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_moresetting);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        XFBeastTool.getInstance().recordInfos(this,"moreSetting_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();

        XFBeastTool.getInstance().recordInfos(this,"moreSetting_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending cache refresh so it cannot touch tv_cachesize after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        tv_appinfo = (TextView) findViewById(R.id.tv_appinfo);
        tv_cachesize = (TextView) findViewById(R.id.tv_cachesize);

        ll_clearcache = (RelativeLayout) findViewById(R.id.ll_clearcache);
        ll_clearcache.setOnClickListener(this);
        rl_commit = (RelativeLayout) findViewById(R.id.rl_commit);
        rl_commit.setOnClickListener(this);
        rl_update = (RelativeLayout) findViewById(R.id.rl_update);
        rl_update.setOnClickListener(this);

        String appName = XFAppCommonUtil.getInstance().getAppName(this);
        String versionName = XFAppCommonUtil.getInstance().getVersionName(this);
        // Name and version are joined with no separator.
        tv_appinfo.setText(appName + versionName);

        String cache = XFAppCommonUtil.getInstance().getCacheSize(this);
        tv_cachesize.setText(cache);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, XFMoreSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ll_clearcache:
                XFBeastTool.getInstance().recordInfos(
                        XFMoreSettingActivity.this,
                        "moreSetting_clickCleanCache");

                XFAppCommonUtil.getInstance().clearImageAllCache(this);
                // The size is read again after 500 ms instead of being shown as zero at once.
                mHandler.sendEmptyMessageDelayed(MSG_DELAY_REFRESH_CACHESIZE,500);
                break;
            case R.id.rl_commit:
                // Appends ".bbd" to this app's package name for the store page, and the third
                // argument limits the intent to one store app.
                goAppShop(this, XFAppCommonUtil.getInstance().getPackageName(this) + ".bbd", "cn.goapk.market");

                break;
            // This entry has a click listener but its case does nothing.
            case R.id.rl_update:
                break;
            default:
                break;
        }
    }

    public void goAppShop(Context context, String pkg,String marketPackage) {
        // An empty package name returns without starting anything.
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        try {
            Uri uri = Uri.parse("market://details?id="+ pkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // With an empty marketPackage the intent is left unrestricted, so any app handling
            // market links may take it.
            if (!TextUtils.isEmpty(marketPackage)) {
                intent.setPackage(marketPackage);
            }
            // Needed when the passed context is not an activity, since starting an activity from
            // one requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // If starting the market intent throws, for example when no app can handle it, a web
            // page built from the same package name is opened through this activity's own
            // startActivity instead of the passed context.
            Uri uri = Uri.parse("http://www.anzhi.com/pkg/" + pkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
