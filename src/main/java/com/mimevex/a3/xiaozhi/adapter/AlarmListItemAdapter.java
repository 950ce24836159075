/*
 * Binds a list of alarm records to rows that show the time of day, the name joined with its extra
 * text, the repeat days as weekday characters, and an on/off toggle. getView reuses rows through a
 * ViewHolder kept in the row tag. It binds the toggle listener again on every call, after clearing
 * the old one. Flipping a toggle writes the new status into the list item first, then sends the
 * whole alarm to the device through DeviceManager.editAlarm. If the device call fails, the status
 * is flipped back in the same object and the list is redrawn, which resets the toggle.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.model.AlarmInfoData;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.List;

public class AlarmListItemAdapter extends BaseAdapter implements View.OnClickListener{
    private final static String TAG = "AlarmListItemAdapter";
    /**
     * Held by reference, so status changes made by the toggles land in the caller's objects too.
     */
    private List<AlarmInfoData> infoDatas;
    private Context context;
    private ViewHolder holder;
    private LayoutInflater inflater;
    /**
     * Receives every edit sent from a toggle, so it must be set before any toggle is flipped.
     */
    private DeviceManager mDeviceManager;

    public AlarmListItemAdapter(Context context, List<AlarmInfoData> datas, DeviceManager deviceManager){
        this.context = context;
        this.infoDatas = datas;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mDeviceManager = deviceManager;
    }

    /**
     * Replaces the list and redraws; passing null shows no rows, because getCount then returns 0.
     */
    public void setInfoDatas(List<AlarmInfoData> datas) {
        this.infoDatas = datas;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(infoDatas != null){
            return infoDatas.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if(infoDatas != null){
            return infoDatas.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        holder = null;
        // A row is inflated only when there is no view to recycle; otherwise the holder stored in
        // the recycled row's tag is reused, so the view lookups run once per row view.
        if(convertView == null){
            view = inflater.inflate(R.layout.alarmlist_item,null);
            holder = new ViewHolder();
            holder.item_tv_time = (TextView)view.findViewById(R.id.item_tv_time);
            holder.item_tv_nameextra = (TextView)view.findViewById(R.id.item_tv_nameextra);
            holder.item_tog_open = (ToggleButton)view.findViewById(R.id.item_tog_open);
            holder.item_tv_repeat = (TextView)view.findViewById(R.id.item_tv_repeat);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }
        if(infoDatas != null){
            AlarmInfoData alarmInfo = infoDatas.get(position);
            holder.item_tv_time.setText(timer2String(alarmInfo.getTimer()));
            holder.item_tv_nameextra.setText(combineNameExtra(alarmInfo.getName(),alarmInfo.getExtra()));
            holder.item_tv_repeat.setText(repeat2String(alarmInfo.getRepeat()));
            // detach the recycled row's listener so binding does not trigger an edit
            holder.item_tog_open.setOnCheckedChangeListener(null);
            // Only status 1 shows as on; 0 or any other value shows as off.
            if(alarmInfo.getStatus() == 1){
                holder.item_tog_open.setChecked(true);
            }else {
                holder.item_tog_open.setChecked(false);
            }
            // The listener captures the position and looks the item up again when it fires, so it
            // acts on whatever item sits at that index in the list held at that moment.
            holder.item_tog_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    XFBeastTool.getInstance().recordInfos(context, "alarmList_switchAlarmListItem");
                    XFLog.d(TAG,"onCheckedChanged() position:"+position +" checked:"+ isChecked);
                    infoDatas.get(position).setStatus(isChecked ? 1 : 0);
                    saveInfo(infoDatas.get(position));
                }
            });
        }

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Treats the timer as a count of seconds and shows whole hours and minutes, dropping leftover
     * seconds: 27000 gives 7 and 30, so "07:30". Hours are not wrapped at 24, so 90000 shows
     * "25:00".
     */
    private String timer2String(int timer){
        long hour = timer / 3600;
        long min = (timer % 3600) / 60;
        return String.format("%02d", hour) + ":" + String.format("%02d", min);
    }

    /**
     * Adds a comma only when extra has text: ("Gym", "Mon") gives "Gym,Mon", while a null or empty
     * extra returns the name alone.
     */
    private String combineNameExtra(String name,String extra){
        if(extra != null && !"".equals(extra))
            return name + "," + extra;
        return name;
    }

    /**
     * "-1" means no repeat and gives an empty string. Otherwise each comma-separated day code is
     * mapped and the results are joined with two spaces, so "1,3,5" gives "一  三  五"; empty
     * segments are skipped.
     */
    private String repeat2String(String repeatStr){
        if(repeatStr.equals("-1"))
            return "";
        String string = "";
        String[] dayCodes = repeatStr.split(",");
        for (int i = 0,len = dayCodes.length; i < len; i++) {
            String dayCode = dayCodes[i];
            if(dayCode == null || "".equals(dayCode))
                continue;
            String dayName = day2String(dayCode);
            if(i == 0)
                string += dayName;
            else {
                string += "  ";
                string += dayName;
            }
        }
        return string;
    }

    /**
     * Codes "1" to "7" map to weekday characters, with "7" as the Sunday character; any other code
     * becomes an empty string.
     */
    private String day2String(String day){
        switch (day){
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
            default:
                return "";
        }
    }

    /**
     * Sends the full alarm rather than just the status, so the edit also carries the name, timer,
     * repeat, extra, type and id.
     */
    private void saveInfo(AlarmInfoData alarmInfo) {
        DeviceManager.AlarmMessage mAlarm = new DeviceManager.AlarmMessage();
        mAlarm.alarmName = alarmInfo.getName();
        mAlarm.alarmTimer = alarmInfo.getTimer();
        mAlarm.alarmRepeat = alarmInfo.getRepeat();
        mAlarm.alarmStatus = alarmInfo.getStatus();
        mAlarm.alarmExtra = alarmInfo.getExtra();
        mAlarm.alarmType = alarmInfo.getType();
        // The time zone is fixed here and is not taken from the alarm item.
        mAlarm.alarmTimezone = "GMT+8";
        mAlarm.alarmID = alarmInfo.getAlarmId();
        // Runs asynchronously; on error the status goes back, as the device still has it.
        mDeviceManager.editAlarm(mAlarm, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                Toaster.show("修改成功");
            }

            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG,"code = "+code+"；message = "+message);
                Toaster.show("修改失败");
                // Inverts the current value, so 1 goes back to 0 and any other value becomes 1.
                // The redraw then resets the toggle without sending a new edit, because getView
                // detaches the listener before it sets the checked state.
                alarmInfo.setStatus(alarmInfo.getStatus() == 1 ? 0 : 1);
                notifyDataSetChanged();
            }
        });
    }

    public static class ViewHolder{
        private TextView item_tv_time;
        private TextView item_tv_nameextra;
        private ToggleButton item_tog_open;
        private TextView item_tv_repeat;
    }
}
