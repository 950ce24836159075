/*
 * Shows the device's alarms in a list and lets the user open one for editing or add a new one.
 * onCreate builds the views with an empty adapter and then asks DeviceManager for the alarm list.
 * The success callback parses the "data" model into AlarmListData and posts it to mHandler, so
 * refreshData fills the adapter and toggles the empty-list tip from the main thread. A matching
 * add result in onActivityResult posts MSG_RELOAD_DATA, which fetches the list again through the
 * same path.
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

import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.AlarmListItemAdapter;
import com.mimevex.a3.xiaozhi.model.AlarmInfoData;
import com.mimevex.a3.xiaozhi.model.AlarmListData;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

public class XFAlarmListActivity extends XFBaseActivity implements View
        .OnClickListener {

    private final String TAG = XFAlarmListActivity.class.getSimpleName();

    /**
     * This request/result pair must both match in onActivityResult before the list is reloaded.
     */
    public final static int REQUEST_CODE_ADD = 0xA001;
    public final static int RESULT_CODE_ADD = 0xA002;

    /**
     * Message codes for mHandler: one carries parsed data to show, the other triggers a new fetch.
     */
    private final int MSG_REFRESH_DATA = 0x01;
    private final int MSG_RELOAD_DATA = 0x02;
    private ListView list;
    private AlarmListItemAdapter adapter;
    private Button btn_back;
    private Button btn_add;
    private TextView tvAddlarmTip;
    private DeviceManager mDeviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_alarmlist);
        // Created before initView because the adapter is built with this same DeviceManager.
        mDeviceManager = new DeviceManager(this);
        initView();
        // Runs after initView so the adapter already exists when the fetched data is posted back.
        getAlarmList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "alarmList_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "alarmList_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, XFAlarmListActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_add = (Button) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        tvAddlarmTip = (TextView) findViewById(R.id.tv_addalarm_tip);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                XFBeastTool.getInstance().recordInfos(XFAlarmListActivity.this,
                        "alarmList_clickAlarmListItem");
                XFLog.d(TAG, "onItemClick() position:" + position + " data:" + adapter.getItem
                        (position));
                // The cast relies on the adapter returning AlarmInfoData items, and that item is
                // handed to the add screen so it opens on the clicked alarm.
                XFAddAlarmActivity.launch(XFAlarmListActivity.this, (AlarmInfoData) adapter.getItem
                        (position));
            }
        });
        // Starts with no data; refreshData supplies the alarms once the request succeeds.
        adapter = new AlarmListItemAdapter(this, null, mDeviceManager);
        list.setAdapter(adapter);
    }

    private void getAlarmList() {
        mDeviceManager.getAlarmList(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // The "data" model is turned back into JSON text with toString and parsed by Gson
                // into AlarmListData.
                AlarmListData data = GsonUtils.getGson().fromJson(resultSupport
                        .getModel("data")
                        .toString(), AlarmListData.class);
                XFLog.d(TAG, "getAlarmList() DATA:" + data);
                // The list is not touched here; the data is posted to mHandler so the views are
                // updated on the main thread.
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_REFRESH_DATA;
                msg.obj = data;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "code = " + code + "；message = " + message);
                // On failure the list keeps whatever it showed before.
                handleErrorMessage(code, message);
            }
        });
    }

    private void refreshData(AlarmListData data) {
        if (adapter != null) {
            // An empty alarm list shows the add-alarm tip; INVISIBLE hides the tip but keeps its
            // layout space.
            if (data.getAlarms().size() == 0) {
                tvAddlarmTip.setVisibility(View.VISIBLE);
            } else {
                tvAddlarmTip.setVisibility(View.INVISIBLE);
            }
            adapter.setInfoDatas(data.getAlarms());
        }
    }

    /**
     * Built during construction on the main thread, so the Handler is bound to the main looper and
     * handleMessage runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_DATA:
                    refreshData((AlarmListData) msg.obj);
                    break;
                case MSG_RELOAD_DATA:
                    // Starts a fresh request; its result comes back as MSG_REFRESH_DATA like the
                    // first load.
                    getAlarmList();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_add:
                XFBeastTool.getInstance().recordInfos(XFAlarmListActivity.this,
                        "alarmList_addAlarm");
                XFLog.d(TAG, "onclick btn_add");
                XFAddAlarmActivity.launch(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, a result code other than RESULT_CODE_ADD leaves the list unchanged with no
        // new fetch.
        if (REQUEST_CODE_ADD == requestCode && resultCode == RESULT_CODE_ADD) {
            mHandler.sendEmptyMessage(MSG_RELOAD_DATA);
        }
    }
}
