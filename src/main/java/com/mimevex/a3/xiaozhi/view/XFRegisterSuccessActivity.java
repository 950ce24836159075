/*
 * Shows the registration-success layout and nothing else; it reads no extras and handles no input.
 */
package com.mimevex.a3.xiaozhi.view;

import android.os.Bundle;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;

public class XFRegisterSuccessActivity extends XFBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registersuccess);
    }
}
