/*
 * Registers an account with a phone number. The user asks for an SMS code, enters phone, password
 * and code, and submits to LoginManager.register. A success result opens the login screen and
 * closes this one. A main-thread Handler runs two UI jobs: switching password visibility, and a
 * 60-second countdown on the send-code button that reschedules itself once per second. Input is
 * checked on the device before the request is made: all fields non-empty, an 11-character phone
 * and a 6 to 20 character password. Back, from the key or the button, goes to the launch screen.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.account.LoginManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.util.XFDialogUtil;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

public class XFRegisterActivity extends XFBaseActivity implements View.OnClickListener {

    private final String TAG = "XFRegisterActivity";

    private LoginManager mLoginManager;

    private Button btn_back;
    private EditText et_phone;
    private EditText et_pwd;
    private Button btn_hidepwd;
    /**
     * Starts false, so the password field begins masked. Each toggle flips it.
     */
    private boolean canSee;
    private EditText et_code;
    private Button btn_code;
    private Button btn_register;
    private Button btn_agreement;

    private final int MSG_PWD_SEE_HIDE = 1;
    private final int MSG_UPDATE_CODE_TM = 2;
    /**
     * Seconds left on the send-code countdown. It is reset to 60 after each successful send.
     */
    private int codeTime = 60;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);
        mLoginManager = new LoginManager(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "register_onResume");
    }

    @Override
    protected void onStop() {

        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "register_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the countdown when the screen closes; it runs on while another screen (the
        // agreement) covers this one, so the button shows the right number on return.
        if (mHandler.hasMessages(MSG_UPDATE_CODE_TM)) {
            mHandler.removeMessages(MSG_UPDATE_CODE_TM);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key opens the launch screen instead of returning to whatever screen is
            // below in the stack.
            XFLaunchActivity.launch(this);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                XFLaunchActivity.launch(this);
                finish();
                break;
            case R.id.btn_hidepwd:
                XFBeastTool.getInstance().recordInfos(this, "register_clickShowPassword");
                // The visibility switch is queued on mHandler and runs on the main thread.
                mHandler.sendEmptyMessage(MSG_PWD_SEE_HIDE);
                break;
            case R.id.btn_code:
                XFBeastTool.getInstance().recordInfos(this, "register_clickSendCaptcha");
                sendCode();
                break;
            case R.id.btn_register:
                XFBeastTool.getInstance().recordInfos(this, "register_doRegister");
                regist();
                break;
            case R.id.btn_agreement:
                XFBeastTool.getInstance().recordInfos(this, "register_clickUserAgreement");
                XFUserAgreementActivity.launch(this);
                break;
        }
    }

    /**
     * 控件初始化
     */
    private void initView() {
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        et_phone = (EditText)findViewById(R.id.et_phone);
        et_pwd = (EditText)findViewById(R.id.et_pwd);
        btn_hidepwd = (Button)findViewById(R.id.btn_hidepwd);
        btn_hidepwd.setOnClickListener(this);
        et_code = (EditText)findViewById(R.id.et_code);
        btn_code = (Button)findViewById(R.id.btn_code);
        btn_code.setOnClickListener(this);
        btn_register = (Button)findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
        btn_agreement = (Button)findViewById(R.id.btn_agreement);
        btn_agreement.setOnClickListener(this);
    }

    /**
     * 切换密码输入框的可见性
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void changePwdEdSeeHide() {
        // After each switch the cursor is put back at the end of the text, so typing carries on
        // after the last character.
        if (canSee) {//可见切换为隐藏
            canSee = false;
            btn_hidepwd.setBackground(getResources().getDrawable(R.drawable.password_hide));
            et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            et_pwd.setSelection(et_pwd.getText().length());
        } else{
            canSee = true;
            btn_hidepwd.setBackground(getResources().getDrawable(R.drawable.password_see));
            et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            et_pwd.setSelection(et_pwd.getText().length());
        }
    }

    /**
     * 校验参数
     * @param phone 手机号
     * @param pwd 密码
     * @return null为校验成功
     */
    private String checkParams(String phone, String pwd) {
        // Only lengths are checked. The phone must be exactly 11 characters and the password 6 to
        // 20. For example, a 5-character password returns the password message, and "null" means
        // every check passed.
        if (phone.length() != 11) {
            return "手机号码有误";
        }
        if (pwd.length() < 6 || pwd.length() > 20) {
            return "密码有误";
        }
        return null;
    }

    /**
     * 获取验证码
     */
    private void sendCode() {
        String phoneNum = et_phone.getText().toString();
        // A code is only requested once a phone number has been typed; its format is checked here
        // only by non-emptiness.
        if (TextUtils.isEmpty(phoneNum)) {
            Toaster.show("手机号码不能为空");
            return;
        }
        mLoginManager.sendValidCode(phoneNum, "regist-phone", new ResultListener(){
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // A success callback can still carry a non-zero result: no code was sent.
                if (resultSupport.getResult() != 0) {
                    Toaster.show("发送失败");
                    return;
                }
                Toaster.show("发送成功");
                XFLog.d(TAG,"resultSupport = "+resultSupport.getModel("data"));
                codeTime = 60;
                // Pending ticks are removed before the first new tick, so a second successful send
                // restarts the count at 60 instead of running two countdowns that each lower
                // codeTime.
                mHandler.removeMessages(MSG_UPDATE_CODE_TM);
                mHandler.sendEmptyMessage(MSG_UPDATE_CODE_TM);
            }
            @Override
            public void onError(int i, String s) {
                handleErrorMessage(i, s);
            }
        });
    }

    /**
     * 更新获取验证码按钮时间的显示
     */
    private void updateCodeTm(){
        // Trace from 60: the button shows "60s", codeTime becomes 59 and the next tick comes a
        // second later. At 1 it shows "1s" and becomes 0, and the following tick restores the
        // send-code text without scheduling another tick.
        if (codeTime <= 0) {
            btn_code.setText("发送验证码");
        } else{
            btn_code.setText(codeTime + "s");
            codeTime--;
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CODE_TM, 1000);
        }
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, XFRegisterActivity.class);
        context.startActivity(intent);
    }

    /**
     * 注册
     */
    private void regist() {
        String phone = et_phone.getText().toString();
        String pwd = et_pwd.getText().toString();
        String code = et_code.getText().toString();
        // Empty fields get one combined message before checkParams applies the length rules.
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            Toaster.show("数据不能为空");
            return;
        }
        String error;
        if ((error = checkParams(phone, pwd)) != null) {
            Toaster.show(error);
            return;
        }
        // The dialog is shown before the request, and every branch of both callbacks dismisses it.
        XFDialogUtil.showLoadingDialog(this,"处理中，请稍候...");
        mLoginManager.register( phone, pwd, code, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                if (resultSupport.getResult() == 0) {
                    XFDialogUtil.dismissLoadingDialog();
                    Toaster.show("注册成功");
                    // After registering, the user goes to the login screen rather than being
                    // signed in here.
                    XFLoginActivity.launch(XFRegisterActivity.this);
                    finish();
                } else{
                    XFDialogUtil.dismissLoadingDialog();
                    Toaster.show("注册失败");
                }
            }
            @Override
            public void onError(int i, String s) {
                Log.d(TAG,"code = "+i+"；message = "+s);
                XFDialogUtil.dismissLoadingDialog();
                handleErrorMessage(i, s);
            }
        });
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread's looper. Each
     * message maps to one UI job.
     */
    private Handler mHandler = new Handler() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PWD_SEE_HIDE:
                    changePwdEdSeeHide();
                    break;
                case MSG_UPDATE_CODE_TM:
                    updateCodeTm();
                    break;
            }
        }
    };
}
