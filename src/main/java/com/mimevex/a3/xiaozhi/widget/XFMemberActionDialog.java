/*
 * Builds a bottom sheet step by step. The constructor only keeps the context. builder creates the
 * dialog. setCancelable, setCanceledOnTouchOutside and addSheetItem configure it, and show
 * displays it. Each of these uses the dialog or item layout that builder creates, so builder must
 * be called first; every setter returns this for chaining.
 */
package com.mimevex.a3.xiaozhi.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.R;

/**
 * Action sheet at the bottom of the screen: one row per added item and a cancel row. A tap on an
 * item closes the sheet and then calls its listener with the item's number, counted from 1.
 */
public class XFMemberActionDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout itemsLayout;

    public XFMemberActionDialog(Context context) {
        this.context = context;
    }

    /**
     * Calling this again makes a fresh dialog and drops any items added before.
     */
    public XFMemberActionDialog builder() {
        dialog = new Dialog(context, R.style.normal_dialog);
        dialog.setContentView(R.layout.xf_dialog_member_action);
        itemsLayout = (LinearLayout) dialog.findViewById(R.id.xf_sheet_items);
        dialog.findViewById(R.id.xf_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // A full-width, content-high window pinned to the bottom edge gives the sheet look.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public XFMemberActionDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public XFMemberActionDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public XFMemberActionDialog addSheetItem(String text, final OnSheetItemClickListener listener) {
        // Numbered from the rows already present, so the first item is 1 and the third is 3. The
        // number is captured now, so each row keeps its own.
        final int which = itemsLayout.getChildCount() + 1;
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextSize(16);
        item.setTextColor(0xFF333333);
        item.setGravity(Gravity.CENTER);
        // 14 dp in pixels, truncated; at density 3 it is 42 px.
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        item.setPadding(0, padding, 0, padding);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With a null listener the row only closes the sheet.
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
        itemsLayout.addView(item, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void show() {
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }
}
