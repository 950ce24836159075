/*
 * Drives the password-reset form: the user enters a phone number, asks LoginManager for a
 * verification code, then submits the code and a new password. A successful send starts a
 * countdown on the send button, which mHandler runs as a chain of one-second messages. The
 * show/hide button is also routed through mHandler, and it switches how the new-password field
 * renders. A successful reset opens XFResetPasswordSuccessActivity and finishes this screen.
 * Errors from either request go to handleErrorMessage, and XFBeastTool records clicks and
 * lifecycle events.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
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

public class XFResetPasswordActivity extends XFBaseActivity implements View.OnClickListener{
    private static final String TAG = "XFResetPasswordActivity";
    private Button btn_back;
    private Button btn_sendCode;
    private Button btn_reset;
    private Button btn_hidePwd;
    private EditText et_phone;
    private EditText et_code;
    private EditText et_newPwd;
    /**
     * True while the new password is shown as plain text; changePwdEdSeeHide flips it on each
     * toggle.
     */
    private boolean canSee = false;
    /**
     * Seconds left on the send-code countdown, set to 60 on each successful send and lowered by
     * one per tick.
     */
    private int codeTime = 60;
    private LoginManager mLoginManager;
    /**
     * These are the what codes mHandler switches on.
     */
    private final int MSG_PWD_SEE_HIDE = 0x00000001;
    private final int MSG_GO_MAIN_RES = 0x00000002;
    private final int MSG_UPDATE_CODE_TM = 0x00000003;

    /**
     * The Handler is built from the no-argument constructor during field setup, so it uses the
     * activity thread's Looper. Codes without a case fall through to default and do nothing.
     */
    private Handler mHandler = new Handler(){
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case MSG_PWD_SEE_HIDE:
                    changePwdEdSeeHide();
                    break;
                case MSG_UPDATE_CODE_TM:
                    updateCodeTm();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_resetpassword);
        // The one LoginManager is used by both sendCode and resetPassword.
        mLoginManager = new LoginManager(this);
        initView();
    }

    public void initView(){
        et_phone = (EditText)findViewById(R.id.resetPwdAC_phoneEt);
        et_code = (EditText)findViewById(R.id.resetPwdAC_codeEt);
        et_newPwd = (EditText)findViewById(R.id.resetPwdAC_newPwdEt);
        btn_back = (Button)findViewById(R.id.resetPwdAC_BackBtn);
        btn_sendCode = (Button)findViewById(R.id.resetPwdAC_sendCodeBtn);
        btn_reset = (Button)findViewById(R.id.resetPwdAC_resetBtn);
        btn_hidePwd = (Button)findViewById(R.id.resetPwdAC_hidePwdBtn);
        // All four buttons share onClick, which tells them apart by view id.
        btn_back.setOnClickListener(this);
        btn_sendCode.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        btn_hidePwd.setOnClickListener(this);
    }

    /**
     * Returns the first error message or null when both pass. The account must be exactly 11
     * characters long, and only the length is checked. The password must be 6 to 20 characters
     * inclusive. For example, a 5-character password gets the password message. Both arguments
     * must be non-null.
     */
    private String checkParams(String account, String password){
        if(account.length() != 11) return "手机号码有误";
        if(password.length()<6 || password.length()>20)return "密码有误";
        return null;
    }

    /**
     * The button is not disabled during the countdown, so a second tap sends another request and,
     * on success, sets the counter back to 60 and restarts the one tick chain.
     */
    private void sendCode(){
        String account = et_phone.getText().toString();
        // Only emptiness is checked before sending; the 11-character rule applies only in
        // resetPassword.
        if(TextUtils.isEmpty(account)) {
            Toaster.show("手机号码不能为空");
            return;
        }
        mLoginManager.sendValidCode(account, "password", new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // A success callback can still carry a non-zero result: no code was sent.
                if (resultSupport.getResult() != 0) {
                    Toaster.show("发送失败");
                    return;
                }
                Toaster.show("发送成功");
                XFLog.d(TAG,"resultSupport = " + resultSupport.getModel("data"));
                codeTime = 60;
                // Removing any pending tick first keeps a single chain; two chains would each
                // decrement codeTime, so the label would drop two seconds per second.
                mHandler.removeMessages(MSG_UPDATE_CODE_TM);
                mHandler.sendEmptyMessage(MSG_UPDATE_CODE_TM);
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "onError: code = "+i+"；message = "+ s);
                handleErrorMessage(i,s);
            }
        });
    }

    /**
     * One tick: shows the seconds left and schedules the next tick in 1000 ms. From 60 the label
     * goes "60s" down to "1s"; the 61st tick finds 0 and puts the original text back. onDestroy
     * removes pending ticks when the activity closes.
     */
    private void updateCodeTm(){
        if(codeTime <= 0) btn_sendCode.setText("发送验证码");
        else{
            btn_sendCode.setText(codeTime+"s");
            codeTime--;
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CODE_TM,1000);
        }
    }

    /**
     * Each call flips canSee and swaps both the button's icon and the field's transformation
     * method. The cursor is then put back at the end of the text, so typing keeps appending.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void changePwdEdSeeHide(){
        if(canSee){
            XFBeastTool.getInstance().recordInfos(this,"resetPassword_clickHidePassword");
            canSee = false;
            btn_hidePwd.setBackground(getResources().getDrawable(R.drawable.password_hide));
            et_newPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            Editable editable = et_newPwd.getText();
            Selection.setSelection(editable,editable.length());
        }else{
            XFBeastTool.getInstance().recordInfos(this,"resetPassword_clickShowPassword");
            canSee = true;
            btn_hidePwd.setBackground(getResources().getDrawable(R.drawable.password_see));
            et_newPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            Editable editable = et_newPwd.getText();
            Selection.setSelection(editable,editable.length());

        }
    }

    public void resetPassword(){
        String account = et_phone.getText().toString();
        String password = et_newPwd.getText().toString();
        String code = et_code.getText().toString();
        // Validation order: first any empty field, then checkParams. The code itself is only
        // checked for being non-empty.
        if(TextUtils.isEmpty(password)||TextUtils.isEmpty(account)||TextUtils.isEmpty(code)){
            Toaster.show("数据不能为空");
            return;
        }
        String error = checkParams(account,password);
        if(error!=null){
            Toaster.show(error);
            return;
        }
        // The dialog is shown only after validation passes, so the early returns never leave it
        // open; every callback branch dismisses it.
        XFDialogUtil.showLoadingDialog(this, "处理中，请稍候...");
        mLoginManager.resetPwd(account, code, password, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // A result of 0 is success; any other value shows the failure toast and keeps the
                // form open for another try.
                if(resultSupport.getResult() == 0){
                    XFDialogUtil.dismissLoadingDialog();
                    Toaster.show("修改密码成功");
                    // The success screen starts first and this activity then finishes, so Back
                    // does not return to the filled form.
                    startActivity(new Intent(XFResetPasswordActivity.this,XFResetPasswordSuccessActivity.class));
                    XFResetPasswordActivity.this.finish();
                }else{
                    XFDialogUtil.dismissLoadingDialog();
                    Toaster.show("修改失败");
                }

            }

            // The loading dialog is closed here too, so it never stays open after a failed
            // request, and the error is shown.
            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "reset password onError  + s :" +s);
                XFDialogUtil.dismissLoadingDialog();
                handleErrorMessage(i, s);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.resetPwdAC_BackBtn:
                // Back opens the login screen explicitly rather than relying on the back stack.
                XFLoginActivity.launch(this);
                finish();
                break;
            case R.id.resetPwdAC_hidePwdBtn:
                // The toggle is posted rather than called directly, so it runs after this click
                // handler returns.
                mHandler.sendEmptyMessage(MSG_PWD_SEE_HIDE);
                break;
            case R.id.resetPwdAC_resetBtn:
                XFBeastTool.getInstance().recordInfos(this,"resetPassword_clickResetPassword");
                resetPassword();
                break;
            case R.id.resetPwdAC_sendCodeBtn:
                XFBeastTool.getInstance().recordInfos(this,"resetPassword_clickSendCaptcha");
                sendCode();
                break;
            default:break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and stop are both recorded, so each visit to the screen logs a pair of events.
        XFBeastTool.getInstance().recordInfos(this,"resetPassword_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this,"resetPassword_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the countdown ends with the screen
        mHandler.removeCallbacksAndMessages(null);
    }
}
