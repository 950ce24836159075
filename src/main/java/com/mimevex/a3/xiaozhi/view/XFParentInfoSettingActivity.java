/*
 * Shows the signed-in parent's cached phone number and name, and lets them rename, change the
 * password or log out. The rename and password screens are started for a result. onActivityResult
 * then posts the returned name or Intent to mHandler, whose handleMessage calls updateNickName or
 * resetPassword. Both of those call LoginManager and report the outcome through Toaster or
 * handleErrorMessage. Logout shows a loading dialog and, on success, empties the stored account id
 * and token, calls XFActivityUtil.finishAllActivity and starts XFLaunchActivity.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.account.LoginManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.util.XFActivityUtil;
import com.mimevex.a3.xiaozhi.util.XFDialogUtil;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.util.XFSharePreferencesUtil;
import com.mimevex.a3.xiaozhi.widget.XFNameSetActivity;
import com.mimevex.a3.xiaozhi.widget.XFPasswordSetActivity;
import com.mimevex.xfbg.beasttool.XFBeastTool;

public class XFParentInfoSettingActivity extends XFBaseActivity implements
        View.OnClickListener {

    /**
     * Tag for the XFLog entries written in onActivityResult.
     */
    private final String TAG = "XFParentInfoSettingActivity";

    private Button btn_back;
    private Button btn_editname;
    private TextView tv_name;
    private EditText et_name;
    private TextView tv_phone;
    private RelativeLayout rl_reset_pwd;
    private Button btn_logout;

    /**
     * Request codes passed when the name and password screens are launched, and matched again in
     * onActivityResult; the two values differ so each result is routed to its own branch.
     */
    public static final int REQ_EDIT_NAME = 0xa001;
    public static final int REQ_RESET_PWD = 0xa011;

    private LoginManager mLoginManager;
    /**
     * Message.what values that mHandler dispatches on.
     */
    private final int MSG_UDPATE_NICKNAME = 0X01;
    private final int MSG_RESET_PASSWORD = 0X02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_parentinfosetting);
        // Created before initView registers the click listeners, so every path that reaches
        // updateNickName, resetPassword or logout finds it set.
        mLoginManager = new LoginManager(this);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes a fixed tag string to XFBeastTool on each resume; onStop does the same with its
        // own tag.
        XFBeastTool.getInstance().recordInfos(this,"parentSetting_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this,"parentSetting_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the views and sets this activity as the click listener for back, edit-name, the
     * reset-password row and logout; the name and phone fields get no listener.
     */
    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_editname = (Button) findViewById(R.id.btn_editname);
        btn_editname.setOnClickListener(this);
        tv_name = (TextView) findViewById(R.id.tv_name);
        et_name = (EditText) findViewById(R.id.et_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        rl_reset_pwd = (RelativeLayout) findViewById(R.id.rl_reset_pwd);
        rl_reset_pwd.setOnClickListener(this);
        btn_logout = (Button) findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
    }

    /**
     * Fills both labels from cached preferences rather than from the server, so the name shown is
     * the last one cached until updateNickName succeeds.
     */
    private void initData() {
        String phone = XFSharePreferencesUtil.getUserPhone();
        tv_phone.setText(phone);
        String name = XFSharePreferencesUtil.getUserName();
        tv_name.setText(name);
    }

    public static void launch(Context context) {
        context.startActivity(new Intent(context,
                XFParentInfoSettingActivity.class));
    }

    /**
     * Sends the rename to the server, and only on success updates the label and the cache; on an
     * error both keep the old name and handleErrorMessage receives the code.
     */
    private void updateNickName(final String newName) {
        mLoginManager.updateUserName(newName, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("修改成功!");
                tv_name.setText(newName);
                // 缓存用户名
                XFSharePreferencesUtil.setUserName(newName);
            }

            @Override
            public void onError(int code, String msg) {
                handleErrorMessage(code, msg);
            }
        });
    }

    /**
     * Checks run in this order and the first failure shows a toast and returns with no server
     * call; e.g. an old password of "12345" (5 chars) stops at the first check, while "abcdef"
     * with confirmation "abcdeg" passes both length checks and stops at the match check.
     */
    private void resetPassword(String oldPassword, String newPassword,
                               String confirmPassword) {

        if (oldPassword.length() < 6) {
            Toaster.show("旧密码格式有误");
            return;
        }
        if (newPassword.length() < 6) {
            Toaster.show("新密码格式有误");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            Toaster.show("新密码与确认密码不匹配");
            return;
        }

        // Only a toast follows success; nothing about the password is stored locally.
        mLoginManager.updatePwd(oldPassword, newPassword, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("修改成功");
            }

            @Override
            public void onError(int code, String msg) {
                handleErrorMessage(code, msg);
            }
        });
    }

    private void logout() {
        // The dialog is dismissed in both callbacks, so it closes whether logout succeeds or
        // fails.
        XFDialogUtil.showLoadingDialog(this, "退出登录中，请稍候...");
        mLoginManager.logout(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport rs) {
                XFDialogUtil.dismissLoadingDialog();
                // 清空账号和token
                SharedPreferencesUtil.setAccountId("");
                SharedPreferencesUtil.setAccountToken("");
                // finishAllActivity runs before XFLaunchActivity.launch, which still uses this
                // activity as its context.
                XFActivityUtil.finishAllActivity();
                XFLaunchActivity.launch(XFParentInfoSettingActivity.this);
            }

            @Override
            public void onError(int errCode, String msg) {
                XFDialogUtil.dismissLoadingDialog();
                handleErrorMessage(errCode, msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two values are concatenated with no separator between them.
        XFLog.d(TAG, "requestCode:" + requestCode + "resultCode:" + resultCode);
        // Only RESULT_NAME_SET from the name screen triggers a rename, so any other result,
        // including a cancel, is ignored.
        if (requestCode == REQ_EDIT_NAME
                && resultCode == XFNameSetActivity.RESULT_NAME_SET) {
            if (data != null) {
                String newName = data
                        .getStringExtra("name");
                // The name goes through mHandler instead of a direct call, so updateNickName runs
                // in a later handleMessage pass.
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_UDPATE_NICKNAME;
                msg.obj = newName;
                mHandler.sendMessage(msg);
            } else {
                XFLog.e(TAG, "onActivityResult() return null data!");
            }
        }
        // Only RESULT_PASSWORD_SET from the password screen starts a password change, and a
        // result with null data is dropped without a log entry.
        if (requestCode == REQ_RESET_PWD
                && resultCode == XFPasswordSetActivity.RESULT_PASSWORD_SET) {
            if (data != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_RESET_PASSWORD;
                // The whole result Intent is posted; its three password extras are read later in
                // handleMessage.
                msg.obj = data;
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_editname:
                XFBeastTool.getInstance().recordInfos(this,"parentSetting_clickEditNickname");
                // The current label text is handed to the name screen as its starting value.
                XFNameSetActivity.launch(XFParentInfoSettingActivity.this,
                        (String) tv_name.getText(), REQ_EDIT_NAME);
                break;
            case R.id.btn_logout:
                XFBeastTool.getInstance().recordInfos(this,"parentSetting_clickExit");
                logout();
                break;
            case R.id.rl_reset_pwd:
                XFBeastTool.getInstance().recordInfos(this,"parentSetting_clickChangePassword");
                XFPasswordSetActivity.launch(XFParentInfoSettingActivity.this,
                        REQ_RESET_PWD);
                break;
            default:
                break;
        }
    }

    /**
     * Created by the no-argument Handler constructor during field initialization, so it uses the
     * Looper of the thread that constructs the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UDPATE_NICKNAME:
                    String newName = (String) msg.obj;
                    updateNickName(newName);
                    break;
                case MSG_RESET_PASSWORD:
                    Intent data = (Intent) msg.obj;
                    // These keys have to match the extras that XFPasswordSetActivity puts in its
                    // result Intent.
                    String oldPassword = data
                            .getStringExtra("old_password");
                    String newPassword = data
                            .getStringExtra("new_password");
                    String confirmPassword = data
                            .getStringExtra("confirm_password");
                    resetPassword(oldPassword, newPassword, confirmPassword);
                    break;
                default:
                    break;
            }
        }
    };
}
