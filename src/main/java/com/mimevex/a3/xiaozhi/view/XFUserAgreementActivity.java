/*
 * Shows a fixed agreement screen. launch opens it with a plain intent that carries no extras.
 * onCreate inflates the agreement layout and makes the back button close the screen.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;

/**
 * Shows the user agreement (placeholder wording, see xf_activity_user_agreement) with a back button.
 */
public class XFUserAgreementActivity extends XFBaseActivity {

    public static void launch(Context context) {
        context.startActivity(new Intent(context, XFUserAgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xf_activity_user_agreement);
        findViewById(R.id.xf_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to whichever screen launched this one, and no result is set.
                finish();
            }
        });
    }
}
