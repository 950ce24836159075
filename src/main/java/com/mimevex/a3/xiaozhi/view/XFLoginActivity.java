/*
 * Lets a user sign in with a phone number and password, then sends them to the main resource
 * screen or to the add-device screen. onCreate builds the views, creates the login, device and
 * account managers, and requests camera and microphone, phone, SMS and storage permissions with
 * empty callbacks. A login click validates the input, calls LoginManager.login, stores the
 * returned account id, token, name and the phone number, registers the push client id and then
 * fetches the device list. The first master device is saved and passed through mHandler, which
 * dismisses the loading dialog and opens the main screen; an empty list clears the saved master id
 * and opens the add-device screen instead. The password visibility toggle also runs as a message
 * on mHandler.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.roobo.appcommon.util.NetUtils;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.account.AccountManager;
import com.roobo.sdk.account.LoginManager;
import com.roobo.sdk.account.bean.LoginData;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.DBaseApplication;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.model.DeviceDetail;
import com.mimevex.a3.xiaozhi.model.MainctrlListData;
import com.mimevex.a3.xiaozhi.util.PermissionAdapter;
import com.mimevex.a3.xiaozhi.util.XFDialogUtil;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.util.XFSharePreferencesUtil;
import com.mimevex.xfbg.beasttool.XFBeastTool;
import com.mimevex.xfbg.charlestool.XFCharlesTool;

// 登录界面，用于登录
public class XFLoginActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "XFLoginActivity";

    /**
     * Only onActivityResult reads these: a child activity started with REQUEST_EXIT that returns
     * RESULT_EXIT also finishes this screen.
     */
    public static final int REQUEST_EXIT = 0xA001;
    public static final int RESULT_EXIT = 0xA002;

    private Button btn_back, btn_register, btn_login, btn_forgetpwd, btn_hidepwd;
    private EditText et_phone, et_pwd;
    private LoginManager mLoginManager;
    private DeviceManager mDeviceManager;
    private AccountManager accountManager;

    /**
     * True while the password is shown as plain text; changePwdEdSeeHide flips it and chooses the
     * button drawable and transformation method from it.
     */
    private boolean canSee = false;
    private final int MSG_PWD_SEE_HIDE = 1;
    private final int MSG_GO_MAIN_RES = 2;

    protected PermissionAdapter permissionAdapter;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so both cases touch views and start activities there.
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
                case MSG_GO_MAIN_RES:
                    // Relies on checkHasDevice having put a DeviceDetail into msg.obj; any other
                    // object would fail this cast.
                    DeviceDetail device = (DeviceDetail) msg.obj;
                    XFLog.d(TAG, "enter mainres id = " + device.getId());
                    XFDialogUtil.dismissLoadingDialog();
                    XFMainResourceActivity.launch(XFLoginActivity.this, device.getId());
                    // Finishing removes the login screen, so Back from the main screen does not
                    // return here.
                    XFLoginActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);
        XFLog.d(TAG, "onCreate()");
        initView();
        // The adapter is created before the permission requests below and before any result can
        // reach onRequestPermissionsResult, which forwards to it.
        permissionAdapter = new PermissionAdapter(this);
        mLoginManager = new LoginManager(this);
        mDeviceManager = new DeviceManager(this);
        accountManager = new AccountManager(this);

        // permission
        permissionAdapter.requestCameraAndMicrophonePermission(new PermissionAdapter.PermissionVerifyCallBack() {
            @Override
            public void onPermissionGet() {
            }

            @Override
            public void onPermissionLost() {
            }
        });
        permissionAdapter.requestPhonePermission(new PermissionAdapter.PermissionVerifyCallBack() {
            @Override
            public void onPermissionGet() {
            }

            @Override
            public void onPermissionLost() {
            }
        });
        permissionAdapter.requestSmsPermission(new PermissionAdapter.PermissionVerifyCallBack() {
            @Override
            public void onPermissionGet() {
            }

            @Override
            public void onPermissionLost() {
            }
        });
        permissionAdapter.requestStoragePermission(new PermissionAdapter.PermissionVerifyCallBack() {
            @Override
            public void onPermissionGet() {

            }

            @Override
            public void onPermissionLost() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFLog.d(TAG, "onResume()");
        XFBeastTool.getInstance().recordInfos(this, "login_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFLog.d(TAG, "onStop()");
        XFBeastTool.getInstance().recordInfos(this, "login_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XFLog.d(TAG, "onDestroy()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go only to the adapter, which matches them to the requests made in onCreate;
        // super is not called.
        permissionAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initView() {
        // called when creating. initialize layout
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        et_phone = (EditText) findViewById(R.id.et_phone);
        // Prefilled with the phone number saved by the last successful login.
        et_phone.setText(XFSharePreferencesUtil.getUserPhone());
        et_phone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so normal focus and cursor handling
                // still happen.
                return false;
            }

        });
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        btn_hidepwd = (Button) findViewById(R.id.btn_hidepwd);
        btn_hidepwd.setOnClickListener(this);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
        btn_forgetpwd = (Button) findViewById(R.id.btn_forgetpwd);
        btn_forgetpwd.setOnClickListener(this);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the launch screen and finishes this one; the key event is still passed
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            XFLaunchActivity.launch(this);
            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // 返回
                XFLaunchActivity.launch(this);
                this.finish();
                break;
            case R.id.btn_hidepwd:
                // 切换密码显示和隐藏
                mHandler.sendEmptyMessage(MSG_PWD_SEE_HIDE);
                break;
            case R.id.btn_register:
                // 跳转到注册界面
                XFBeastTool.getInstance().recordInfos(this, "login_clickQuickRegistration");
                XFRegisterActivity.launch(this);
                this.finish();
                break;
            case R.id.btn_forgetpwd:
                // 跳转到找回密码界面
                XFBeastTool.getInstance().recordInfos(this, "login_clickForgetPassword");
                startActivity(new Intent(this, XFResetPasswordActivity.class));
                break;
            case R.id.btn_login:
                // 登录
                XFBeastTool.getInstance().recordInfos(this, "login_clickLogin");
                // Both values are trimmed, so spaces around the input don't count toward the
                // length checks in checkParams.
                login(et_phone.getText().toString().trim(), et_pwd.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, XFLoginActivity.class);
        context.startActivity(intent);
    }

    private void login(final String phont, final String password) {
        XFLog.d(TAG, "login: phont:" + phont);

        // A non-null result is the message to show; the request is not sent and no dialog appears.
        String paramsError = checkParams(phont, password);
        if (paramsError != null) {
            Toaster.show(paramsError);
            return;
        }
        XFDialogUtil.showLoadingDialog(this, "正在处理，请稍候...");
        // The device MAC from NetUtils is sent together with the credentials.
        mLoginManager.login(phont, password, NetUtils.getMac(this), new ResultListener() {
            @Override
            public void onSuccess(ResultSupport res) {
                // The dialog is dismissed as soon as a response arrives, so the push token and
                // device-list calls run without it.
                XFDialogUtil.dismissLoadingDialog();
                try {
                    LoginData loginData = GsonUtils.getGson().fromJson(res.getData(), LoginData.class);
                    // Account id and token are stored before setpushtoken and checkHasDevice are
                    // called.
                    SharedPreferencesUtil.setAccountId(loginData.getUserId());
                    SharedPreferencesUtil.setAccountToken(loginData.getToken());
                    XFSharePreferencesUtil.setUserPhone(phont);
                    XFSharePreferencesUtil.setUserName(loginData.getName());
                    XFLog.d(TAG, "LOGIN_DATA :" + loginData);
                    setpushtoken();
                    checkHasDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int error, String msg) {
                Log.d(TAG, "code = " + error + "；message = " + msg);
                XFDialogUtil.dismissLoadingDialog();
                // Failures go to handleErrorMessage, which is not defined in this class.
                handleErrorMessage(error, msg);
            }
        });
    }

    // 检查输入数据的合法性
    private String checkParams(String phone, String password) {
        // Length only, not content: a 10-character entry returns 手机号码有误, while any 11 characters
        // pass.
        if (phone.length() != 11) {
            return "手机号码有误";
        }
        // Allowed lengths are 6 to 20 inclusive: 5 characters fail, 6 and 20 pass, 21 fail.
        if (password.length() < 6 || password.length() > 20) {
            return "密码有误";
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void changePwdEdSeeHide() {
        if (canSee) {
            XFBeastTool.getInstance().recordInfos(this, "login_clickHidePassword");
            canSee = false;
            btn_hidepwd.setBackground(getResources().getDrawable(R.drawable.password_hide));
            et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Changing the transformation method moves the cursor, so it is put back at the end of
            // the text; the same happens in the other branch.
            et_pwd.setSelection(et_pwd.getText().length());
        } else {
            XFBeastTool.getInstance().recordInfos(this, "login_clickShowPassword");
            canSee = true;
            btn_hidepwd.setBackground(getResources().getDrawable(R.drawable.password_see));
            et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            et_pwd.setSelection(et_pwd.getText().length());
        }
    }

    /**
     * 检查是否有设备绑定
     */
    private void checkHasDevice() {
        mDeviceManager.getDeviceList(true, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport res) {
                // The data model is turned back into a JSON string and parsed as MainctrlListData.
                MainctrlListData mainctrlListData = GsonUtils.getGson().fromJson(res.getModel("data").toString(), MainctrlListData.class);
                XFLog.d(TAG, "getDeviceList:" + mainctrlListData.getMasters().toString());
                if (mainctrlListData.getMasters().size() > 0) {
                    // When several masters exist, only the first in the list is used.
                    DeviceDetail device = mainctrlListData.getMasters().get(0);
                    XFLog.d("ealenTest sn = " + device.getId());
                    SharedPreferencesUtil.setMasterId(device.getId());
                    XFCharlesTool.getInstance().requestSaveDeviceOnline(getApplicationContext(), device.getId());
                    // obtainMessage takes a message from the pool already targeted at mHandler, so
                    // navigation runs on the handler's thread.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_GO_MAIN_RES;
                    msg.obj = device;
                    mHandler.sendMessage(msg);
                } else {
                    XFDialogUtil.dismissLoadingDialog();
                    // An empty id is stored instead of keeping the master id from an earlier
                    // session.
                    SharedPreferencesUtil.setMasterId("");
                    // 跳转到绑定设备界面
                    XFAddDeviceActivity.launch(XFLoginActivity.this);
                    XFLoginActivity.this.finish();
                }
            }

            @Override
            public void onError(int error, String msg) {
                Log.d(TAG, "code = " + error + "；message = " + msg);
                // Unlike the success path, this branch leaves the loading dialog to
                // handleErrorMessage.
                handleErrorMessage(error, msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must match; any other result leaves this
        // screen open.
        if (requestCode == REQUEST_EXIT && RESULT_EXIT == resultCode) {
            finish();
        }
    }

    // 设置推送token
    public void setpushtoken() {
        // The client id comes from DBaseApplication; success and failure are only logged, and the
        // login flow does not wait for either.
        accountManager.setPushToken(DBaseApplication.getClientId(), new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Log.d(TAG, "onSuccess: set push token");
                Log.d(TAG, "onSuccess: result to string " + resultSupport.toString());
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "onError: set push token");
                Log.d(TAG, "onError: i  " + i);
                Log.d(TAG, "onError: s   " + s);
            }
        });
    }
}
