/*
 * Shows DeviceDetail rows in a ListView inside a dialog. The constructor builds the list, and a
 * row click dismisses the dialog before forwarding to the listener. The click reads clickListener
 * when the tap happens, so a listener set after the dialog is shown still works.
 */
package com.mimevex.a3.xiaozhi.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.adapter.DeviceListDialogListAdapter;
import com.mimevex.a3.xiaozhi.model.DeviceDetail;

import java.util.ArrayList;

/**
 * Dialog listing the user's devices by name. Picking one closes the dialog first and then tells the
 * listener the row's position in the list passed to the constructor.
 */
public class XFDeviceListDialog extends Dialog {
    /**
     * May stay null; a tap then only closes the dialog.
     */
    private OnItemClickListener clickListener;

    public XFDeviceListDialog(Context context, ArrayList<DeviceDetail> devices) {
        super(context, R.style.normal_dialog);
        setContentView(R.layout.xf_dialog_devicelist);
        ListView listView = (ListView) findViewById(R.id.xf_device_list);
        listView.setAdapter(new DeviceListDialogListAdapter(context, devices));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first means a listener that opens another dialog or screen does so
                // with this one already gone.
                dismiss();
                if (clickListener != null) {
                    // position indexes the devices list passed to the constructor.
                    clickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}
