/*
 * Shows a five-row picker in which at most one row carries a visible check mark, and keeps the
 * chosen value in the type field. Rows 1–4 map to types 2–5 and row 5 maps to type 1. Callers seed
 * the selection with setType, and the user changes it by tapping rows. The result reaches the
 * caller through XFTagListDialogCancelCallback. Views are looked up only in onCreate, so setType
 * must not run before the dialog has been created.
 */
package com.mimevex.a3.xiaozhi.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.util.XFGlobal;

public class XFTagListDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private RelativeLayout item1, item2, item3, item4, item5;
    private ImageView item_check1, item_check2, item_check3, item_check4, item_check5;
    private Button btn_back, btn_save;
    /**
     * Starts at 2, which matches row 1, but no check mark is drawn until setType runs or a row is
     * tapped.
     */
    private int type = 2;

    /**
     * Optional, and null-checked before every use. The dialog works without it, but the caller
     * then never learns the outcome.
     */
    private XFTagListDialogCancelCallback cancelCallback;

    public XFTagListDialog(Context context) {
        super(context, R.style.normal_dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_taglist);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // Sizes the dialog from the portrait dimensions held in XFGlobal, whatever the current
        // orientation.
        params.width = XFGlobal.WIDTH_PORTRAIT;
        params.height = XFGlobal.HEIGHT_PORTRAIT;

        window.setGravity(Gravity.CENTER);
        // Pushes the edited width, height and centring back to the window; without this call the
        // size change would not take effect.
        onWindowAttributesChanged(params);

        item1 = (RelativeLayout) findViewById(R.id.item1);
        item1.setOnClickListener(this);
        item2 = (RelativeLayout) findViewById(R.id.item2);
        item2.setOnClickListener(this);
        item3 = (RelativeLayout) findViewById(R.id.item3);
        item3.setOnClickListener(this);
        item4 = (RelativeLayout) findViewById(R.id.item4);
        item4.setOnClickListener(this);
        item5 = (RelativeLayout) findViewById(R.id.item5);
        item5.setOnClickListener(this);

        item_check1 = (ImageView) findViewById(R.id.item_check1);
        item_check2 = (ImageView) findViewById(R.id.item_check2);
        item_check3 = (ImageView) findViewById(R.id.item_check3);
        item_check4 = (ImageView) findViewById(R.id.item_check4);
        item_check5 = (ImageView) findViewById(R.id.item_check5);

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
    }

    /**
     * Stores the value and redraws the check marks. A value outside 1–5 is still stored but leaves
     * every check hidden; for example, setType(7) makes getType return 7 with no row marked. This
     * method touches the check views, so calling it before onCreate would dereference null fields.
     */
    public void setType(int type){
        this.type = type;
        setAllTypeGone();
        type2Visiable(type);
    }

    public int getType(){
        return type;
    }

    /**
     * Clears all five marks so that the one set afterwards is the only one visible.
     */
    private void setAllTypeGone(){
        item_check1.setVisibility(View.GONE);
        item_check2.setVisibility(View.GONE);
        item_check3.setVisibility(View.GONE);
        item_check4.setVisibility(View.GONE);
        item_check5.setVisibility(View.GONE);
    }

    // Type 1 is shown on the last item; types 2..5 on items 1..4.
    private void type2Visiable(int type){
        switch (type){
            case 1:
                item_check5.setVisibility(View.VISIBLE);
                break;
            case 2:
                item_check1.setVisibility(View.VISIBLE);
                break;
            case 3:
                item_check2.setVisibility(View.VISIBLE);
                break;
            case 4:
                item_check3.setVisibility(View.VISIBLE);
                break;
            case 5:
                item_check4.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The caller hears onCacel before the dialog closes, whereas save reverses that order.
            case R.id.btn_back:
                if(cancelCallback != null){
                    cancelCallback.onCacel();
                }
                cancel();
                break;
            // Closes first and then reports onConfirm, so the callback runs with the dialog
            // already cancelled. The type field still holds the selection at that point.
            case R.id.btn_save:
                cancel();
                if(cancelCallback != null){
                    cancelCallback.onConfirm();
                }
                break;
            case R.id.item1:
                // Tapping the row that is already checked does nothing. Otherwise the type is
                // rewritten and the mark moves to this row.
                if(item_check1.getVisibility() == View.GONE){
                    type = 2;
                    setAllTypeGone();
                    item_check1.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.item2:
                if(item_check2.getVisibility() == View.GONE){
                    type = 3;
                    setAllTypeGone();
                    item_check2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.item3:
                if(item_check3.getVisibility() == View.GONE){
                    type = 4;
                    setAllTypeGone();
                    item_check3.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.item4:
                if(item_check4.getVisibility() == View.GONE){
                    type = 5;
                    setAllTypeGone();
                    item_check4.setVisibility(View.VISIBLE);
                }
                break;
            // Unlike rows 1–4, choosing this row (type 1) confirms and closes at once, with no
            // save tap needed. Here onConfirm fires before cancel.
            case R.id.item5:
                if(item_check5.getVisibility() == View.GONE){
                    type = 1;
                    setAllTypeGone();
                    item_check5.setVisibility(View.VISIBLE);
                    if(cancelCallback != null){
                        cancelCallback.onConfirm();
                    }
                    cancel();
                }
                break;
        }
    }

    /**
     * onConfirm comes from the save button or from row 5, and onCacel only from the back button.
     */
    public interface XFTagListDialogCancelCallback {
        void onConfirm();

        void onCacel();
    }

    public XFTagListDialogCancelCallback getCancelCallback() {
        return cancelCallback;
    }

    public void setCancelCallback(XFTagListDialogCancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }
}
