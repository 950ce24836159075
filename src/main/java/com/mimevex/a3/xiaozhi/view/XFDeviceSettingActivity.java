/*
 * Shows the bound device's details and settings and acts on them. On creation it loads data in a
 * fixed chain: device detail, then firmware version, then hardware info. Each network callback
 * posts a message to mHandler, whose handler fills the views and the shared values array and then
 * starts the next request, so an error at any step stops the later ones. List taps can restart or
 * unbind the device or open the add-device flow; unbinding reloads the device list and moves to
 * the main or add-device screen. The name is edited in XFNameSetActivity and comes back through
 * onActivityResult.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.DeviceSetItemAdapter;
import com.mimevex.a3.xiaozhi.model.DeviceDetail;
import com.mimevex.a3.xiaozhi.model.InfoItem;
import com.mimevex.a3.xiaozhi.model.MainctrlListData;
import com.mimevex.a3.xiaozhi.model.MasterMaxData;
import com.mimevex.a3.xiaozhi.model.PuddingInfoData;
import com.mimevex.a3.xiaozhi.util.XFActivityUtil;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.XFNameSetActivity;
import com.mimevex.xfbg.beasttool.XFBeastTool;
import com.mimevex.xfbg.charlestool.XFCharlesTool;

import java.util.List;

/**
 * 设备详情页面
 *
 */

public class XFDeviceSettingActivity extends XFBaseActivity implements View.OnClickListener{

    private final String TAG = "XFDeviceSettingActivity";
    //显示名称
    private TextView tv_name;
    // 音量
    private TextView tv_volume;
    // 电池
    private TextView tv_battery;
    //版本
    private TextView tv_version;
    // 返回按钮
    private Button btn_back;
    //修改设备名称按钮
    private Button btn_editname;
    //设备列表
    private ListView list;
    /**
     * Row labels. Index i of titles, values and clickalbes describes the same list row, and
     * handleClickedList switches on the same indexes, from 0 (WIFI) to 7 (upgrade).
     */
    private String[] titles;
    /**
     * Right-hand text for each row, shared by the refresh methods. Rows 0 and 1 come from the
     * device detail, rows 2 to 4 from the hardware info and row 7 from the version check; rows 5
     * and 6 stay empty.
     */
    private String[] values;
    /**
     * Passed to the adapter for each row; true for rows 0, 5, 6 and 7, the rows that
     * handleClickedList has code for.
     */
    private boolean[] clickalbes;
    private DeviceSetItemAdapter adapter;
    //设备管理工具
    private DeviceManager mDeviceManager;
    //主设备详情
    private DeviceDetail mMasterDetail;
    //主设备固件版本信息
    private MasterMaxData mDeviceMaxDatas;
    /**
     * Suffix appended to the shown name. It starts as offline and is replaced once the detail
     * loads, and updateName reuses it so an edited name keeps the last known status.
     */
    private String strIsOnLine = "(离线)";

    /**
     * Message codes for mHandler; each maps to exactly one refresh or request method in
     * handleMessage.
     */
    private final int MSG_REFRESH_DEVICE_DATA = 0x0001;
    private final int MSG_REFRESH_MAX_DEVICE_DATA = 0x0002;
    private final int MSG_REFRESH_HARD_INFO = 0x0003;
    private final int MSG_UPDATE_NAME = 0x0004;
    private final int MSG_GET_DEV_LIST = 0x0005;
    /**
     * Request code passed to XFNameSetActivity; onActivityResult ignores results that carry any
     * other code.
     */
    public static final int REQ_EDIT_NAME = 0xA001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_devicesetting);
        // Must be created before initDeviceData, which uses it to start the first request.
        mDeviceManager = new DeviceManager(this);
        initView();
        // The views and adapter must exist first, because the refresh chain started here writes
        // into them.
        initDeviceData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "deviceSetting_onResume");

    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "deviceSetting_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts this screen with an explicit intent that carries no extras.
     */
    public static void launch(Context ctx) {
        ctx.startActivity(new Intent(ctx, XFDeviceSettingActivity.class));
    }

    private void initView() {
        btn_back = (Button) this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        tv_name = (TextView) this.findViewById(R.id.tv_name);
        tv_volume = (TextView) this.findViewById(R.id.tv_volume);
        tv_battery = (TextView) this.findViewById(R.id.tv_battery);
        tv_version = (TextView) this.findViewById(R.id.tv_version);
        btn_editname = (Button) this.findViewById(R.id.btn_editname);
        btn_editname.setOnClickListener(this);
        list = (ListView) findViewById(R.id.list);
        initListData();
    }

    /**
     * 初始化设备设置列表
     *
     */
    private void initListData() {
        XFLog.d(TAG,"initListData()");
        titles = new String[]{"WIFI信息", "设备类型", "SN号", "IP地址", "MAC地址",
                "重启机器", "与机器解除绑定", "机器升级"};
        // Eight empty strings, one per title, so the adapter can show every row before any data
        // arrives.
        values = new String[]{"", "", "", "", "", "", "", "",};
        clickalbes = new boolean[]{true, false, false, false,false, true,true, true};
        adapter = new DeviceSetItemAdapter(XFDeviceSettingActivity.this,titles,values,clickalbes);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the row index into titles.
                handleClickedList(position);
            }
        });

    }

    /**
     * 获取设备信息
     *
     */
    private void initDeviceData(){
        // The parsed detail is kept in mMasterDetail, and the view update is posted to mHandler
        // rather than done inside the callback.
        mDeviceManager.getDeviceDetail(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                Gson gson = GsonUtils.getGson();
                // Parses the "data" model as JSON. If this request fails, mMasterDetail stays
                // null, which makes the edit-name button do nothing.
                mMasterDetail = gson.fromJson(result.getModel("data").toString(), DeviceDetail.class);
                XFLog.d(TAG,"mMasterDetail:"+mMasterDetail);
                mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_DATA);
            }

            @Override
            public void onError(int code, String msg) {
                XFLog.d(TAG, "code = " + code + "；message = " + msg);
                // No message is posted on error, so the version and hardware requests later in the
                // chain never start.
                handleErrorMessage(code, msg);
            }
        });
    }

    /**
     * 刷新设备信息到页面
     *
     */
    private void refreshDeviceData(){
        // Skipped when the detail is null, but initVersionData below still runs, so the chain
        // continues.
        if(mMasterDetail!=null){
            String name = mMasterDetail.getName();
            if (mMasterDetail.isOnline()) {
                strIsOnLine = "(在线)";
                tv_name.setText(name + strIsOnLine);
            } else {
                strIsOnLine = "(离线)";
                tv_name.setText(name + strIsOnLine);
            }
            //设置音量
            tv_volume.setText(mMasterDetail.getVolume() + "");
            //设置电池
            tv_battery.setText(mMasterDetail.getBattery() + "");
            //设置wifi名称
            values[0] = mMasterDetail.getWifissid();
            // Row 1 shows the device type; only rows 0 and 1 are filled here.
            values[1] = mMasterDetail.getDeviceType();
            if(adapter!=null){
                adapter.setValues(values);
            }
        }
        // Second link of the load chain, started only after the detail has been shown.
        initVersionData();
    }

    /**
     * 获取固件版本信息
     *
     */
    private void initVersionData(){
        mDeviceManager.checkDeviceVersion(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                // When "data" is absent nothing is posted, so neither refreshDeviceMaxData nor the
                // hardware request runs.
                if(result.getModel("data")!=null){
                    Gson gson = GsonUtils.getGson();
                    mDeviceMaxDatas = gson.fromJson(result.getModel("data").toString(), MasterMaxData.class);
                    mHandler.sendEmptyMessage(MSG_REFRESH_MAX_DEVICE_DATA);
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.d(TAG, "code = " + code + "；message = " + msg);
                handleErrorMessage(code, msg);
            }
        });
    }

    /**
     * 刷新固件版本信息到页面
     *
     */
    private void refreshDeviceMaxData(){
        tv_version.setText(mDeviceMaxDatas.getVersion());
        // A non-empty modules list counts as an available update and sets row 7 to the new-version
        // text; a null or empty list sets the up-to-date text. For example, two modules give
        // 发现新版本!.
        if (mDeviceMaxDatas.getModules()!=null&&mDeviceMaxDatas.getModules().size() > 0) {
            if (mDeviceMaxDatas.getModules()!=null&&mDeviceMaxDatas.getModules().size() > 0) {
                //有新版本
                values[7] = "发现新版本!";
            }
        }else{
            //已是最新版本
            values[7] = "当前为最新版本";

        }
        adapter.setValues(values);
        // Third link of the chain, started after the version row is set.
        initHardInfo();
    }

    /**
     * 初始化设备硬件信息到页面
     *
     */
    private void initHardInfo() {
        //获取设备的硬件信息
        mDeviceManager.getDeviceHardwareInfo(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                // The parsed object travels to the handler in msg.obj rather than through a field.
                PuddingInfoData hardwareInfo = GsonUtils.getGson().fromJson(result.getModel("data").toString(), PuddingInfoData.class);
                XFLog.d(TAG,"loginData:"+hardwareInfo);
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_REFRESH_HARD_INFO;
                msg.obj = hardwareInfo;
                mHandler.sendMessage(msg);
            }
            @Override
            public void onError(int code, String msg) {
                Log.d(TAG, "code = " + code + "；message = " + msg);
                handleErrorMessage(code, msg);
            }
        });
    }

    /**
     * 刷新设备硬件信息到页面
     *
     */
    private void refreshHardInfo(PuddingInfoData hardwareInfo){
        if (hardwareInfo != null) {
            List<InfoItem> items = hardwareInfo.getList();
            // Rows 2, 3 and 4 take the values at positions 2, 3 and 4 of the hardware item list,
            // so the server's item order decides which value lands in the SN, IP and MAC rows.
            String sn =  items.get(2).getVal();
            values[2] = sn;
            String ip =  items.get(3).getVal();
            values[3] = ip;
            String mac = items.get(4).getVal();
            values[4] = mac;
            adapter.setValues(values);
        }else{
            XFLog.e(TAG, "refreshHardInfo loginData null err!");
        }
    }

    /**重新命名了名称
     *
     */

    private void updateName(String name){

        // The label changes at once, before the server answers; on error only handleErrorMessage
        // runs.
        tv_name.setText(name + strIsOnLine);
        mDeviceManager.updateDeviceName(name, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                Toaster.show("修改成功!");
            }

            @Override
            public void onError(int code, String msg) {
                handleErrorMessage(code, msg);
            }
        });
    }

    /**
     * 获取设备列表
     *
     */
    private void handleGetDeviceList(){
        mDeviceManager.getDeviceList(true, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                MainctrlListData mainData;
                mainData = GsonUtils.getGson().fromJson(result.getModel("data").toString(), MainctrlListData.class);
                XFLog.d(TAG,"getDeviceList:"+mainData.getMasters().toString());
                // The first master in the list becomes the saved master id, and the main resource
                // screen opens for it. With no masters, the saved id is set to "" and the
                // add-device screen opens. XFActivityUtil.finishAllActivity runs before the launch
                // in both branches.
                if(mainData.getMasters().size()>0) {
                    DeviceDetail dev = mainData.getMasters().get(0);
                    // 如果app端有主设备，保存主设备id
                    SharedPreferencesUtil.setMasterId(dev.getId());
                    XFCharlesTool.getInstance().requestSaveDeviceOnline(getApplicationContext(), dev.getId());
                    XFActivityUtil.finishAllActivity();
                    XFMainResourceActivity.launch(XFDeviceSettingActivity.this, dev.getId());

                }else{
                    SharedPreferencesUtil.setMasterId("");
                    XFActivityUtil.finishAllActivity();
                    XFAddDeviceActivity.launch(XFDeviceSettingActivity.this);
                }
            }

            @Override
            public void onError(int code, String msg) {
                handleErrorMessage(code, msg);
            }
        });
    }

    /**
     * 处理子线程信息
     *
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the looper of the thread that builds the activity,
            // so these branches run there and may touch the views.
            super.handleMessage(msg);
            // The load chain depends on refreshDeviceData and refreshDeviceMaxData each starting
            // the next request.
            switch (msg.what) {
                case MSG_REFRESH_DEVICE_DATA:
                    refreshDeviceData();
                    break;
                case MSG_REFRESH_HARD_INFO:
                    refreshHardInfo((PuddingInfoData)msg.obj);
                    break;
                case MSG_REFRESH_MAX_DEVICE_DATA:
                    refreshDeviceMaxData();
                    break;
                case MSG_UPDATE_NAME:
                    updateName((String)msg.obj);
                    break;
                case MSG_GET_DEV_LIST:
                    handleGetDeviceList();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQ_EDIT_NAME) {
            // 名称设置页面返回的结果码
            if(resultCode == XFNameSetActivity.RESULT_NAME_SET) {
                // Only a RESULT_NAME_SET result is read; the new name comes from the "name" extra.
                String name = data.getStringExtra("name");
                // Routed through mHandler, so updateName runs from the message queue like the
                // other steps.
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_UPDATE_NAME;
                msg.obj = name;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 处理设备设置列表项的点击
     *
     */
    private void handleClickedList(int position) {
        // Positions 1 to 4 are display-only and do nothing; position 7 only records the tap.
        switch (position) {
            case 0://wifi信息
                XFLog.d(TAG,"修改WiFi信息");
                // Row 0 reopens the add-device flow to change the WiFi.
                XFAddDeviceActivity.launch(XFDeviceSettingActivity.this);
                break;
            case 1://设备类型
                break;
            case 2://SN号
                break;
            case 3://IP地址
                break;
            case 4://MAC地址
                break;
            case 5://重启机器
                XFBeastTool.getInstance().recordInfos(XFDeviceSettingActivity.this, "deviceSetting_clickRestartDevice");
                XFLog.d(TAG,"重启机器");
                mDeviceManager.restartDevice(new ResultListener() {
                    @Override
                    public void onSuccess(ResultSupport result) {
                        Toaster.show("重启成功");
                    }

                    @Override
                    public void onError(int code, String msg) {
                        handleErrorMessage(code, msg);
                    }
                });
                break;
            case 6://解除绑定
                XFBeastTool.getInstance().recordInfos(XFDeviceSettingActivity.this, "deviceSetting_clickUnbindDevice");
                XFLog.d(TAG,"与机器解除绑定");
                // On success the device list is fetched again through MSG_GET_DEV_LIST, so the app
                // can move to another master or to adding a device.
                mDeviceManager.deleteDevice(new ResultListener() {
                    @Override
                    public void onSuccess(ResultSupport result) {
                        Toaster.show("解绑成功");
                        //需要重新获取设备列表
                        mHandler.sendEmptyMessage(MSG_GET_DEV_LIST);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        handleErrorMessage(code, msg);
                    }
                });
                break;
            case 7://机器升级
                XFBeastTool.getInstance().recordInfos(XFDeviceSettingActivity.this, "deviceSetting_clickUpdateDevice");
                XFLog.d(TAG,"机器升级");
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                // Back closes only this screen.
                finish();
                break;
            case R.id.btn_editname:
                XFBeastTool.getInstance().recordInfos(XFDeviceSettingActivity.this, "deviceSetting_clickEditDeviceName");
                // The name can be edited once the detail has loaded; before that (or after it
                // failed) the tap does nothing.
                if (mMasterDetail != null) {
                    XFNameSetActivity.launch(this, mMasterDetail.getName(), REQ_EDIT_NAME);
                }
                break;
            default:
                break;
        }
    }
}
