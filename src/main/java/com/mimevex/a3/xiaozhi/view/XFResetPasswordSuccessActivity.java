/*
 * Shows the confirmation after a password reset; its single button opens the login screen and
 * finishes this one, so the back stack does not keep it.
 */
package com.mimevex.a3.xiaozhi.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;

public class XFResetPasswordSuccessActivity extends XFBaseActivity implements View.OnClickListener {
    Button resetSuccessBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_resetpasswordsuccess);
        initView();
    }

    public void initView(){
        resetSuccessBtn = (Button)findViewById(R.id.btn_resetSuccess);
        resetSuccessBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only btn_resetSuccess is registered with this listener; the id check guards against any
        // other view.
        if(view.getId() == R.id.btn_resetSuccess){
            XFLoginActivity.launch(this);
            finish();
        }
    }
}
