/*
 * Lets the user type a Wi-Fi name and password and sends them to a nearby device over BLE through
 * the Blufi communicator. It then polls the server until the device is reported as bound. The set
 * button calls configureWifi, which checks the input, switches to the progress view, builds the
 * parameters through checkInfo and checkSta, and starts a worker thread for connecting,
 * negotiating security and configuring. The worker thread and the bind-info callback reach the UI
 * only by posting codes to mHandler. The handler swaps views, repeats the bind check every two
 * seconds, stops polling on timeout, or opens the main resource screen.
 */
package com.mimevex.a3.xiaozhi.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.esp.iot.blufi.communiation.BlufiCommunicator;
import com.esp.iot.blufi.communiation.BlufiConfigureParams;
import com.esp.iot.blufi.communiation.response.BlufiSecurityResult;
import com.esp.iot.blufi.communiation.response.BlufiStatusResponse;
import com.espressif.libs.ble.EspBleHelper;
import com.espressif.libs.net.NetUtil;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.AccountUtil;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.model.WifiResultData;
import com.mimevex.a3.xiaozhi.util.BlufiConstants;
import com.mimevex.a3.xiaozhi.util.XFActivityUtil;
import com.mimevex.a3.xiaozhi.util.XFGlobal;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;
import com.mimevex.xfbg.charlestool.XFCharlesTool;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class XFNetworkConfigActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = XFNetworkConfigActivity.class.getSimpleName();

    private Button btn_back;
    private LinearLayout ll_wifiedit;
    private Button btn_set;
    private LinearLayout ll_wifisetting;
    private EditText et_ssid;
    private EditText et_pwd;
    private Button btn_hidepwd;

    /**
     * Built by checkInfo on the UI thread before the worker thread starts; the worker then sets
     * the mesh root flag and the sequence on it.
     */
    private BlufiConfigureParams mParam;
    /**
     * Replaced by the worker thread on each attempt, together with service, send and recv.
     */
    private BlufiCommunicator communicator;
    private boolean canSee = false;// wifi密码显示/隐藏标志
    private EspBleHelper mBleHelper;//连接设备用的工具
    private BluetoothGattService service;
    private WifiManager mWifiManager;
    /**
     * Filled by scanWifi at creation; checkSta searches it for a channel when the current
     * connection does not match the typed SSID.
     */
    private List<ScanResult> mWifiList;

    /**
     * Message codes for mHandler, each handled by one case of handleMessage, so the worker thread
     * and the bind callback never touch views directly.
     */
    private final int MSG_JUMP_WIFIEDIT = 1;
    private final int MSG_JUMP_WIFICONNECT = 2;
    private final int MSG_JUMP_WIFICONNECTOVERTM = 3;
    private final int MSG_PWD_SEE_HIDE = 4;
    private final int MSG_CHECK_DEVICE_ONLINE = 5;
    private final int MSG_GO_MAIN_RES = 6;
    private final int MSG_TIMEOUT_DELAY = 7;
    private final int MSG_CONFIG_FAILED = 8;

    private DeviceManager mDeviceManager;
    private BluetoothGattCharacteristic send;
    private BluetoothGattCharacteristic recv;


    /**
     * The handler is created with the activity, so its cases run on the main thread where the
     * views can be changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_JUMP_WIFIEDIT:
                    jumptoWifiEdit();
                    break;
                case MSG_JUMP_WIFICONNECT:
                    jumptoWifiConnect();
                    break;
                case MSG_JUMP_WIFICONNECTOVERTM:
                    jumptoWifiConnectOvertime();
                    break;
                case MSG_PWD_SEE_HIDE:
                    changePwdEdSeeHide();
                    break;
                case MSG_CHECK_DEVICE_ONLINE:
                    getBindInfo();
                    // Reposting itself every 2000 ms turns this into a polling loop. It runs until
                    // the timeout, a bind result in getBindInfo, or onDestroy removes it.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_ONLINE, 2000);
                    break;
                case MSG_CONFIG_FAILED:
                    Toaster.show("配网失败，请重试");
                    mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                    break;
                case MSG_TIMEOUT_DELAY:
                    // Polling is stopped before the edit view returns, so no bind check arrives
                    // after the timeout toast.
                    if (mHandler.hasMessages(MSG_CHECK_DEVICE_ONLINE)) {
                        mHandler.removeMessages(MSG_CHECK_DEVICE_ONLINE);
                    }
                    Toaster.show("配网超时，请重试");
                    mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                    break;
                case MSG_GO_MAIN_RES:
                    // The master id passed here is the one getBindInfo stored just before it
                    // posted this message.
                    setResult(XFSearchDeviceActivity.RESULT_EXIT);
                    XFActivityUtil.finishAllActivity();
                    XFMainResourceActivity.launch(XFNetworkConfigActivity.this, SharedPreferencesUtil.getMasterId());
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_networkconfig);
        // The application context is used for the Wi-Fi service, so it is not tied to this
        // activity.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        mDeviceManager = new DeviceManager(this);

        // initView reads mWifiManager through getConnectionSSID, so the manager must be assigned
        // first.
        initView();
        scanWifi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "networkConfig_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "networkConfig_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every pending message stops both the bind-check loop and the timeout, so
        // neither fires after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mBleHelper != null) {
            mBleHelper.close();
        }
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, XFNetworkConfigActivity.class);
        // Request code for the caller's onActivityResult. This screen answers with RESULT_SETWIFI on
        // back and RESULT_EXIT after a successful bind.
        activity.startActivityForResult(intent, XFSearchDeviceActivity.REQUEST_SETWIFI);
    }


    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        ll_wifiedit = (LinearLayout) findViewById(R.id.ll_wifiedit);

        btn_set = (Button) findViewById(R.id.btn_set);
        btn_set.setOnClickListener(this);

        ll_wifisetting = (LinearLayout) findViewById(R.id.ll_wifisetting);

        et_ssid = (EditText) findViewById(R.id.et_ssid);

        et_pwd = (EditText) findViewById(R.id.et_pwd);

        btn_hidepwd = (Button) findViewById(R.id.btn_hidepwd);
        btn_hidepwd.setOnClickListener(this);

        // Prefills the SSID field with the network the phone is on, and leaves it empty when Wi-Fi
        // is off or no info is available.
        String ssid = getConnectionSSID();
        if (ssid != null) {
            et_ssid.setText(ssid);
            // Puts the cursor after the prefilled name.
            et_ssid.setSelection(et_ssid.getText().length());
        }

    }

    // 跳转到wifi编辑输入界面
    private void jumptoWifiEdit() {
        ll_wifiedit.setVisibility(View.VISIBLE);
        btn_set.setVisibility(View.VISIBLE);
        ll_wifisetting.setVisibility(View.GONE);
    }

    // 跳转到wifi配置界面
    private void jumptoWifiConnect() {
        ll_wifiedit.setVisibility(View.GONE);
        btn_set.setVisibility(View.GONE);
        ll_wifisetting.setVisibility(View.VISIBLE);
    }

    // 跳转到配配置超时界面
    private void jumptoWifiConnectOvertime() {

    }

    // 修改输入密码框显示隐藏
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void changePwdEdSeeHide() {
        // Each call flips canSee and switches both the button icon and the field's transformation,
        // so the icon always matches the field state.
        if (canSee) {
            XFBeastTool.getInstance().recordInfos(this, "networkConfig_clickHideWifiPassword");
            canSee = false;
            btn_hidepwd.setBackground(getResources().getDrawable(R.drawable.password_hide));
            et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Moves the cursor back to the end of the text after the transformation changes.
            et_pwd.setSelection(et_pwd.getText().length());
        } else {
            XFBeastTool.getInstance().recordInfos(this, "networkConfig_clickShowWifiPassword");
            canSee = true;
            btn_hidepwd.setBackground(getResources().getDrawable(R.drawable.password_see));
            et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            et_pwd.setSelection(et_pwd.getText().length());
        }
    }

    private String getConnectionSSID() {
        // Returns null when Wi-Fi is disabled or there is no connection info; checkSta's equals
        // test then fails and falls back to the scan list.
        if (!mWifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        // Strips the quotes the platform puts around a name; for example "HomeNet" in quotes
        // becomes HomeNet. A lone quote character is left unchanged by the length test.
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private String checkEditMessage(String ssid, String pwd) {
        // Returns the message for the first empty field, or null when both are filled;
        // configureWifi passes trimmed values, so whitespace-only input counts as empty.
        if (ssid == null || ssid.equals("")) {
            return "wifi名称不能为空";
        }
        if (pwd == null || pwd.equals("")) {
            return "密码不能为空";
        }
        return null;
    }

    // 密码编码
    private String encode(String psw) {
        // Puts a backslash before every '#' and '\', so the '#' separators in the password string
        // can be told apart from the content; for example a#b\c becomes a\#b\\c.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < psw.length(); i++) {
            char ch = psw.charAt(i);
            if (ch == '#') {
                sb.append('\\');
            } else if (ch == '\\') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private void configureWifi() {
        XFLog.d(TAG,"configureWifi()");
        String ssid = et_ssid.getText().toString().trim();
        String pwd = et_pwd.getText().toString().trim();

        // A non-null result stops the attempt before any view change or BLE work.
        String erroInfo = checkEditMessage(ssid, pwd);
        if (erroInfo != null) {
            Toaster.show(erroInfo);
            return;
        }
        // The view switches to the progress layout before the worker starts; every worker failure
        // switches it back through MSG_JUMP_WIFIEDIT.
        mHandler.sendEmptyMessage(MSG_JUMP_WIFICONNECT);

        // checkSta always returns true here, so checkInfo returns the filled parameters.
        mParam = checkInfo();


        newThreadRunConfigureWifi();
    }

    /**
     * 蓝牙连接、配网使用新的线程运行，不使用主线程
     */
    private void newThreadRunConfigureWifi() {
        // The BLE connect, discovery, negotiation and configure calls run on this worker thread so
        // the UI thread is not held while they wait. Each failure step shows a toast and ends the
        // thread, returning the UI to the edit view.
        new Thread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void run() {
                XFLog.d(TAG,"newThreadRunConfigureWifi()");
                // the last attempt's link is closed before a new one is made
                if (mBleHelper != null) {
                    mBleHelper.close();
                }
                mBleHelper = new EspBleHelper(getApplicationContext());
                if (!mBleHelper.connectGatt(XFGlobal.SEARCH_BLE_DEVICE)) {
                    XFLog.d( " task ble connect fail");
                    Toaster.show("蓝牙连接失败!");
                    mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                    return;
                }
                XFLog.d(" task ble connect suc");
                service = mBleHelper.discoverService(BlufiConstants.UUID_WIFI_SERVICE);
                if (service == null) {
                    Toaster.show("无法找到蓝牙服务!");
                    mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                    return;
                }
                XFLog.d("task ble service suc");
                send = service.getCharacteristic(BlufiConstants.UUID_WRITE_CHARACTERISTIC);
                if (send == null) {
                    Toaster.show("discover write characteristic failed");
                    mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                    return;
                }
                recv = service.getCharacteristic(BlufiConstants.UUID_NOTIFICATION_CHARACTERISTIC);
                if (recv == null) {
                    Toaster.show("discover notification characteristic failed");
                    mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                    return;
                }
                SharedPreferences preferences = getSharedPreferences("esp_settings", Context.MODE_PRIVATE);
                // Uses 128 when no MTU has been stored under that key.
                int mtu = preferences.getInt("esp_settings_mtu_length", 128);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // The MTU request is made only on Lollipop and later; on older releases the
                    // stored value is still used for the packet limit below.
                    mBleHelper.requestMtu(mtu);
                }
                XFLog.d("task ble mtu suc");
                communicator = new BlufiCommunicator(mBleHelper, send, recv);
                // The post packet limit is the MTU minus 16; with the default 128 it is 112.
                communicator.setPostPackageLengthLimit(mtu - 16);


                BlufiSecurityResult securityResult = communicator.negotiateSecurity();
                XFLog.d("task ble neg suc");
                // SUCCESS falls through to configure; each listed failure shows its toast, returns
                // the UI to the edit view and ends the thread.
                switch (securityResult) {
                    case SUCCESS:
                        XFLog.d(TAG,"negsec success");
                        break;
                    case POST_PGK_FAILED:
                        Toaster.show("negotiate post pgk failed");
                        mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                        return;
                    case RECV_PV_FAILED:
                        Toaster.show("negotiate recv device pv failed");
                        mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                        return;
                    case POST_SET_MODE_FAILED:
                        Toaster.show("negotiate post set mode failed");
                        mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                        return;
                    case CHECK_FAILED:
                        Toaster.show("negotiate check failed");
                        mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                        return;
                }
                // Marks this device as the mesh root and starts the configure sequence at 0 before
                // sending the Wi-Fi parameters.
                mParam.setMeshRoot(true);
                mParam.setConfigureSequence(0);
                BlufiStatusResponse response = communicator.configure(mParam);
                XFLog.d(TAG," task ble config suc");
                int code = response.getResultCode();
                // Code 0 starts bind polling after 1 s and a 15 s timeout counted from this point;
                // -1 and -2 post the failure right away; any other code posts nothing.
                switch (code){
                    case 0:
                        XFLog.d(TAG, "completed");
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_ONLINE, 1000);
                        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_DELAY, 15000);
                        break;

                    case -1:
                        XFLog.d(TAG, "receive wifi state timeout");
                        mHandler.sendEmptyMessage(MSG_CONFIG_FAILED);
                        break;
                    case -2:
                        XFLog.d(TAG, "receive wifi sstate parse data error");
                        mHandler.sendEmptyMessage(MSG_CONFIG_FAILED);
                        break;
                    case -3:
                        XFLog.d(TAG, "post wifi info failed");
                        // The failure toast is scheduled; removing any pending timeout keeps the
                        // timeout toast from also showing.
                        mHandler.removeMessages(MSG_TIMEOUT_DELAY);
                        mHandler.sendEmptyMessageDelayed(MSG_CONFIG_FAILED, 1000);
                        break;

                }
            }
        }).start();
    }

    /**
     * Builds parameters for station mode, the value at OP_MODE_POS_STA in OP_MODE_VALUES, which is
     * 1, and lets checkSta fill in the Wi-Fi fields.
     */
    private BlufiConfigureParams checkInfo() {
        BlufiConfigureParams params = new BlufiConfigureParams();
        int opMode = OP_MODE_VALUES[OP_MODE_POS_STA];

        params.setOpMode(opMode);
        if (!checkSta(params)) return null;


        return params;
    }

    /**
     * Positions into OP_MODE_VALUES; checkInfo uses only the station position.
     */
    private static final int OP_MODE_POS_STA = 0;
    private static final int OP_MODE_POS_SOFTAP = 1;
    private static final int OP_MODE_POS_STASOFTAP = 2;

    private static final int[] OP_MODE_VALUES = {1, 2, 3};

    private static final int[] SOFTAP_SECURITY_VALUES = {0, 1, 2, 3, 4};


    private boolean checkSta(BlufiConfigureParams params) {
        // Reads the raw field text, so leading or trailing spaces that the validation trimmed are
        // still sent.
        String ssid = et_ssid.getText().toString();
        // The SSID travels as UTF-8 bytes in Base64 without line breaks; for example "ab" becomes
        // YWI=.
        String base64Ssid = android.util.Base64.encodeToString(ssid.getBytes(Charset.forName("UTF-8")), android.util.Base64.NO_WRAP);
        params.setStaSSID(base64Ssid);

        // Joins the encoded password and user id into "v1#" + password + "#" + id + "#"; for
        // example password p#1 and id u7 give v1#p\#1#u7#.
        String staPassword = "v1#" + encode(et_pwd.getText().toString())+ "#" + encode(AccountUtil.getUserId()) + "#";
        params.setStaPassword(staPassword);

        // -1 means no channel has been found yet; a matching current connection with a known
        // frequency supplies it first.
        int connctionFre = -1;
        if (ssid.equals(getConnectionSSID())) {
            connctionFre = getConnectionFrequncy();
            if (connctionFre != -1) {
                params.setWifiChannel( NetUtil.getWifiChannel(connctionFre));
            }
        }

        // Falls back to the first scan result whose SSID equals the typed name; when none matches,
        // no channel is set.
        if (connctionFre == -1) {
            for (ScanResult result : mWifiList
            ) {
                if (ssid.equals(result.SSID)) {
                    params.setWifiChannel(NetUtil.getWifiChannel(result.frequency));
                    break;
                }
            }
        }

        // The device is told not to send a station response.
        params.setStaRespRequire(false);
        return true;
    }




    /**
     * Returns -1 below Lollipop, when Wi-Fi is disabled, or when there is no connection info;
     * checkSta treats -1 as "frequency unknown".
     */
    private int getConnectionFrequncy() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }

        if (!mWifiManager.isWifiEnabled()) {
            return -1;
        }
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) {
            return -1;
        }
        return info.getFrequency();
    }

    /**
     * Reads the last scan results on a background thread; the list checkSta later searches is
     * whatever getScanResults returned.
     */
    private void scanWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mWifiList == null) {
                    mWifiList = new ArrayList();
                } else {
                    mWifiList.clear();
                }
                mWifiList = mWifiManager.getScanResults();
            }
        }).start();
    }


    @Override
    public void onClick(View v) {
        // Back reports RESULT_SETWIFI to the caller, set starts a configuration attempt, and the
        // eye button toggles password visibility through the handler.
        switch (v.getId()) {
            case R.id.btn_back:
                setResult(XFSearchDeviceActivity.RESULT_SETWIFI);
                finish();
                break;
            case R.id.btn_set:
                XFBeastTool.getInstance().recordInfos(this, "networkConfig_clickLinkWifi");
                XFLog.d(TAG, "onclick btn_set");   //wifi配置

                configureWifi();
                break;
            case R.id.btn_hidepwd:
                mHandler.sendEmptyMessage(MSG_PWD_SEE_HIDE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key reports the same RESULT_SETWIFI result as the on-screen back
        // button before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(XFSearchDeviceActivity.RESULT_SETWIFI);
            finish();
        }
        // The key event is still passed to the superclass after finish.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Called on each poll tick; the result decides whether polling stops with a message, ends in
     * the main screen, or goes on.
     */
    private void getBindInfo() {
        mDeviceManager.getDeviceBindInfo(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                // The bind info is parsed from the "data" model of the result.
                WifiResultData data = GsonUtils.getGson().fromJson(result.getModel("data").toString(), WifiResultData.class);
                Log.d(TAG, "onSuccess: data = " + result.getModel("data").toString());
                XFLog.d(TAG, "onSuccess: bindInfo = " + data);
                // Device reported as bound to another user, with a successful result and a
                // non-empty contact: shows that contact, stops polling and the timeout, and
                // returns to the edit view.
                if (data != null && !data.isBinded() && !data.isFirstBinded() && data.getResult().equals("success") && data.getBindtel() != null && !data.getBindtel().equals("")) {
                    Toast.makeText(XFNetworkConfigActivity.this, "该设备已被绑定\n请联系“" + data.getBindtel() + "”邀请您", Toast.LENGTH_LONG).show();
                    if (mHandler.hasMessages(MSG_CHECK_DEVICE_ONLINE)) {
                        mHandler.removeMessages(MSG_CHECK_DEVICE_ONLINE);
                    }
                    if (mHandler.hasMessages(MSG_TIMEOUT_DELAY)) {
                        mHandler.removeMessages(MSG_TIMEOUT_DELAY);
                    }
                    mHandler.sendEmptyMessage(MSG_JUMP_WIFIEDIT);
                } else if (data != null && data.isBinded() && data.isFirstBinded()) {
                    if (mHandler.hasMessages(MSG_CHECK_DEVICE_ONLINE)) {
                        mHandler.removeMessages(MSG_CHECK_DEVICE_ONLINE);
                    }
                    if (mHandler.hasMessages(MSG_TIMEOUT_DELAY)) {
                        mHandler.removeMessages(MSG_TIMEOUT_DELAY);
                    }
                    SharedPreferencesUtil.setMasterId(data.getMainctl());
                    XFCharlesTool.getInstance().requestSaveDeviceOnline(getApplicationContext(), data.getMainctl());  //添加网络环境上报
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_GO_MAIN_RES;
                    msg.obj = data.getMainctl();
                    // MSG_GO_MAIN_RES reads the master id from SharedPreferencesUtil, which was
                    // set a few lines above.
                    mHandler.sendEmptyMessageDelayed(MSG_GO_MAIN_RES, 2000);
                }
            }

            @Override
            public void onError(int code, String message) {
                // Errors are only logged; polling goes on until the timeout or a later result ends
                // it.
                Log.d(TAG, "code = " + code + "；message = " + message);
            }
        });
    }
}
