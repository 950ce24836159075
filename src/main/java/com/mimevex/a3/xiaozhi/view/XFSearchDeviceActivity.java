/*
 * Finds a Bluetooth LE device whose name starts with "BLUFI" and shows one of three panels:
 * searching, search failed or device found. scan() starts the LE scan and posts a 5-second
 * timeout. The first matching result stores the device in XFGlobal.SEARCH_BLE_DEVICE, cancels the
 * timeout and posts stop-scan and success messages. The timeout instead stops the scan and shows
 * the failure panel. The scan callback only posts messages, so every panel change runs on
 * mHandler's thread. The found panel's next button opens network configuration, and the result
 * codes that come back decide whether to show the failure panel or close.
 */
package com.mimevex.a3.xiaozhi.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.util.XFGlobal;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

public class XFSearchDeviceActivity extends XFBaseActivity implements View.OnClickListener{
    private final String TAG = "XFSearchDeviceActivity";
    /**
     * The launch uses REQUEST_SETWIFI as its request code. In onActivityResult, RESULT_SETWIFI
     * shows the failure panel, and RESULT_EXIT closes this screen after handing RESULT_SETWIFI to
     * its own caller.
     */
    public static final int REQUEST_SETWIFI = 0xA001;
    public static final int RESULT_SETWIFI = 0xA002;
    public static final int RESULT_EXIT = 0xA003;

    private Button btn_back;
    private Button btn_next;
    private LinearLayout ll_view_searching;
    private LinearLayout ll_view_searchfail;
    private LinearLayout ll_view_searchsuccess;
    private TextView tv_deviceid;
    /**
     * These are the what codes mHandler switches on.
     */
    private final int MSG_JUMP_SEARCHING = 1;
    private final int MSG_JUMP_SEARCHFAIL = 2;
    private final int MSG_JUMP_SEARCHSUCCESS = 3;
    private final int MSG_SCAN_CANCEL = 4;
    private final int MSG_SCAN_OVERTIME = 5;

    private Handler mHandler = new Handler(){
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_JUMP_SEARCHING:
                    jumpToSearchingView();
                    break;
                case MSG_JUMP_SEARCHFAIL:
                    jumpToSearchFailView();
                    break;
                case MSG_JUMP_SEARCHSUCCESS:
                    jumpToSearchSuccessView();
                    break;
                case MSG_SCAN_CANCEL:
                    // Cancel only stops the scan; the success message that follows switches the
                    // panel.
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(mBTCallback);
                    break;
                // This fires 5000 ms after a scan starts unless a matching device removed it
                // first.
                case MSG_SCAN_OVERTIME:
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(mBTCallback);
                    jumpToSearchFailView();
                    break;
                default:
                    break;
            }
        }
    };
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_searchdevice);
        initView();
        // The scan starts straight away in onCreate; onDestroy stops it when the activity is
        // destroyed.
        scan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this,"searchDevice_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this,"searchDevice_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a scan still running ends with the screen
        BluetoothAdapter.getDefaultAdapter().stopLeScan(mBTCallback);
        // Clearing queued messages keeps a pending timeout or panel switch from running after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The screen is started for a result, so the calling activity later receives this screen's
     * result code.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, XFSearchDeviceActivity.class);
        activity.startActivityForResult(intent, REQUEST_SETWIFI);
    }

    private void initView(){
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        ll_view_searching = (LinearLayout)findViewById(R.id.ll_view_searching);
        ll_view_searchfail = (LinearLayout)findViewById(R.id.ll_view_searchfail);
        ll_view_searchsuccess = (LinearLayout)findViewById(R.id.ll_view_searchsuccess);
        tv_deviceid = (TextView)findViewById(R.id.tv_deviceid);
        btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void scan(){
        // With Bluetooth off, the toast and failure panel come at once; no scan starts and no
        // timeout is posted.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Toast.makeText(this, "请打开蓝牙", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(MSG_JUMP_SEARCHFAIL);
            return;
        }
        BluetoothAdapter.getDefaultAdapter().startLeScan(mBTCallback);
        mHandler.sendEmptyMessageDelayed(MSG_SCAN_OVERTIME, 5000);
    }

    private void jumpToSearchingView(){
        ll_view_searching.setVisibility(View.VISIBLE);
        ll_view_searchfail.setVisibility(View.GONE);
        ll_view_searchsuccess.setVisibility(View.GONE);
        btn_next.setVisibility(View.GONE);
    }

    private void jumpToSearchFailView(){
        ll_view_searching.setVisibility(View.GONE);
        ll_view_searchfail.setVisibility(View.VISIBLE);
        ll_view_searchsuccess.setVisibility(View.GONE);
        // btn_next is shared by two panels, and each panel swaps in its own label and listener.
        // Its action therefore depends on the last panel shown.
        btn_next.setText("重试");
        btn_next.setVisibility(View.VISIBLE);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {
                XFBeastTool.getInstance().recordInfos(XFSearchDeviceActivity.this,"searchDevice_clickRetry");
                XFLog.d(TAG, "btn retry onClick()");
                // The searching panel is queued before scan runs. If Bluetooth is off, scan then
                // queues the failure message, so the failure panel ends up on screen.
                mHandler.sendEmptyMessage(MSG_JUMP_SEARCHING);
                scan();
            }
        });
    }

    private void jumpToSearchSuccessView(){
        ll_view_searching.setVisibility(View.GONE);
        ll_view_searchfail.setVisibility(View.GONE);
        ll_view_searchsuccess.setVisibility(View.VISIBLE);
        // The device name is shown only when a device has been stored; otherwise the text view
        // keeps its previous content.
        if(XFGlobal.SEARCH_BLE_DEVICE != null){
            tv_deviceid.setText(XFGlobal.SEARCH_BLE_DEVICE.getName());
        }
        btn_next.setText("下一步");
        btn_next.setVisibility(View.VISIBLE);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XFBeastTool.getInstance().recordInfos(XFSearchDeviceActivity.this,"searchDevice_clickNext");
                XFLog.d(TAG, "btn next onClick()");
                XFNetworkConfigActivity.launch(XFSearchDeviceActivity.this);
            }
        });
    }

    private BluetoothAdapter.LeScanCallback mBTCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bleDevice, int rssi, byte[] scanResult) {
            XFLog.d(TAG, "RPTEST - mBTCallback onLeScan() device:" + bleDevice.getName() + " address:" + bleDevice.getAddress());
            String deviceName = bleDevice.getName();
            // Results with a null name are skipped; for example, "BLUFI_01" matches, but "blufi"
            // does not, because the prefix check is case-sensitive.
            if (deviceName != null && deviceName.startsWith("BLUFI")) {
                XFGlobal.SEARCH_BLE_DEVICE = bleDevice;
                if(mHandler.hasMessages(MSG_SCAN_OVERTIME))
                    mHandler.removeMessages(MSG_SCAN_OVERTIME);
                // The stop-scan message is queued before the success message, so the scan stops
                // before the panel changes.
                mHandler.sendEmptyMessage(MSG_SCAN_CANCEL);
                mHandler.sendEmptyMessage(MSG_JUMP_SEARCHSUCCESS);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for REQUEST_SETWIFI are handled here; other result codes leave the current
        // panel as it is.
        if(requestCode == REQUEST_SETWIFI){
            if(resultCode == RESULT_SETWIFI){
                XFLog.d(TAG, "onActivityResult() RESULT_SETWIFI");
                mHandler.sendEmptyMessage(MSG_JUMP_SEARCHFAIL);
            }
            else if(RESULT_EXIT == resultCode) {
                setResult(RESULT_SETWIFI);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button reaches this listener by id; btn_next gets its own listeners from
        // the panel methods.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }
}
