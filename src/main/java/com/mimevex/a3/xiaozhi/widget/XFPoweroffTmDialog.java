package com.mimevex.a3.xiaozhi.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mimevex.a3.xiaozhi.R;

/**
 * Power menu. Each choice in xf_dialog_poweroff carries its value as a tag: 0 cancels the timed
 * shutdown, 1 shuts down now, 2 restarts, and any other value is a delay in seconds (15, 30, 60
 * or 90 minutes). A choice calls the callback and closes the dialog; "取消" only closes it.
 */
public class XFPoweroffTmDialog extends Dialog implements View.OnClickListener {
    private ShutdownCallback shutdownCallback;

    public XFPoweroffTmDialog(Context context) {
        super(context, R.style.normal_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set in onCreate, so these views exist only once the dialog is shown.
        setContentView(R.layout.xf_dialog_poweroff);
        ViewGroup items = (ViewGroup) findViewById(R.id.xf_poweroff_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Only tagged children are choices; untagged ones get no listener.
            if (items.getChildAt(i).getTag() != null) {
                items.getChildAt(i).setOnClickListener(this);
            }
        }
        findViewById(R.id.xf_poweroff_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (shutdownCallback != null) {
            // Each tag must be a String holding a decimal number, and its value is passed on; a
            // 15-minute choice carries 900.
            shutdownCallback.shutdownCallback(Integer.parseInt((String) v.getTag()));
        }
        // The dialog closes after the callback, whether or not one is set.
        dismiss();
    }

    public void setShutdownCallback(ShutdownCallback shutdownCallback) {
        this.shutdownCallback = shutdownCallback;
    }

    public interface ShutdownCallback {
        void shutdownCallback(int shutdownTm);
    }
}
