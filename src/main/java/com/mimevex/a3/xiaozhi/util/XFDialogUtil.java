package com.mimevex.a3.xiaozhi.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.R;

/**
 * The one loading dialog of the app: a spinner plus a message. It cannot be cancelled by the user,
 * so every request that shows it must dismiss it.
 */
public class XFDialogUtil {

    /**
     * Bound to the main looper, so dismissals posted from worker threads run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Dialog loadingDialog;

    /**
     * Shows the loading dialog over ctx (an Activity); one that is still showing is replaced.
     * Call on the UI thread. An empty msg shows the spinner alone.
     */
    public static void showLoadingDialog(Context ctx, String msg) {
        // Only one dialog is tracked, so dismiss first. Otherwise an earlier dialog would stay
        // showing with nothing left to close it.
        dismiss();
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.xf_dialog_loading);
        TextView tvMsg = dialog.findViewById(R.id.xf_loading_msg);
        if (TextUtils.isEmpty(msg)) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setText(msg);
        }
        // Back presses cannot close it. Only dismissLoadingDialog can.
        dialog.setCancelable(false);
        dialog.show();
        loadingDialog = dialog;
    }

    /**
     * Safe from any thread and when nothing shows: off the UI thread the dismissal is posted to it.
     */
    public static void dismissLoadingDialog() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    private static void dismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when it was no longer showing, so no old activity's dialog is kept.
        loadingDialog = null;
    }
}
