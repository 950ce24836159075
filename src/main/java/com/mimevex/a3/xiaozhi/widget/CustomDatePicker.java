package com.mimevex.a3.xiaozhi.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mimevex.a3.xiaozhi.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date (and optionally time) picker dialog limited to startTime..endTime, both "yyyy-MM-dd HH:mm".
 * Confirm hands the chosen moment to the ResultHandler as "yyyy-MM-dd HH:mm".
 */
public class CustomDatePicker {
    /**
     * Format of both range bounds and of the result.
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm";
    private Dialog dialog;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public CustomDatePicker(Context context, String title, final ResultHandler handler, String startTime, String endTime) {
        dialog = new Dialog(context, R.style.normal_dialog);
        dialog.setContentView(R.layout.xf_dialog_datepicker);
        ((TextView) dialog.findViewById(R.id.xf_picker_title)).setText(title);
        datePicker = (DatePicker) dialog.findViewById(R.id.xf_picker_date);
        timePicker = (TimePicker) dialog.findViewById(R.id.xf_picker_time);
        // 24-hour view so the hour matches HH in the result.
        timePicker.setIs24HourView(true);
        Date start = parse(startTime);
        Date end = parse(endTime);
        // A bound that does not parse leaves that side of the range open.
        if (start != null) {
            datePicker.setMinDate(start.getTime());
        }
        if (end != null) {
            datePicker.setMaxDate(end.getTime());
        }
        dialog.findViewById(R.id.xf_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.xf_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // DatePicker months count from 0, so index 2 prints as 03. The fixed locale keeps
                // the digit format independent of the device locale.
                handler.handle(String.format(Locale.CHINA, "%04d-%02d-%02d %02d:%02d", datePicker.getYear(),
                        datePicker.getMonth() + 1, datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute()));
            }
        });
    }

    /**
     * Shows or hides the hour and minute part. Hidden, the result still carries the preset time.
     */
    public void showSpecificTime(boolean show) {
        timePicker.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The platform's spinners decide for themselves whether they wrap around; kept for the callers.
     */
    public void setIsLoop(boolean isLoop) {
    }

    /**
     * Opens the picker at time, given as "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; anything else opens
     * it at the current moment. The date is kept inside the allowed range by the DatePicker.
     */
    public void show(String time) {
        Date date = parse(time);
        if (date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Set even when the time picker is hidden, so the result then carries this hour and
        // minute.
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        dialog.show();
    }

    /**
     * Tries the full pattern, then the date alone at midnight; null or any other text gives null.
     * Parsing reads from the start and ignores trailing text.
     */
    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(PATTERN, Locale.CHINA).parse(time);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(time);
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    public interface ResultHandler {
        void handle(String time);
    }
}
