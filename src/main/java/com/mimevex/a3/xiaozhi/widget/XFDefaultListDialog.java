package com.mimevex.a3.xiaozhi.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.mimevex.a3.xiaozhi.R;

/**
 * Dialog listing the four custom albums (英语, 国学, 童话, 儿歌). A tap on a row is passed to the
 * listener with the row's view, whose id tells the album apart; the dialog stays open. The close
 * button (default_dialog_close_btn) is wired by the caller.
 */
public class XFDefaultListDialog extends Dialog implements View.OnClickListener {
    private XFDefaultDialogListener listener;

    /**
     * The listener may be null; taps on the rows then do nothing.
     */
    public XFDefaultListDialog(Context context, XFDefaultDialogListener listener) {
        super(context, R.style.normal_dialog);
        this.listener = listener;
        // Set here rather than in onCreate, so findViewById works as soon as the dialog exists.
        setContentView(R.layout.xf_dialog_defaultlist);
        // All four rows share this click handler; the listener tells them apart by view id.
        findViewById(R.id.default_dialog_yingyu_layout).setOnClickListener(this);
        findViewById(R.id.default_dialog_guoxue_layout).setOnClickListener(this);
        findViewById(R.id.default_dialog_tonghua_layout).setOnClickListener(this);
        findViewById(R.id.default_dialog_erge_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog stays open; closing it is left to the listener.
        if (listener != null) {
            listener.onClick(v);
        }
    }

    public interface XFDefaultDialogListener {
        void onClick(View v);
    }
}
