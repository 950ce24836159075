/*
 * Shows a volume dialog whose seek bar runs from 0 to 100. While the bar moves, it writes the
 * current value as a percentage into the left label. The registered VolumeChangedListener is told
 * the final value only when the user lifts their finger. setVolume moves the bar from code, and it
 * needs onCreate to have run first, because the bar is looked up there.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.util.XFGlobal;

public class XFVolumeSetDialog extends Dialog {
    private Context context;
    private Button btnExit;
    private TextView tvLeft;
    private TextView tvRight;
    private SeekBar seekBar;
    private VolumeChangedListener volumeChangedListener;

    public XFVolumeSetDialog(Context context) {
        super(context, R.style.normal_dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_volumeset);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        params.width = XFGlobal.WIDTH_PORTRAIT;
        params.height = XFGlobal.HEIGHT_PORTRAIT;

        window.setGravity(Gravity.CENTER);
        onWindowAttributesChanged(params);

        btnExit = findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XFVolumeSetDialog.this.cancel();
            }
        });

        tvLeft = findViewById(R.id.txt_left);
        tvRight = findViewById(R.id.txt_right);

        seekBar = findViewById(R.id.sk_volume);
        // The range is fixed at 0–100, so the progress value doubles as the percentage shown in
        // the label.
        seekBar.setMax(100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for changes by the user and from code alike. For example, progress 42 shows
                // as "42%"; the doubled % escapes a literal percent sign.
                tvLeft.setText(String.format("%d%%", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Reporting only on release gives one callback per drag instead of one per step. A
            // setVolume call never reaches the listener, because it involves no touch.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (volumeChangedListener != null) {
                    volumeChangedListener.volumeChanged(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * SeekBar clamps to its range, so setVolume(150) shows 100 and "100%".
     */
    public void setVolume(int volume) {
        seekBar.setProgress(volume);
    }

    public void setVolumeChangedListener(VolumeChangedListener volumeChangedListener) {
        this.volumeChangedListener = volumeChangedListener;
    }


    public interface VolumeChangedListener {
        void volumeChanged(int volume);
    }
}
