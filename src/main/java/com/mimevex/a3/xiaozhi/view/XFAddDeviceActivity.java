/*
 * Shows the prompt to add a device and decides what leaving it means. Next opens the device search
 * screen, and an exit result from that chain is passed up to whoever launched this screen. The
 * on-screen back button and the hardware back key follow one rule. With a bound device (a
 * non-empty master id) the screen just closes; otherwise two presses within 1.5 seconds log the
 * account out, with backBtnRptCnt and a delayed Handler message tracking the window.
 */
package com.mimevex.a3.xiaozhi.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.account.LoginManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.util.XFDialogUtil;
import com.mimevex.xfbg.beasttool.XFBeastTool;

public class XFAddDeviceActivity extends XFBaseActivity implements View.OnClickListener {

    /**
     * Request code used to launch this screen and checked when a result comes back; RESULT_EXIT
     * asks the screen receiving it to close as well.
     */
    public static final int REQURES_EXIT = 0xa001;
    public static final int RESULT_EXIT = 0xa002;

    private Button btn_back;
    private Button btn_next;
    private int backBtnRptCnt = 0;
    /**
     * Message code for the delayed reset of backBtnRptCnt.
     */
    private final int RESET_BACK_CNT = 6;

    @SuppressLint("HandlerLeak") private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESET_BACK_CNT:
                    backBtnRptCnt = 0;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_adddevice);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }


    public static void launch(Activity context) {
        Intent intent = new Intent(context, XFAddDeviceActivity.class);
        context.startActivityForResult(intent, REQURES_EXIT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                if (SharedPreferencesUtil.getMasterId() != null && !SharedPreferencesUtil.getMasterId().equals("")) {
                    //有绑定的设备，直接退出
                    this.finish();
                } else {
                    backBtnRptCnt++;
                    // The first press sets the count to 1, shows a toast and schedules a reset
                    // 1500 ms later. A second press before the reset fires reaches 2, cancels the
                    // pending reset and logs out; after the reset, counting starts over at 1.
                    if (backBtnRptCnt == 2) {
                        //没有绑定设备，连续两次返回，退出登录
                        if (mHandler.hasMessages(RESET_BACK_CNT)) {
                            mHandler.removeMessages(RESET_BACK_CNT);
                        }
                        backBtnRptCnt = 0;
                        logout();
                    } else {
                        Toaster.show("再按一次退出登录");
                        mHandler.sendEmptyMessageDelayed(RESET_BACK_CNT, 1500);
                    }
                }
                break;
            case R.id.btn_next:
                XFBeastTool.getInstance().recordInfos(this, "addDevice_clickConfirm");
                XFSearchDeviceActivity.launch(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the exit result to this screen's own launcher, so the chain of screens closes
        // one after another.
        if (requestCode == REQURES_EXIT && resultCode == RESULT_EXIT) {
            setResult(RESULT_EXIT);
            finish();
        }
    }

    private void logout() {
        // 退出登录
        XFDialogUtil.showLoadingDialog(this, "退出登录中，请稍候...");
        LoginManager loginManager = new LoginManager(this);
        loginManager.logout(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                XFDialogUtil.dismissLoadingDialog();
                // The stored account id and token are cleared only after the logout call succeeds;
                // on error they stay and the screen remains open.
                SharedPreferencesUtil.setAccountId("");
                SharedPreferencesUtil.setAccountToken("");
                XFLaunchActivity.launch(XFAddDeviceActivity.this);
                XFAddDeviceActivity.this.finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                XFDialogUtil.dismissLoadingDialog();
                XFAddDeviceActivity.this.handleErrorMessage(errorCode, errorMsg);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held key counts, so holding back cannot act as a double press;
        // other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (SharedPreferencesUtil.getMasterId() != null && !SharedPreferencesUtil.getMasterId().equals("")) {
                //有绑定的设备，直接退出
                this.finish();
            } else {
                backBtnRptCnt++;
                if (backBtnRptCnt == 2) {
                    //没有绑定设备，连续两次返回，退出登录
                    if (mHandler.hasMessages(RESET_BACK_CNT)) {
                        mHandler.removeMessages(RESET_BACK_CNT);
                    }
                    backBtnRptCnt = 0;
                    logout();
                } else {
                    Toaster.show("再按一次退出登录");
                    mHandler.sendEmptyMessageDelayed(RESET_BACK_CNT, 1500);
                }
            }
            // Returning without calling super keeps the default back handling from closing the
            // screen; it closes only through finish above or after logout.
            return false;// 不再执行 finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "addDevice_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "addDevice_onStop");
    }

}
