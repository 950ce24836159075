/*
 * Edits one device alarm. The launching screen packs the alarm's fields into intent extras,
 * onCreate copies them into fields, and initView shows them in a 24-hour time picker, a repeat
 * label, a name label and an extra-text box. The repeat and tag dialogs write their choices back
 * into repeat and type, then post Handler messages that redraw the labels. Choosing tag type 1
 * first goes through a name-entry screen, whose result arrives in onActivityResult. Save turns the
 * fields into a DeviceManager.AlarmMessage and calls addAlarm when id is empty or editAlarm
 * otherwise, while delete removes the alarm by id; each successful call sets RESULT_CODE_ADD and
 * finishes.
 */
package com.mimevex.a3.xiaozhi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.model.AlarmInfoData;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.XFAlarmNameSetActivity;
import com.mimevex.a3.xiaozhi.widget.XFRepeatTmDialog;
import com.mimevex.a3.xiaozhi.widget.XFTagListDialog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class XFAddAlarmActivity extends XFBaseActivity implements View.OnClickListener {

    private final String TAG = XFAddAlarmActivity.class.getSimpleName();

    private Button btn_back, btn_save, btn_delete;
    private TimePicker timePicker;
    private RelativeLayout rl_repeat;
    private TextView tv_repeatdate;
    private RelativeLayout rl_alarmname;
    private TextView tv_alarmname;
    private EditText et_alarmextra;

    /**
     * Alarm label. Types 2 to 5 overwrite it with a preset in type2AlarmName, while type 1 keeps
     * the text entered on the name screen.
     */
    private String name = "";
    /**
     * Empty for a new alarm, which hides the delete button and makes save call addAlarm instead of
     * editAlarm.
     */
    private String id;
    private String extra;
    /**
     * "-1" means no repeat days; otherwise it is a comma list of day numbers 1 to 7, as decoded by
     * day2String.
     */
    private String repeat;
    /**
     * Alarm time as seconds since midnight, e.g. 30600 for 08:30; only hour and minute reach the
     * picker.
     */
    private int timer;
    /**
     * 0 means no tag is chosen and blocks saving, 1 is a custom name, and 2 to 5 are presets with
     * a fixed name and extra text.
     */
    private int type;

    private XFRepeatTmDialog repeatTmDialog;
    private XFTagListDialog tagListDialog;

    private DeviceManager mDeviceManager;

    /**
     * Request code for the name-entry screen, matched in onActivityResult.
     */
    private final int REQUEST_CODE_EDIT_NAME = 0xa001;

    private final int MSG_REFRESH_REPREAT = 0x01;
    private final int MSG_REFRESH_ALARMNAME = 0x02;
    /**
     * Dialog callbacks only update fields and post these messages; the label refresh then runs
     * from this Handler's queue.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_REPREAT:
                    refreshRepeat();
                    break;
                case MSG_REFRESH_ALARMNAME:
                    refreshAlarmName();
                    refreshAlarmExtra();
                    break;

            }
        }
    };

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_addalarm);
        mDeviceManager = new DeviceManager(this);
        // 获取传入的值
        Intent intent = this.getIntent();
        name = intent.getStringExtra("name");
        id = intent.getStringExtra("id");
        repeat = intent.getStringExtra("repeat");
        // Missing extras fall back to 07:00 (7 * 3600 = 25200 s) and type 2.
        timer = intent.getIntExtra("timer", 7 * 60 * 60);
        type = intent.getIntExtra("type", 2);
        extra = intent.getStringExtra("extra");
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "addAlarm_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "addAlarm_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the screen for a new alarm with an empty id and name, no repeat, type 0 so a tag must
     * be picked before saving, and the current local time of day as the preset.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, XFAddAlarmActivity.class);
        intent.putExtra("name", "");
        intent.putExtra("id", "");
        intent.putExtra("repeat", "-1");
        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long second = 0;
        try {
            // Formatting now as a date and parsing it back gives local midnight, so the difference
            // is the time elapsed today. For example, at 08:30:15 this is 30615000 ms, or 30615 s
            // after division, shown as 08:30. A parse failure falls back to 07:00.
            second = now - sdf.parse(sdf.format(now)).getTime();
            second /= 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            second = 7 * 60 * 60;
        }
        intent.putExtra("timer", (int) second);
        intent.putExtra("type", 0);
        intent.putExtra("extra", "");
        activity.startActivityForResult(intent, XFAlarmListActivity.REQUEST_CODE_ADD);
    }

    /**
     * Starts the screen for an existing alarm, carrying every field including its id, so save
     * edits the alarm and delete is offered.
     */
    public static void launch(Activity activity, AlarmInfoData alarmInfoData) {
        Intent intent = new Intent(activity, XFAddAlarmActivity.class);
        intent.putExtra("name", alarmInfoData.getName());
        intent.putExtra("id", alarmInfoData.getAlarmId());
        intent.putExtra("repeat", alarmInfoData.getRepeat());
        intent.putExtra("timer", alarmInfoData.getTimer());
        intent.putExtra("type", alarmInfoData.getType());
        intent.putExtra("extra", alarmInfoData.getExtra());
        activity.startActivityForResult(intent, XFAlarmListActivity.REQUEST_CODE_ADD);
    }


    /**
     * The M requirement comes from TimePicker.setHour and setMinute, which need API level 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initView() {

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);

        timePicker = (TimePicker) findViewById(R.id.timepicker);
        timePicker.setIs24HourView(true);
        timePicker.setHour(getHour(timer));
        timePicker.setMinute(getMin(timer));

        rl_repeat = (RelativeLayout) findViewById(R.id.rl_repeat);
        rl_repeat.setOnClickListener(this);
        tv_repeatdate = (TextView) findViewById(R.id.tv_repeatdate);

        rl_alarmname = (RelativeLayout) findViewById(R.id.rl_alarmname);
        rl_alarmname.setOnClickListener(this);
        tv_alarmname = (TextView) findViewById(R.id.tv_alarmname);
        et_alarmextra = (EditText) findViewById(R.id.et_alarmextra);
        et_alarmextra.setText(extra);
        // Moves the cursor to the end of the preloaded extra text.
        et_alarmextra.setSelection(et_alarmextra.getText().length());

        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);

        if ("".equals(id)) {
            btn_delete.setVisibility(View.GONE);
        }

        // The name label shows the launch value as is; type2AlarmName is applied only after a tag
        // is picked.
        tv_alarmname.setText(name);
        refreshRepeat();
    }

    /**
     * 从秒获得小时
     *
     * @param second 秒
     */
    private int getHour(int second) {
        // Whole hours only, e.g. 30615 / 3600 = 8.
        return second / 3600;
    }

    /**
     * 从秒获得分钟
     *
     * @param second 秒
     */
    private int getMin(int second) {
        // Drops the full hours, then the leftover seconds: (30615 % 3600) / 60 = 1815 / 60 = 30.
        return (second % 3600) / 60;
    }

    /**
     * 显示重复Dialog
     */
    private void showRepeatDialog() {
        // The dialog is built once and reused; each call reloads it with the current repeat string
        // and replaces its callback.
        if (repeatTmDialog == null) {
            repeatTmDialog = new XFRepeatTmDialog(this);
        }
        repeatTmDialog.show();
        repeatTmDialog.setRepeatString(repeat);
        repeatTmDialog.setCancelCallback(new XFRepeatTmDialog.XFRepeatTmDialogCancelCallback() {
            @Override
            public void onConfirm() {
                // Cancelling leaves repeat untouched; only confirm copies the dialog's selection
                // back.
                repeat = repeatTmDialog.getRepeatString();
                XFLog.d(TAG, "repeatTmDialog onCancel() repeat:" + repeat);
                mHandler.sendEmptyMessage(MSG_REFRESH_REPREAT);
            }

            @Override
            public void onCacel() {

            }
        });
    }

    /**
     * 刷新显示的重复信息
     */
    private void refreshRepeat() {
        tv_repeatdate.setText(repeat2String(repeat));
    }

    /**
     * "1,2,3" -> 一 二 三
     */
    private String repeat2String(String repeatSrc) {
        if ("-1".equals(repeatSrc)) {
            return "";
        }
        String result = "";
        // For example, "1,3,7" becomes "一  三  日". The counter i counts every token, including
        // empty ones, so the two-space separator goes before each day except the first token, and
        // ",2" yields two leading spaces.
        String[] array = repeatSrc.split(",");
        int i = 0;
        for (String s : array) {
            i++;
            if (s != null && !"".equals(s)) {
                String dayName = day2String(s);
                if (i == 1) {
                    result += dayName;
                } else {
                    result += "  ";
                    result += dayName;
                }
            }
        }
        return result;
    }

    /**
     * "1" -> "一"
     */
    private String day2String(String day) {
        // Anything outside "1" to "7" maps to an empty string, which repeat2String still appends
        // along with its separator.
        switch (day) {
            case "1":
                return "一";
            case "2":
                return "二";
            case "3":
                return "三";
            case "4":
                return "四";
            case "5":
                return "五";
            case "6":
                return "六";
            case "7":
                return "日";
        }
        return "";
    }

    /**
     * 显示tagListDialog
     */
    private void showTagListDialog() {
        // Built once and reused; each call preselects the current type and installs a fresh
        // callback.
        if (tagListDialog == null) {
            tagListDialog = new XFTagListDialog(this);
        }
        tagListDialog.show();
        tagListDialog.setType(type);
        tagListDialog.setCancelCallback(new XFTagListDialog.XFTagListDialogCancelCallback() {
            @Override
            public void onConfirm() {
                int selectedType = tagListDialog.getType();
                XFLog.d(TAG, "tagListDialog onCancel() type:" + type);
                // Type 1 does not change type here. It opens the name screen, and type becomes 1
                // only when onActivityResult gets a non-empty name back.
                if (selectedType == 1) {
                    XFAlarmNameSetActivity.launch(XFAddAlarmActivity.this, "", REQUEST_CODE_EDIT_NAME);
                } else {
                    // Preset types apply at once, and the refresh replaces both the name label and
                    // the extra text box with that type's defaults.
                    type = selectedType;
                    mHandler.sendEmptyMessage(MSG_REFRESH_ALARMNAME);
                }
            }

            @Override
            public void onCacel() {

            }
        });
    }

    /**
     * 刷新显示的闹钟信息
     */
    private void refreshAlarmName() {
        // type2AlarmName also writes the preset into name, which saveInfo later sends.
        tv_alarmname.setText(type2AlarmName(type));
    }

    private void refreshAlarmExtra() {
        // This overwrites whatever was typed in the box. For type 1 it writes back the extra
        // field, which holds the launch value or the last preset, not the typed text.
        et_alarmextra.setText(type2AlarmDefaultExtr(type));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_NAME_SET result from the name screen is handled. An empty name leaves type
        // and name as they were but still refreshes both views.
        if (requestCode == REQUEST_CODE_EDIT_NAME && resultCode == XFAlarmNameSetActivity.RESULT_NAME_SET) {
            String newName = data.getStringExtra("name");
            XFLog.d(TAG, "onActivityResult() edit name:" + newName);
            if (!newName.equals("")) {
                type = 1;
                name = newName;
            }
            mHandler.sendEmptyMessage(MSG_REFRESH_ALARMNAME);
        }
    }

    /**
     * type的默认name
     */
    private String type2AlarmName(int type) {
        // Types 2 to 5 store the preset in the name field as a side effect; type 1 and any other
        // value return the current name unchanged.
        switch (type) {
            case 1:
                break;
            case 2:
                name = "起床";
                break;
            case 3:
                name = "吃饭";
                break;
            case 4:
                name = "喝水";
                break;
            case 5:
                name = "休息";
                break;
        }
        return name;
    }

    /**
     * type的默认extra
     */

    private String type2AlarmDefaultExtr(int type) {
        // Same pattern as type2AlarmName, but for the extra field.
        switch (type) {
            case 1:
                break;
            case 2:
                extra = "起床时间到啦";
                break;
            case 3:
                extra = "该吃饭咯";
                break;
            case 4:
                extra = "宝宝喝点水吧";
                break;
            case 5:
                extra = "休息时间到了";
                break;
        }
        return extra;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void saveInfo() {
        // A new alarm starts at type 0, so saving needs a tag first; a custom tag also needs a
        // non-empty name.
        if (type == 0 || (type == 1 && name.equals(""))) {
            Toaster.show("请先添加标签");
            return;
        }

        DeviceManager.AlarmMessage alarmMessage = new DeviceManager.AlarmMessage();
        alarmMessage.alarmName = name;
        // Seconds since midnight are rebuilt from the picker with seconds dropped, so 08:30 gives
        // 8 * 3600 + 30 * 60 = 30600.
        alarmMessage.alarmTimer = timePicker.getHour() * 60 * 60 + timePicker.getMinute() * 60;
        alarmMessage.alarmRepeat = repeat;
        // Both the add and the edit path send status 1 and the fixed zone GMT+8.
        alarmMessage.alarmStatus = 1;
        // Extra comes from the text box, trimmed, not from the extra field.
        alarmMessage.alarmExtra = et_alarmextra.getText().toString().trim();
        alarmMessage.alarmType = type;
        alarmMessage.alarmTimezone = "GMT+8";
        // An empty id adds a new alarm; otherwise the id goes along and the existing alarm is
        // edited.
        if (id.equals("")) {
            mDeviceManager.addAlarm(alarmMessage, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport result) {
                    Toaster.show("添加成功");
                    // RESULT_CODE_ADD tells the launching screen that the alarm list changed.
                    XFAddAlarmActivity.this.setResult(XFAlarmListActivity.RESULT_CODE_ADD);
                    XFAddAlarmActivity.this.finish();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On failure the screen stays open with its fields intact, so saving can be
                    // retried.
                    XFAddAlarmActivity.this.handleErrorMessage(errorCode, errorMsg);
                }
            });
        } else {
            alarmMessage.alarmID = id;
            mDeviceManager.editAlarm(alarmMessage, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport result) {
                    Toaster.show("修改成功");
                    XFAddAlarmActivity.this.setResult(XFAlarmListActivity.RESULT_CODE_ADD);
                    XFAddAlarmActivity.this.finish();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    XFAddAlarmActivity.this.handleErrorMessage(errorCode, errorMsg);
                }
            });
        }
    }

    private void deleteInfo() {
        // The delete button is hidden for new alarms, and this check also makes a call with an
        // empty id do nothing.
        if (!id.equals("")) {
            ArrayList<String> alarmIDArr = new ArrayList<>();
            alarmIDArr.add(id);
            mDeviceManager.deleteAlarm(alarmIDArr, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport result) {
                    Toaster.show("删除成功");
                    XFAddAlarmActivity.this.setResult(XFAlarmListActivity.RESULT_CODE_ADD);
                    XFAddAlarmActivity.this.finish();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    XFAddAlarmActivity.this.handleErrorMessage(errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onClick(View v) {
        // Save and delete return asynchronously, and the screen closes only in their success
        // callbacks.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_delete:
                XFLog.d(TAG, "onclick btn_delete");
                deleteInfo();
                break;
            case R.id.btn_save:
                XFBeastTool.getInstance().recordInfos(this, "addAlarm_saveAlarm");
                XFLog.d(TAG, "onclick btn_save");
                saveInfo();
                break;
            case R.id.rl_alarmname:
                XFLog.d(TAG, "onclick rl_alarmname");
                showTagListDialog();
                break;
            case R.id.rl_repeat:
                XFLog.d(TAG, "onclick rl_repeat");
                showRepeatDialog();
                break;
        }

    }
}
