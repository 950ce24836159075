/*
 * Turns a press-and-hold gesture into a raw PCM recording. ACTION_DOWN calls startRecording, which
 * opens an AudioRecord and starts a worker thread that copies microphone bytes into a new file.
 * ACTION_UP or ACTION_CANCEL calls stopRecording, which stops that thread, releases the recorder
 * and decides whether to keep the file. A non-null audioRecord marks a recording in progress, so a
 * release after a failed start does nothing. Only an UP held long enough reaches the listener; a
 * CANCEL always discards the file.
 */
package com.mimevex.a3.xiaozhi.widget.ChatRecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hold-to-talk button. While pressed it records 16 kHz mono 16-bit PCM into a new .pcm file under
 * recorder_audios on external storage (the folder and format XFChatActivity plays back). On release
 * a recording of at least MIN_SECONDS goes to the listener; a shorter one is deleted.
 */
public class AudioRecorderButton extends Button {
    /**
     * At 16 kHz mono 16-bit that is 32000 bytes per second, the rate the worker's pacing check
     * uses.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final float MIN_SECONDS = 0.6f;
    private AudioFinishRecorderListener listener;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * The UI thread clears this in stopRecording while the worker loop reads it, so it is volatile
     * and the loop sees the stop.
     */
    private volatile boolean recording;
    private File file;
    private long startTime;

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("按住 说话");
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returns true even when the start fails, so the button still receives the rest of
                // the gesture; a failed start leaves the label unchanged.
                if (startRecording()) {
                    setText("松开 结束");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (audioRecord != null) {
                    setText("按住 说话");
                    // UP sends the recording, while CANCEL (for example when a parent view takes
                    // over the touch) discards it.
                    stopRecording(event.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean startRecording() {
        // Twice the platform minimum gives the recorder headroom; the worker's byte array uses the
        // same size.
        int bufSize = 2 * AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // Usually the microphone permission is missing.
            audioRecord.release();
            audioRecord = null;
            Toast.makeText(getContext(), "请允许使用麦克风", Toast.LENGTH_SHORT).show();
            // The permission prompt needs an Activity; in any other context only the toast is
            // shown.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
            return false;
        }
        File dir = new File(Environment.getExternalStorageDirectory() + "/recorder_audios");
        dir.mkdirs();
        // A millisecond timestamp name gives each recording its own file.
        file = new File(dir, System.currentTimeMillis() + ".pcm");
        final byte[] buffer = new byte[bufSize];
        // Set before the thread starts so the loop does not exit at once.
        recording = true;
        // startTime drives both the worker's pacing and the duration passed to the listener.
        startTime = SystemClock.elapsedRealtime();
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Counts the bytes written so far. The loop reads only while this is below
                    // what the elapsed time allows; after 500 ms, for example, the limit is 500 *
                    // 16000 * 2 / 1000 = 16000 bytes.
                    long written = 0;
                    while (recording) {
                        // read() blocks on a device; this keeps the file in step with the clock
                        // where it does not.
                        if (written >= (SystemClock.elapsedRealtime() - startTime) * SAMPLE_RATE * 2 / 1000) {
                            Thread.sleep(10);
                            continue;
                        }
                        // read may return fewer bytes than asked, or a negative error code; only
                        // positive counts are written and counted.
                        int n = audioRecord.read(buffer, 0, buffer.length);
                        if (n > 0) {
                            out.write(buffer, 0, n);
                            written += n;
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // A write failure or an interrupt ends the loop; the file keeps what was
                    // written, and stopRecording still decides whether to keep it.
                    recording = false;
                }
            }
        });
        recordThread.start();
        return true;
    }

    private void stopRecording(boolean send) {
        recording = false;
        try {
            // Waiting for the worker before stop and release keeps it from reading a released
            // AudioRecord, and makes sure the file is closed before it is handed on or deleted.
            recordThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        // The duration comes from the clock, not from the bytes written. A 500 ms hold gives 0.5,
        // which is below MIN_SECONDS of 0.6, so the file is deleted and the too-short toast is
        // shown.
        float seconds = (SystemClock.elapsedRealtime() - startTime) / 1000f;
        if (!send || seconds < MIN_SECONDS) {
            file.delete();
            // A cancelled gesture is deleted silently; only a released but too short one shows a
            // warning.
            if (send) {
                Toast.makeText(getContext(), "说话时间太短", Toast.LENGTH_SHORT).show();
            }
        } else if (listener != null) {
            // The file is left in place and its absolute path goes to the listener.
            listener.onFinish(seconds, file.getAbsolutePath());
        }
    }

    public interface AudioFinishRecorderListener {
        void onFinish(float seconds, String filePath);
    }
}
