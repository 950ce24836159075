/*
 * Collects three password fields and passes them back unchanged through the activity result,
 * without comparing them. launch starts it for result. onCreate binds the fields and both buttons
 * to onClick, which decides by the button's id.
 */
package com.mimevex.a3.xiaozhi.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;

/**
 * Password change form started for result. "确定" returns RESULT_PASSWORD_SET (0xA012) with the
 * "old_password", "new_password" and "confirm_password" extras as typed (never null); the caller
 * checks them. "返回" finishes with no result.
 */
public class XFPasswordSetActivity extends XFBaseActivity implements View.OnClickListener {
    /**
     * A custom result code rather than RESULT_OK, so callers compare resultCode with this
     * constant.
     */
    public static final int RESULT_PASSWORD_SET = 0xA012;
    private EditText etOld;
    private EditText etNew;
    private EditText etConfirm;

    public static void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, XFPasswordSetActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xf_activity_passwordset);
        etOld = (EditText) findViewById(R.id.xf_et_old_pwd);
        etNew = (EditText) findViewById(R.id.xf_et_new_pwd);
        etConfirm = (EditText) findViewById(R.id.xf_et_confirm_pwd);
        findViewById(R.id.xf_btn_back).setOnClickListener(this);
        findViewById(R.id.xf_btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other view, here the back button, falls through to finish without a result, so the
        // caller sees RESULT_CANCELED.
        if (v.getId() == R.id.xf_btn_confirm) {
            Intent data = new Intent();
            // The text is not trimmed, so spaces reach the caller and an empty field gives an
            // empty string.
            data.putExtra("old_password", etOld.getText().toString());
            data.putExtra("new_password", etNew.getText().toString());
            data.putExtra("confirm_password", etConfirm.getText().toString());
            setResult(RESULT_PASSWORD_SET, data);
        }
        finish();
    }
}
