/*
 * Entry screen with two buttons that send the user to login or registration. It closes itself
 * after either choice and records lifecycle and click events with XFBeastTool.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

/**
 * 启动页面
 *
 */

public class XFLaunchActivity extends XFBaseActivity implements View.OnClickListener{

    private final String TAG = "XFLaunchActivity";

    /**
     * 进入Activity
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XFLog.d(TAG, "onCreate");
        setContentView(R.layout.layout_launch);
        Button btn_login =  (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(XFLaunchActivity.this);
        Button btn_register =  (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(XFLaunchActivity.this);
    }

    @Override
    protected void onResume() {
        XFLog.d(TAG, "onResume");
        super.onResume();
        XFBeastTool.getInstance().recordInfos(XFLaunchActivity.this, "launch_onResume");
    }

    @Override
    protected void onStop() {
        XFLog.d(TAG, "onStop");
        super.onStop();
        XFBeastTool.getInstance().recordInfos(XFLaunchActivity.this, "launch_onStop");
    }

    @Override
    protected void onDestroy() {
        XFLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                XFLoginActivity.launch(XFLaunchActivity.this);
                // Finished right after launching, so going back from login does not return here.
                // The click record runs after finish and still uses this instance as its context.
                finish();
                XFBeastTool.getInstance().recordInfos(XFLaunchActivity.this, "launch_clickLogin");
                break;
            case R.id.btn_register:
                XFRegisterActivity.launch(XFLaunchActivity.this);
                finish();
                XFBeastTool.getInstance().recordInfos(XFLaunchActivity.this, "launch_clickRegister");
                break;
            default:
                break;
        }
    }
    /**
     * Starts this screen with an explicit intent that carries no extras.
     */
    public static void launch(Context ctx) {
        ctx.startActivity(new Intent(ctx, XFLaunchActivity.class));
    }
}
