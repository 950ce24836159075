package com.mimevex.a3.xiaozhi.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.mimevex.a3.xiaozhi.R;

import java.util.Arrays;
import java.util.List;

/**
 * Weekday picker for an alarm's repeat days. Days are numbered 1 (Monday) to 7 (Sunday); the repeat
 * string lists the checked days in order, comma separated, or is "-1" when none is checked.
 */
public class XFRepeatTmDialog extends Dialog implements View.OnClickListener {
    private ViewGroup days;
    private XFRepeatTmDialogCancelCallback cancelCallback;

    public XFRepeatTmDialog(Context context) {
        super(context, R.style.normal_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xf_dialog_repeat);
        // setRepeatString and getRepeatString both read days, so they fail with a
        // NullPointerException until the first show() has run onCreate.
        days = (ViewGroup) findViewById(R.id.xf_repeat_days);
        findViewById(R.id.xf_repeat_confirm).setOnClickListener(this);
        findViewById(R.id.xf_repeat_cancel).setOnClickListener(this);
    }

    /**
     * Must be called after show(), once the boxes exist. Null or "-1" clears every box.
     */
    public void setRepeatString(String repeat) {
        // Spaces are stripped so "1, 3" still matches the tags "1" and "3". Null gives an empty
        // list, and "-1" matches no box unless a box is tagged "-1".
        List<String> checked = Arrays.asList(repeat == null ? new String[0] : repeat.replace(" ", "").split(","));
        for (int i = 0; i < days.getChildCount(); i++) {
            CheckBox box = (CheckBox) days.getChildAt(i);
            // Every child of days must be a CheckBox with a String tag, or a cast here throws.
            box.setChecked(checked.contains((String) box.getTag()));
        }
    }

    /**
     * Days come out in layout order, so checking Monday, Wednesday and Friday gives "1,3,5".
     */
    public String getRepeatString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < days.getChildCount(); i++) {
            CheckBox box = (CheckBox) days.getChildAt(i);
            if (box.isChecked()) {
                // A comma goes only between entries, never first or last.
                builder.append(builder.length() > 0 ? "," : "").append(box.getTag());
            }
        }
        // With nothing checked this returns "-1", not "", and setRepeatString("-1") clears every
        // box again.
        return builder.length() > 0 ? builder.toString() : "-1";
    }

    @Override
    public void onClick(View v) {
        // Like XFTagListDialog: cancel notifies first, confirm closes first and then notifies.
        if (v.getId() == R.id.xf_repeat_confirm) {
            cancel();
            if (cancelCallback != null) {
                cancelCallback.onConfirm();
            }
        } else {
            if (cancelCallback != null) {
                cancelCallback.onCacel();
            }
            cancel();
        }
    }

    public void setCancelCallback(XFRepeatTmDialogCancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public interface XFRepeatTmDialogCancelCallback {
        void onConfirm();

        void onCacel();
    }
}
