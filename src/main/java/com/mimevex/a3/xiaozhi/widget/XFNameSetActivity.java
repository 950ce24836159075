/*
 * Edits one name and returns it through the activity result. launch, and the launch methods of
 * subclasses, go through start, which passes the current name as an extra. onCreate fills the
 * field from that extra and shows the title that subclasses supply through getTitleText. onClick
 * handles both buttons: confirm checks the name and returns it, and back just finishes.
 */
package com.mimevex.a3.xiaozhi.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;

/**
 * Name editor started for result. "确定" returns RESULT_NAME_SET (0xA002) with the trimmed text in
 * the "name" extra; "返回" finishes with no result.
 */
public class XFNameSetActivity extends XFBaseActivity implements View.OnClickListener {
    /**
     * A custom result code rather than RESULT_OK, so callers compare resultCode with this
     * constant.
     */
    public static final int RESULT_NAME_SET = 0xA002;
    protected static final String EXTRA_INIT_NAME = "init_name";
    private EditText etName;

    public static void launch(Activity activity, String name, int requestCode) {
        start(activity, XFNameSetActivity.class, name, requestCode);
    }

    /**
     * Shared by the launch methods here and in subclasses, so all use the same extra key.
     */
    protected static void start(Activity activity, Class<?> cls, String name, int requestCode) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra(EXTRA_INIT_NAME, name);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xf_activity_nameset);
        ((TextView) findViewById(R.id.xf_title)).setText(getTitleText());
        etName = (EditText) findViewById(R.id.xf_et_name);
        String name = getIntent().getStringExtra(EXTRA_INIT_NAME);
        if (name != null) {
            etName.setText(name);
            // Puts the cursor at the end, so typing appends to the existing name.
            etName.setSelection(etName.getText().length());
        }
        findViewById(R.id.xf_btn_back).setOnClickListener(this);
        findViewById(R.id.xf_btn_confirm).setOnClickListener(this);
    }

    /**
     * Called once in onCreate; a subclass overrides it to show its own title.
     */
    protected String getTitleText() {
        return "设置名称";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.xf_btn_confirm) {
            String name = etName.getText().toString().trim();
            // A name that is empty after trimming, such as only spaces, keeps the screen open with
            // a toast.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            data.putExtra("name", name);
            setResult(RESULT_NAME_SET, data);
        }
        // On back no result was set, so the caller receives RESULT_CANCELED.
        finish();
    }
}
