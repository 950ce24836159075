/*
 * A settings screen for one voice device and the child profile linked to the account. On create it
 * loads the device list, picks the device whose id matches the stored master id, then loads the
 * shutdown timer. That chain ends by posting MSG_REFRESH_DEVICE_DATA, which rewrites the shared
 * quick_txt labels for the tile grid. A "refresh_device_info" broadcast starts a second chain:
 * baby list, then growth model, then a recomputed age, then MSG_REFRESH_BABY_INFO to redraw the
 * header text. Tile taps and dialog callbacks send device commands and repaint the same tiles
 * through the same handler.
 */
package com.mimevex.a3.xiaozhi.view;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.account.AccountManager;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.SettingGvAdapter;
import com.mimevex.a3.xiaozhi.model.AlarmInfoData;
import com.mimevex.a3.xiaozhi.model.AlarmListData;
import com.mimevex.a3.xiaozhi.model.BabyGrowthModel;
import com.mimevex.a3.xiaozhi.model.BabyInfoData;
import com.mimevex.a3.xiaozhi.model.DeviceDetail;
import com.mimevex.a3.xiaozhi.model.MainctrlListData;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.XFDeviceListDialog;
import com.mimevex.a3.xiaozhi.widget.XFPoweroffTmDialog;
import com.mimevex.a3.xiaozhi.widget.XFVolumeSetDialog;
import com.mimevex.xfbg.beasttool.XFBeastTool;
import com.mimevex.xfbg.charlestool.XFCharlesTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class XFSettingActivity extends XFBaseActivity implements View.OnClickListener{

    private final String TAG = "XFSettingActivity";
    private GridView gv_quickbtn;
    private Button btn_back;
    private SettingGvAdapter adapter;
    private DeviceManager mDeviceManager;
    private AccountManager mAccountManager;
    /**
     * Baby shown in the header text; it starts as the launch extra and is replaced by the first
     * entry of the server's baby list after each refresh broadcast.
     */
    private BabyInfoData mBabyInfoData;
    private LinearLayout ll_set_babyinfo, ll_set_parent, ll_set_device, ll_set_more;
    private static final String MSG_BABY_INFO_DATA = "baby_info_data";
    private XFPoweroffTmDialog poweroffTmDialog;
    private XFVolumeSetDialog volumeSetDialog;
    private XFDeviceListDialog deviceListDialog;
    private List<BabyInfoData> mBabyList;
    /**
     * Held so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver refreshListReceiver;

    /**
     * Entry from the device list whose id equals the stored master id; it stays null when none
     * matches, and then the volume and battery tiles keep their default labels.
     */
    private DeviceDetail mMasterDetail;
    /**
     * Last device list from the server, or null before it arrives or when the request failed; the
     * switch-device tile and dialog read its masters.
     */
    private MainctrlListData deviceListData;
    /**
     * Active shutdown alarm, kept so that cancelling can delete it by id; null when none is known.
     */
    private AlarmInfoData mShutdownAlarm;
    /**
     * Map key for the light state in the custom command that changeLight sends.
     */
    private final String CMD_LIGHT = "isEarLightOn";
    private boolean isLightOn = true;   //暂时标记为开

    /**
     * Map key for the child-lock state in the custom command that changeLock sends.
     */
    private final String CMD_LOCK = "isChildLockOn";
    private boolean isLock = false;     //暂时标记为关

    /**
     * Formatted "HH:mm" of the active shutdown time; the empty string means no active timer, and
     * refreshDeviceData tests for that value.
     */
    private String mShutdownTimeStr = "";
    private TextView tvBabyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);
        mDeviceManager = new DeviceManager(this);
        mAccountManager = new AccountManager(this);
        // Views must be bound before initGridViewData builds the adapter into gv_quickbtn, and the
        // adapter and quick_txt must exist before any device-data refresh rewrites them.
        initView();
        initGridViewData();
        registerRefreshReceiver();
        // Starts the chain device list, then shutdown timer, then tile refresh.
        initDeviceData();

        //save the information of baby
        mBabyInfoData = (BabyInfoData) getIntent().getSerializableExtra(MSG_BABY_INFO_DATA);
        // The header is filled only when nickname, age and sex are all present; otherwise the
        // layout's own text stays until a later refresh.
        if(mBabyInfoData != null && mBabyInfoData.getNickname() != null
                && mBabyInfoData.getAge() != null && mBabyInfoData.getSex() != null) {
            String babyName = mBabyInfoData.getNickname();
            String babyAge = mBabyInfoData.getAge();
            String babySex = "";
            // Any sex value other than "boy", including a different case, gets the second label.
            if(mBabyInfoData.getSex().equals("boy")) {
                babySex = "小王子";
            } else {
                babySex = "小公主";
            }
            tvBabyInfo.setText(String.format("%s，%s，%s", babyName, babyAge, babySex));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes a page-visit event label to XFBeastTool on each resume; onStop does the same with
        // a stop label.
        XFBeastTool.getInstance().recordInfos(this,"setting_onResume");
    }

    @Override
    protected void onStop( ){
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this,"setting_onStop");
    }

    @Override
    protected void onDestroy() {
        // Unregistered here because registration happens once in onCreate.
        unregRefreshReceiver();
        super.onDestroy();
    }

    /**
     * Callers use this so the extra is stored under the same key that onCreate reads back.
     */
    public static void launch(Context context, BabyInfoData babyInfoData) {
        Intent intent = new Intent(context, XFSettingActivity.class);
        intent.putExtra(MSG_BABY_INFO_DATA, babyInfoData);
        context.startActivity(intent);
    }

    private void registerRefreshReceiver() {
        XFLog.d(TAG, "registerRefreshReceiver()");
        // Any broadcast with this action reloads the baby info; showDevlistDialog sends this same
        // action when the user switches device.
        refreshListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getBabyInfo();
            }
        };
        IntentFilter intentFilter = new IntentFilter("refresh_device_info");
        registerReceiver(refreshListReceiver, intentFilter);
    }

    private void unregRefreshReceiver() {
        XFLog.d(TAG, "unregRefreshReceiver()");
        // Guards against a call before registration ever happened.
        if (refreshListReceiver != null) {
            unregisterReceiver(refreshListReceiver);
        }
    }

    private void getBabyInfo() {
        // Only the first baby in the returned list is used; an empty list leaves mBabyInfoData and
        // the header unchanged, and the growth model is not fetched.
        mAccountManager.getBabyList(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Log.d(TAG, resultSupport.getModel("data").toString());
                Gson gson = GsonUtils.getGson();
                String strArray = resultSupport.getModel("data").toString();
                // The "data" model is turned back into JSON text and read as a list through a
                // TypeToken, since a plain class literal cannot carry the element type.
                mBabyList = gson.fromJson(strArray, new TypeToken<List<BabyInfoData>>(){}.getType());
                if(mBabyList.size() > 0) {
                    mBabyInfoData = mBabyList.get(0);
                    XFLog.d(TAG, "onSuccess: babyInfoData = " + mBabyInfoData);
                    getBabyGrownModel();
                }
            }

            @Override
            public void onError(int i, String s) {
                XFLog.d(TAG, "code = " + i + "；message = " + s);
                handleErrorMessage(i, s);
            }
        });
    }

    private void getBabyGrownModel() {
        // Must run after getBabyInfo has set mBabyInfoData, because the growth request is keyed by
        // that baby's id.
        mAccountManager.getGrowthModel(mBabyInfoData.getBabyId(), new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Log.d(TAG, "onSuccess: " + resultSupport.getModel("data").toString());
                Gson gson = GsonUtils.getGson();
                BabyGrowthModel growthModel = gson.fromJson(resultSupport.getModel("data").toString(), BabyGrowthModel.class);
                XFLog.d(TAG, "onSuccess: growthModel = " + growthModel);
                setBabyInfo(growthModel);
                // The age is recomputed first, so the handler redraws the header with the new age
                // and tips.
                mHandler.sendEmptyMessage(MSG_REFRESH_BABY_INFO);
            }

            @Override
            public void onError(int i, String s) {
                XFLog.d(TAG, "code = " + i + "；message = " + s);
            }
        });
}

    /**
     * Recomputes the age text from the "yyyy-..-.." birthday. The whole years come from the year
     * difference and the extra months from the month difference. For example, a birthday in
     * 2019-03 seen in 2021-05 gives "2岁2个月". Values over 100 years are treated as 0, and the age
     * is left empty when both are 0.
     */
    private void setBabyInfo(BabyGrowthModel growthModel) {
        // Tips are copied before the age is rebuilt, so both come from the same growth response.
        mBabyInfoData.setTips(growthModel.getTips());

        //update age every time past a month
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to compare with the birthday's month part,
        // which the code reads as 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;

        // Cleared first so that a stale age never survives; a missing birthday, or one without
        // '-', leaves the age as the empty string.
        mBabyInfoData.setAge("");
        int calAge = 0;
        int calMonth = 0;
        // The birthday needs numeric year and month parts before and after the first '-'; the day
        // part is never read.
        if(mBabyInfoData.getBirthday() != null && mBabyInfoData.getBirthday().contains("-")) {
            calAge = year - Integer.valueOf(mBabyInfoData.getBirthday().split("-")[0]);
            if(calAge > 100) {
                calAge = 0;
            }

            calMonth = month - Integer.valueOf(mBabyInfoData.getBirthday().split("-")[1]);
            // A birth month still ahead this year borrows one year: 2020-11 seen in 2021-05 gives
            // 0 years and 6 months.
            if(calMonth < 0) {
                calMonth += 12;
                calAge = calAge - 1 < 0 ? 0 : calAge - 1;
            }
        }

        // A zero year count adds no year text, so 2021-01 seen in 2021-05 gives only "4个月".
        if(calAge > 0) {
            mBabyInfoData.setAge(calAge + "岁");
        }

        if(calMonth > 0) {
            // Month text is appended to whatever the year step set, which is empty when calAge is
            // 0.
            mBabyInfoData.setAge(mBabyInfoData.getAge() + calMonth + "个月");
        }
    }

    private void initView() {
        gv_quickbtn = (GridView)findViewById(R.id.gv_quickbtn);
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        ll_set_babyinfo = (LinearLayout)findViewById(R.id.ll_set_babyinfo);
        ll_set_babyinfo.setOnClickListener(this);

        tvBabyInfo = (TextView) findViewById(R.id.tv_baby_info);

        ll_set_parent = (LinearLayout)findViewById(R.id.ll_set_parent);
        ll_set_parent.setOnClickListener(this);

        ll_set_device = (LinearLayout)findViewById(R.id.ll_set_device);
        ll_set_device.setOnClickListener(this);

        ll_set_more = (LinearLayout)findViewById(R.id.ll_set_more);
        ll_set_more.setOnClickListener(this);
    }

    String[] quick_txt;
    int[] quick_iconid;
    /**
     * Index i of quick_txt, quick_iconid and the click handler's branches must all mean the same
     * tile, and refreshDeviceData writes to slots 0, 1, 3, 4 and 5 by position.
     */
    private void initGridViewData() {
        quick_txt = new String[]{
                getResources().getString(R.string.setting_quick_light_on),
                getResources().getString(R.string.setting_quick_lock_off),
                getResources().getString(R.string.setting_quick_alarm),
                getResources().getString(R.string.setting_quick_poweroff),
                getResources().getString(R.string.setting_quick_volume),
                getResources().getString(R.string.setting_quick_battery),
                getResources().getString(R.string.setting_quick_members),
                getResources().getString(R.string.setting_quick_changedevice),
                getResources().getString(R.string.setting_quick_history),
                getResources().getString(R.string.setting_quick_collect),
                getResources().getString(R.string.setting_quick_defaultlist),
                getResources().getString(R.string.setting_quick_adddevice)
        };

        // Must keep the same length and order as quick_txt, since the adapter pairs them by index.
        quick_iconid = new int[] {
                R.drawable.setting_quick_light,
                R.drawable.setting_quick_lock,
                R.drawable.setting_quick_alarm,
                R.drawable.setting_quick_poweroff,
                R.drawable.setting_quick_volume,
                R.drawable.setting_quick_battery,
                R.drawable.setting_quick_members,
                R.drawable.setting_quick_changedevice,
                R.drawable.setting_quick_history,
                R.drawable.setting_quick_collect,
                R.drawable.setting_quick_defaultlist,
                R.drawable.setting_quick_adddevice
        };

        adapter = new SettingGvAdapter(this, quick_iconid, quick_txt);
        gv_quickbtn.setAdapter(adapter);
        // Sizes the grid after the adapter is set, because the height is measured from the
        // adapter's first item view.
        setListViewHeightBasedOnChildren(gv_quickbtn);
        gv_quickbtn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                XFLog.d(TAG, "ONITEMCLICK index:"+index);
                // Branches follow the tile order built above.
                if(index == 0) {
                    changeLight();
                } else if(index == 1) {
                    changeLock();
                } else if(index == 2) {
                    XFBeastTool.getInstance().recordInfos(XFSettingActivity.this,"setting_setAlarm");
                    XFAlarmListActivity.launch(XFSettingActivity.this);
                } else if(index == 3) {
                    showPoweroffTmDialog();
                } else if(index == 4) {
                    XFBeastTool.getInstance().recordInfos(XFSettingActivity.this,"setting_setVolume");
                    showVolumeSetDialog();
                } else if(index == 6) {
                    XFBeastTool.getInstance().recordInfos(XFSettingActivity.this,"setting_setMember");
                    XFMemberSettingActivity.launch(XFSettingActivity.this);
                } else if(index == 7) {
                    XFBeastTool.getInstance().recordInfos(XFSettingActivity.this,"setting_changeDevice");
                    //切换设备
                    if(deviceListData != null && deviceListData.getMasters().size() == 1) {
                        Toaster.show("没有其他机器切换哦");
                        return;
                    }

                    // A single master shows the toast and returns above; zero masters or a null
                    // list fall through both checks, so the tap only records the event.
                    if(deviceListData != null && deviceListData.getMasters().size() > 1) {
                        showDevlistDialog();
                    }
                } else if(index == 8) {
                    XFBeastTool.getInstance().recordInfos(XFSettingActivity.this,"setting_checkPlayHistory");
                    XFPlayHistoryActivity.launch(XFSettingActivity.this);
                } else if(index == 9) {
                    XFBeastTool.getInstance().recordInfos(XFSettingActivity.this,"setting_checkMyStar");
                    XFCollectionListActivity.launch(XFSettingActivity.this);
                } else if(index == 10) {
                    XFBeastTool.getInstance().recordInfos(XFSettingActivity.this,"setting_checkDefaultList");
                    XFDefaultPlayListActivity.launch(XFSettingActivity.this, 0);
                } else if(index == 11) {
                    XFBeastTool.getInstance().recordInfos(XFSettingActivity.this,"setting_addDevice");
                    XFAddDeviceActivity.launch(XFSettingActivity.this);
                }
            }
        });
    }

    private void showDevlistDialog() {
        // Built once from the masters list of the time and reused on later opens.
        if(deviceListDialog == null) {
            deviceListDialog = new XFDeviceListDialog(this, deviceListData.getMasters());
        }

        // The listener is set again on each open; the tap index is looked up in deviceListData, so
        // the dialog's rows must be in that list's order.
        deviceListDialog.setClickListener(new XFDeviceListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DeviceDetail deviceDetail = deviceListData.getMasters().get(i);
                // Stores the chosen id as the new master, which initDeviceData matches against on
                // the next load.
                SharedPreferencesUtil.setMasterId(deviceDetail.getId());
                XFCharlesTool.getInstance().requestSaveDeviceOnline(getApplicationContext(), deviceDetail.getId());
                // Tells every registered receiver to reload, then closes this screen.
                sendBrocastToRefreshDeviceInfo();
                finish();
            }
        });

        deviceListDialog.show();
    }

    private void sendBrocastToRefreshDeviceInfo() {
        XFLog.d(TAG, "sendBrocastToRefreshDeviceInfo()");
        Intent intent = new Intent();
        intent.setAction("refresh_device_info");
        sendBroadcast(intent);
    }

    /**
     * 使GridView完全显示
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setListViewHeightBasedOnChildren(GridView gridView) {
        // The cast needs the grid's adapter to be a SettingGvAdapter; a grid without an adapter is
        // left at its current height.
        SettingGvAdapter listAdapter = (SettingGvAdapter) gridView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        // Measures only the first item, assuming every row has its height; measure(0, 0) passes
        // size-0 UNSPECIFIED specs, so the item reports its natural size.
        View listItem = listAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);  // 计算子项View 的宽高
        int totalHeight = listItem.getMeasuredHeight() * 3;  // 共3行

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Three rows need two gaps between them; with items 100 px tall, 10 px spacing and 8 px
        // bottom padding the grid becomes 300 + 20 + 8 = 328 px.
        params.height = totalHeight
                + gridView.getVerticalSpacing() * 2 + gridView.getPaddingBottom(); // 最后加上分割线的总高度
        gridView.setLayoutParams(params);
    }

    private final int MSG_REFRESH_DEVICE_DATA = 0x01;
    private final int MSG_REFRESH_BABY_INFO = 0x02;
    /**
     * Network callbacks post here instead of touching views, so the tile and header redraws run on
     * the looper of the thread that built the activity, which is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_DEVICE_DATA:
                    refreshDeviceData();
                    break;
                case MSG_REFRESH_BABY_INFO:
                    refreshBabyInfo();
                    break;
            }
        }
    };
    /**
     * The true flag is passed to the device manager as is; on failure nothing else is loaded, and
     * the tiles keep their default labels.
     */
    private void initDeviceData() {
        mDeviceManager.getDeviceList(true, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Gson gson = GsonUtils.getGson();
                MainctrlListData mainctrlListData = gson.fromJson(resultSupport.getModel("data").toString(), MainctrlListData.class);
                XFLog.d("resultSupport",mainctrlListData.toString());
                // Stored before the master search so the switch-device tile can count masters even
                // when no id matches.
                deviceListData = mainctrlListData;

                //目前以一台设备为目标
                for(DeviceDetail deviceDetail : mainctrlListData.getMasters()) {
                    // The comparison is made on the device id, so a device id of null would throw
                    // here; the first match wins.
                    if(deviceDetail.getId().equals(SharedPreferencesUtil.getMasterId())) {
                        mMasterDetail = deviceDetail;
                        break;
                    }
                }

                // The shutdown timer is fetched only after the master has been chosen, so one
                // refresh message updates every tile at once.
                getShutdownTimer();
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "获取设备列表失败 code = "+i+"；message = "+s);
                handleErrorMessage(i,s);
            }
        });
    }

    private void getShutdownTimer() {
        mDeviceManager.getShutdownList(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Gson gson = GsonUtils.getGson();
                AlarmListData alarmListData = gson.fromJson(resultSupport.getModel("data").toString(), AlarmListData.class);
                // Only the first alarm is looked at, and only when its status is 1; otherwise the
                // tile keeps its plain label.
                if(alarmListData.getAlarms().size() > 0) {
                    AlarmInfoData alarmInfoData = alarmListData.getAlarms().get(0);
                    if(alarmInfoData.getStatus() == 1) {
                        int alarmCount = alarmInfoData.getTimer();
                        // The timer is a second of the day: 30600 gives 8 hours and (30600 -
                        // 28800) / 60 = 30 minutes, shown as "08:30"; a value of 86400 reads as
                        // hour 24, which is shown as 00.
                        int hourCount = alarmCount / 3600;
                        int minuteCount = (alarmCount - (hourCount * 3600)) / 60;
                        int hours = (hourCount == 24) ? 0 : hourCount;
                        mShutdownTimeStr = String.format("%02d:%02d", hours, minuteCount);
                        mShutdownAlarm = alarmInfoData;
                    }
                }

                XFLog.d(TAG, "getAlarmList() DATA:"+alarmListData);
                mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_DATA);
            }

            @Override
            public void onError(int i, String s) {
                // the other tiles still update, with no shutdown time
                mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_DATA);
            }
        });
    }

    private void refreshDeviceData() {
        // Slots 0 and 1 show the locally held light and lock states, which are not read back from
        // the device.
        if(isLightOn) {
            quick_txt[0] = "灯光:开";
        } else {
            quick_txt[0] = "灯光:关";
        }

        if(isLock) {
            quick_txt[1] = "童锁:开";
        } else {
            quick_txt[1] = "童锁:关";
        }

        // Slot 3 shows the plain label when no timer is known, else the time followed by the
        // label, such as "08:30关机".
        if(mShutdownTimeStr.equals("")) {
            quick_txt[3] = "关机";
        } else {
            quick_txt[3] = mShutdownTimeStr + "关机";
        }

        // Volume and battery are only known after a master was matched; without one those tiles
        // keep the text they already had.
        if(mMasterDetail != null) {
            quick_txt[4] = "音量:"+mMasterDetail.getVolume()+"%";
            quick_txt[5] = "电量:"+mMasterDetail.getBattery()+"%";
        }
        // The same array object is edited in place and handed back to the adapter.
        adapter.updateTxt(quick_txt);
    }

    private void showPoweroffTmDialog() {
        if(poweroffTmDialog == null) {
            poweroffTmDialog = new XFPoweroffTmDialog(this);
        }

        // The callback is set again on each show, so the same reused dialog reports to this
        // activity.
        poweroffTmDialog.show();
        poweroffTmDialog.setShutdownCallback(new XFPoweroffTmDialog.ShutdownCallback() {
            @Override
            public void shutdownCallback(int shutdownTm) {
                handleSelectShutdown(shutdownTm);
            }
        });
    }

    private void handleSelectShutdown(int shutdownTm) {
        // The dialog reports 0 to cancel, 1 to shut down now, 2 to restart, and any other value as
        // an offset in seconds for a timed shutdown.
        if(shutdownTm == 0) {
            ArrayList<String> deleteList = new ArrayList<>();
            // The fixed id "8888" is always in the delete list, and the known alarm's id is added
            // when there is one.
            deleteList.add("8888");
            if(mShutdownAlarm != null) {
                deleteList.add(mShutdownAlarm.getAlarmId());
            }
            mDeviceManager.deleteAlarm(deleteList, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("取消定时关机成功");
                    // Local state is cleared only after the server confirms, so the tile goes back
                    // to the plain label on the next refresh.
                    mShutdownTimeStr = "";
                    mShutdownAlarm = null;
                    mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_DATA);
                }

                @Override
                public void onError(int i, String s) {
                    handleErrorMessage(i, s);
                }
            });
        } else if(shutdownTm == 1) {
            //shutdown
            mDeviceManager.shutdownDevice(new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("关机中...");
                }

                @Override
                public void onError(int i, String s) {
                    // The server's message is replaced by a fixed text here and in the restart
                    // branch.
                    handleErrorMessage(i, "关机失败");
                }
            });
        } else if(shutdownTm == 2) {
            //restart
            mDeviceManager.restartDevice(new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("重启中...");
                }

                @Override
                public void onError(int i, String s) {
                    handleErrorMessage(i, "重启失败");
                }
            });
        } else {
            // Builds a shutdown alarm to add; timed shutdowns from this screen always go through
            // this branch.
            DeviceManager.ShutdownMessage shutdownMessage = new DeviceManager.ShutdownMessage();
            // The timer is an absolute second-of-day: now plus the chosen offset. For example, at
            // 08:00 (28800) with 1800 chosen, it becomes 30600, which reads back as 08:30; past
            // midnight it wraps to the next day's second, 23:50 plus 1800 giving 00:20.
            shutdownMessage.timer = (getCurrentSecondFromZero() + shutdownTm) % 86400;
            // Fixed fields sent with every timed shutdown: the name, the repeat value "-1", status
            // 1 for active, an empty extra and the "GMT+8" time zone.
            shutdownMessage.name = "shutdown";
            shutdownMessage.repeat = "-1";
            shutdownMessage.status = 1;
            shutdownMessage.extra = "";
            shutdownMessage.timezone = "GMT+8";
            mDeviceManager.autoShutdownDevice(shutdownMessage, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("定时关机设置成功");
                    Gson gson = GsonUtils.getGson();
                    // The tile changes only when the returned alarm has status 1; any other status
                    // shows the success toast but keeps the old tile text and the old stored
                    // alarm.
                    AlarmInfoData alarmInfoData = gson.fromJson(resultSupport.getModel("data").toString(), AlarmInfoData.class);
                    XFLog.d(TAG, "onSuccess: alarmInfoData = " + alarmInfoData);
                    if(alarmInfoData != null) {
                        if(alarmInfoData.getStatus() == 1) {
                            int alarmCount = alarmInfoData.getTimer();
                            int hourCount = alarmCount / 3600;
                            int minuteCount = (alarmCount - (hourCount * 3600)) / 60;
                            int hours = (hourCount == 24) ? 0 : hourCount;
                            mShutdownTimeStr = String.format("%02d:%02d", hours, minuteCount);
                            mShutdownAlarm = alarmInfoData;
                            mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_DATA);
                        }
                    }
                }

                @Override
                public void onError(int i, String s) {
                    handleErrorMessage(i, s);
                }
            });
        }
    }

    /**
     * Returns the seconds since local midnight in the default time zone, for example 28800 at
     * 08:00:00; a ParseException leaves the result 0, as if it were midnight.
     */
    private int getCurrentSecondFromZero() {
        long currentTm = System.currentTimeMillis();

        // Formatting now as a date only and parsing it back gives the time of local midnight for
        // today.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int calTmSeconds = 0;
        try {
            String currentDate = simpleDateFormat.format(currentTm);
            Date date = simpleDateFormat.parse(currentDate);
            long currentDateValue = date.getTime();
            // The cast binds before the division, which still fits because a day holds under
            // 86,400,000 ms: 08:00 gives 28,800,000 ms and then 28800 s.
            calTmSeconds = (int)(currentTm - currentDateValue)/1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calTmSeconds;
    }

    private void showVolumeSetDialog() {
        if(volumeSetDialog == null) {
            volumeSetDialog = new XFVolumeSetDialog(this);
        }

        // Shown before the volume is set, so a reused dialog picks up the latest cached volume.
        volumeSetDialog.show();

        if(mMasterDetail != null) {
            // A zero or unknown volume leaves the dialog at whatever value it already holds.
            if(mMasterDetail.getVolume() > 0) {
                volumeSetDialog.setVolume(mMasterDetail.getVolume());
            }
        }

        volumeSetDialog.setVolumeChangedListener(new XFVolumeSetDialog.VolumeChangedListener() {
            @Override
            public void volumeChanged(final int volume) {
                // Each change reported by the dialog triggers one server call, with the value
                // captured as final for the callback.
                mDeviceManager.changeDeviceVolume(volume, new ResultListener() {
                    @Override
                    public void onSuccess(ResultSupport resultSupport) {
                        if(mMasterDetail != null) {
                            // The cached volume is updated only after success, which is what makes
                            // tile 4 show the new percentage on refresh.
                            mMasterDetail.setVolume(volume);
                        }
                        mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_DATA);
                    }

                    @Override
                    public void onError(int i, String s) {
                        // 修改音量失败
                        XFLog.d(TAG, "onError: code = " + i + "message = " + s);
                        handleErrorMessage(i, s);
                    }
                });
            }
        });
    }

    private void changeLight() {
        // The state is flipped before the command is sent, and flipped back if sending fails.
        // Initial values are assumed, not read from the device.
        isLightOn = !isLightOn;
        // The recorded event label follows the state after the flip.
        if(isLightOn) {
            XFBeastTool.getInstance().recordInfos(this,"setting_setLight_ON");
        } else {
            XFBeastTool.getInstance().recordInfos(this,"setting_setLight_OFF");
        }

        HashMap<String, Object> cmdMap = new HashMap<>();
        cmdMap.put(CMD_LIGHT, isLightOn);
        mDeviceManager.sendCustomCommand(cmdMap, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("发送成功");
                mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_DATA);
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                handleErrorMessage(i, s);
                // Undoes the optimistic flip so the next tap retries the same state; the tiles
                // were not redrawn, so they still show the old state.
                isLightOn = !isLightOn;
            }
        });
    }

    private void changeLock() {
        // Follows the same flip, send and revert-on-error order as changeLight, with the lock key.
        isLock = !isLock;
        if(isLock) {
            XFBeastTool.getInstance().recordInfos(this,"setting_setBabyLock_ON");
        } else {
            XFBeastTool.getInstance().recordInfos(this,"setting_setBabyLock_OFF");
        }

        HashMap<String, Object> cmdMap = new HashMap<>();
        cmdMap.put(CMD_LOCK, isLock);
        mDeviceManager.sendCustomCommand(cmdMap, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("发送成功");
                mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_DATA);
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                handleErrorMessage(i, s);
                isLock = !isLock;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Grid tiles are handled by the item click listener; this switch covers the back button
        // and the four section rows.
        switch (view.getId())
        {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ll_set_babyinfo:
                XFBeastTool.getInstance().recordInfos(this,"setting_clickBabySetting");
                // A baby without an id opens the baby screen with 0 and no data, while a known
                // baby opens it with 1 and the current data.
                if(mBabyInfoData == null || mBabyInfoData.getBabyId() == null) {
                    XFBabyInfoSettingActivity.launch(this, 0,
                            null);
                } else {
                    XFBabyInfoSettingActivity.launch(this, 1,
                            mBabyInfoData);
                }
                break;
            case R.id.ll_set_parent:
                XFBeastTool.getInstance().recordInfos(this,"setting_clickParentSetting");
                XFParentInfoSettingActivity.launch(this);
                break;
            case R.id.ll_set_device:
                XFBeastTool.getInstance().recordInfos(this,"setting_clickDeviceSetting");
                XFDeviceSettingActivity.launch(this);
                break;
            case R.id.ll_set_more:
                XFBeastTool.getInstance().recordInfos(this,"setting_clickMoreSetting");
                XFMoreSettingActivity.launch(this);
                break;
        }
    }

    /**
     * Runs only from the handler after setBabyInfo, so mBabyInfoData is set by then; it uses the
     * same field checks and labels as onCreate.
     */
    private void refreshBabyInfo() {
        if(mBabyInfoData.getNickname() != null
                && mBabyInfoData.getAge() != null && mBabyInfoData.getSex() != null) {
            String babyName = mBabyInfoData.getNickname();
            String babyAge = mBabyInfoData.getAge();
            String babySex = "";
            if(mBabyInfoData.getSex().equals("boy")) {
                babySex = "小王子";
            } else {
                babySex = "小公主";
            }
            tvBabyInfo.setText(String.format("%s，%s，%s", babyName, babyAge, babySex));
        }
    }
}
