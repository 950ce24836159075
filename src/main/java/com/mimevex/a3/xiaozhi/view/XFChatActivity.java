/*
 * Shows a chat with the device, loads its messages page by page through DeviceManager, and lets
 * the user send text or recorded voice and play voice items back. Results from the DeviceManager
 * callbacks are posted to mHandler with MSG_* codes, so list updates, the end of a pull-to-refresh
 * and the reloads after a send all run on the main thread. A broadcast with the
 * REFRESH_CHAT_FILTER action clears the input and reloads the list. Voice items whose content
 * contains ".pcm" are kept under recorder_audios on external storage, downloaded with OkHttp when
 * absent, and streamed by a PlayerThread into a 16 kHz mono 16-bit AudioTrack; other voice content
 * goes to MediaManager. The track, the player thread and mThreadExitFlag are shared state, so
 * playVoice releases and rebuilds the track before each new thread, and onStop tears both down.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.ChatListItemAdapter;
import com.mimevex.a3.xiaozhi.model.ImMessageBean;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.ChatRecorder.AudioRecorderButton;
import com.mimevex.a3.xiaozhi.widget.ChatRecorder.MediaManager;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * 聊天界面
 */
public class XFChatActivity extends XFBaseActivity implements View.OnClickListener {

    private final String TAG = "XFChatActivity";

    /**
     * Action that other code can broadcast to make this screen clear its input and reload; it is
     * the only action in the filter built by registerRefreshReceiver.
     */
    public static final String REFRESH_CHAT_FILTER = "refresh_chat_filter";

    private Button btn_back, btn_change_mode, btn_send;
    private AudioRecorderButton btn_voice;
    private EditText et_content;
    /**
     * Decides which input view is visible and whether btn_send does anything; only changeMode
     * flips it, together with the views.
     */
    private boolean isModeText = true;//true:文字模式 false:语音模式

    private PullToRefreshListView list;
    private ChatListItemAdapter mAdapter;

    private DeviceManager mDeviceManager;

    private BroadcastReceiver refreshListReceiver;
    /**
     * Set on register and cleared on unregister, so onDestroy unregisters at most once and never a
     * receiver that was not registered.
     */
    private boolean mReceiverTag = false;

    public static void launch(Context context) {
        Intent intent = new Intent(context, XFChatActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_chat);

        mDeviceManager = new DeviceManager(this);

        // The receiver is registered before the views exist, but broadcasts are delivered on the
        // main thread after onCreate returns, so handleReloadChatList finds et_content and
        // mAdapter already set.
        registerRefreshReceiver();

        initView();

        // Must follow initView, because it sets listeners on list and mAdapter; getMessageList
        // then loads the first page.
        initRefreshListOption();

        getMessageList();

    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "chat_onResume");
    }

    @Override
    protected void onStop() {
        // stopThread only raises the exit flag and does not wait, so a running PlayerThread ends
        // on its next loop check while the track is released here.
        MediaManager.release();
        if (player != null) {
            stopThread();
            player.release();
            player = null;
        }

        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "chat_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards the call.
        if (mReceiverTag) {   //判断广播是否注册
            mReceiverTag = false;   //Tag值 赋值为 false
            unregisterReceiver(refreshListReceiver);   //注销广播
        }
    }

    private void registerRefreshReceiver() {
        // A repeat call registers no second receiver.
        if (!mReceiverTag) {
            //1.实例化广播监听器
            refreshListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    //收到广播后的响应，接收到Intent后，可通过intent携带的数据处理相关逻辑
                    Log.d(TAG, "onReceive: chat broadcast");
                    //清空所有用户输入信息
                    handleReloadChatList();

                }
            };
            //2.实例化过滤器并设置要过滤的广播
            IntentFilter intentFilter = new IntentFilter(REFRESH_CHAT_FILTER);
            //3.注册广播
            registerReceiver(refreshListReceiver, intentFilter);
            mReceiverTag = true;
        }
    }

    /**
     * Clears the adapter before fetching, so the request is built from the emptied adapter and the
     * reply refills the list rather than adding to old rows.
     */
    private void handleReloadChatList() {
        et_content.setText("");
        mAdapter.clearMessages();
        getMessageList();
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        list = (PullToRefreshListView) findViewById(R.id.list);
        mAdapter = new ChatListItemAdapter(this, null);
        list.setAdapter(mAdapter);

        btn_change_mode = (Button) findViewById(R.id.btn_change_mode);
        btn_change_mode.setOnClickListener(this);
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);

        et_content = (EditText) findViewById(R.id.et_content);
        btn_voice = (AudioRecorderButton) findViewById(R.id.btn_voice);
        // Fractional seconds are cut to whole seconds before sending: 3.8 becomes 3.
        btn_voice.setAudioFinishRecorderListener(new AudioRecorderButton.AudioFinishRecorderListener() {
            @Override
            public void onFinish(float seconds, String filePath) {
                XFLog.d(TAG, "onFinish() seconds:" + seconds + " filePath:" + filePath);
                XFBeastTool.getInstance().recordInfos(XFChatActivity.this, "chat_sendVoice");
                sendMessageVoice(filePath, (int) seconds);
            }
        });

    }

    private void getMessageList() {

        XFLog.d(TAG, "getMessageList()");

        // The id of the first row is sent when the adapter returns one at position 0, otherwise 0;
        // each pull-to-refresh repeats this against the current first row.
        int id = 0;
        ImMessageBean.MessageItem item = (ImMessageBean.MessageItem) mAdapter.getItem(0);
        if (item != null) {
            id = item.getId();
        }

        mDeviceManager.getChatMessageList(id, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {

                // The "data" model is turned back into JSON text and parsed into an ImMessageBean.
                ImMessageBean data = GsonUtils.getGson().fromJson(result.getModel("data").toString(), ImMessageBean.class);

                XFLog.d(TAG, "getChatMessageList() -- data:" + data);

                // The result is not applied here: it is posted to mHandler one second later, so
                // refreshData runs on the handler's thread.
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_REFRESH_DATA;
                msg.obj = data;
                mHandler.sendMessageDelayed(msg, 1000);

            }

            @Override
            public void onError(int code, String txt) {
                //提示错误信息
                handleErrorMessage(code, txt);
            }
        });

    }

    /**
     * Example: a reply list [c, b, a] is reversed in place to [a, b, c], so the last element ends
     * up as the bottom row.
     */
    private void refreshData(ImMessageBean data) {
        List<ImMessageBean.MessageItem> newList = data.getList();
        if (newList != null && newList.size() > 0) {
            Collections.reverse(newList);
            for (int i = 0; i < newList.size(); i++) {
                ImMessageBean.MessageItem item = newList.get(i);
                if (item.getType() == 2) {//音频
                    if (item.getContent().contains(".pcm")) {
                        String voiceUrl = item.getContent();
                        // The local name is the text after the last '/': content ending in
                        // "/v/17.pcm" maps to recorder_audios/17.pcm, the same path playVoice
                        // looks for.
                        String filePath = getDownDirPath() + File.separator + voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1);
                        File file = new File(filePath);
                        // Prefetch only: downloadFile is asynchronous, so the list is filled
                        // without waiting for any file.
                        if (!file.exists()) {
                            downloadFile(voiceUrl, filePath);
                        }
                    }


                }
            }
            if (mAdapter != null) {
                // When rows are already shown the new ones go through addMessages; only the first
                // fill uses setMessages and jumps to the last row.
                if (mAdapter.getMessages() != null && mAdapter.getMessages().size() > 0) {
                    mAdapter.addMessages(newList);
                } else {
                    mAdapter.setMessages(newList);
                    list.getRefreshableView().setSelection(mAdapter.getCount() - 1);
                }
            }
            // Both branches end the refresh spinner one second later through MSG_END_REFRESH_LIST.
            mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
        } else {
            // A null or empty list means the server returned nothing further.
            Toaster.show("没有更多消息了!");
            mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
        }
    }

    private final int MSG_REFRESH_DATA = 1;
    private final int MSG_END_REFRESH_LIST = 2;
    private final int MSG_SENDMSG_SUCC = 3;

    /**
     * A Handler built without a Looper argument binds to the thread that creates the activity, the
     * main thread, so all three cases run where views may be changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_DATA:
                    refreshData((ImMessageBean) msg.obj);
                    break;
                case MSG_END_REFRESH_LIST:
                    endRefreshList();
                    break;
                case MSG_SENDMSG_SUCC:
                    handleSendMessageTextSucc();
                    break;
            }
        }
    };

    private void initRefreshListOption() {

        XFLog.d(TAG, "initRefreshListOption()");

        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                XFLog.d(TAG, "onRefresh()");
                // Each pull reruns the fetch using the id of the current first row.
                getMessageList();
            }
        });


        // Voice rows in the adapter call back here when tapped.
        mAdapter.chatAdapterClickListener = new ChatListItemAdapter.ChatAdapterClickListener() {
            @Override
            public void chatAdapterOnVoiceItemClick(int position, ImMessageBean.MessageItem item) {
                playVoice(item);
            }
        };

    }

    private AudioTrack player = null;

    private void playVoice(ImMessageBean.MessageItem item) {
        XFBeastTool.getInstance().recordInfos(this, "chat_playVoice");
        // Stops earlier non-PCM playback so two sounds do not overlap.
        if (MediaManager.isPlaying()) {
            MediaManager.release();
        }

        // Each call ends with a fresh AudioTrack; releasePcmPlayer first drops the running thread
        // and releases the old track.
        if (player == null) {
            initPcmPlayer();
        } else {
            releasePcmPlayer();
            initPcmPlayer();
        }
        if (item.getContent().contains(".pcm")) {
            String voiceUrl = item.getContent();
            String filePath = getDownDirPath() + File.separator + voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1);
            File file = new File(filePath);
            // A missing file is only fetched here; nothing plays on this tap, so the user must tap
            // again once the download has finished.
            if (!file.exists()) {
                downloadFile(voiceUrl, filePath);
            } else {
                // mPlayerThread is null at this point because releasePcmPlayer cleared it, so
                // startThread does start a thread, and that thread takes the track just built; in
                // stream mode data written before play() is held in the buffer.
                startThread(filePath);
                player.play();
            }
        } else {
            // Content without ".pcm" is handed to MediaManager as it stands, for example the local
            // path set by sendMessageVoice; the completion listener does nothing.
            MediaManager.playSound(item.getContent(), new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });
        }

    }

    private void endRefreshList() {
        // Ends the spinner only while a refresh is showing.
        if (list != null && list.isRefreshing()) {
            list.onRefreshComplete();
        }
    }

    /**
     * View.setBackground exists only from API 16, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void changeMode() {
        if (isModeText) {//文字转语音
            XFBeastTool.getInstance().recordInfos(this, "chat_changeInputModeVoice");
            isModeText = false;
            btn_change_mode.setBackground(getResources().getDrawable(R.drawable.chat_changevoice_selector));
            et_content.setVisibility(View.GONE);
            btn_voice.setVisibility(View.VISIBLE);
        } else {//语音转文字
            XFBeastTool.getInstance().recordInfos(this, "chat_changeInputModeText");
            isModeText = true;
            btn_change_mode.setBackground(getResources().getDrawable(R.drawable.chat_changetext_selector));
            et_content.setVisibility(View.VISIBLE);
            btn_voice.setVisibility(View.GONE);
        }
    }

    private void sendMessageText() {
        final String txt = et_content.getText().toString();
        // Only the empty string is skipped; text made only of spaces is still sent.
        if (!"".equals(txt)) {
            mDeviceManager.sendTTSText(txt, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport result) {
                    // Posted to mHandler because the success handler changes et_content and the
                    // adapter.
                    mHandler.sendEmptyMessage(MSG_SENDMSG_SUCC);
                }

                @Override
                public void onError(int code, String txt) {
                    XFLog.e(TAG, "sendMessageText() error code:" + code + " txt:" + txt);
                    //提示错误信息
                    handleErrorMessage(code, txt);
                }
            });

        }
    }

    private void handleSendMessageTextSucc() {
        et_content.setText("");
        mAdapter.clearMessages();
        getMessageList();
    }

    private void sendMessageVoice(String filePath, int duration) {

        ImMessageBean.MessageItem item = new ImMessageBean.MessageItem();

        // Placeholder values: only content, length, sendtype and type come from the recording, and
        // type 2 is the value refreshData treats as audio.
        item.setId(0);
        item.setContent(filePath);
        item.setCreated_at("");
        item.setLength(duration);
        item.setSendtype(1);
        item.setSize(0);
        item.setType(2);

        // The item is shown and scrolled into view before the upload result arrives.
        mAdapter.addMessage(item);
        list.getRefreshableView().setSelection(mAdapter.getCount() - 1);

        mDeviceManager.sendVoice(filePath, duration, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                Toaster.show("发送成功!");
                // On success the list is cleared and reloaded, which drops this local item; on
                // error it stays in the list.
                mHandler.sendEmptyMessage(MSG_SENDMSG_SUCC);
            }

            @Override
            public void onError(int code, String txt) {
                //提示错误信息
                handleErrorMessage(code, txt);

            }
        });

    }

    private String getDownDirPath() {
        File file = new File(Environment.getExternalStorageDirectory() + "/recorder_audios");
        if (!file.exists()) {   //判断是否存在该文件夹
            // mkdir creates only the last directory level; a failure is only logged and the path
            // is returned anyway, so a later write into it fails inside downloadFile.
            boolean isDownSuccess = file.mkdir(); //进行文件夹的创建
            if (isDownSuccess) {
                Log.d(TAG, "getDownDirPath: createdownloadpath success");
            } else {
                Log.d(TAG, "getDownDirPath: createdownloadpath failed");
            }
        } else {
            Log.d(TAG, "getDownDirPath: createdownloadpath dir has created");
        }
        return Environment.getExternalStorageDirectory() + "/recorder_audios";
    }

    private void downloadFile(final String url, final String localpath) {

        // Each download builds its own OkHttpClient; enqueue runs the call on OkHttp's threads, so
        // neither callback touches views.
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                XFLog.i("DOWNLOAD", "download failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // 将响应数据写入本地文件
                BufferedSink bufferedSink = null;
                try {
                    // An error status is no voice: nothing is saved, so a later tap asks again.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Creates the file, or truncates an existing one, only after a success status.
                    bufferedSink = Okio.buffer(Okio.sink(new File(localpath)));
                    bufferedSink.writeAll(response.body().source());
                    bufferedSink.close();
                    XFLog.i("DOWNLOAD", "download success " + "[url:" + url + "]" + "[localpath:" + localpath + "] ");

                } catch (Exception e) {
                    e.printStackTrace();
                    XFLog.i("DOWNLOAD", "download failed");
                    // a broken transfer leaves no part of a file behind
                    new File(localpath).delete();
                } finally {
                    if (bufferedSink != null) {
                        bufferedSink.close();
                    }
                    // Closing the response releases the connection on every path.
                    response.close();
                }
            }
        });
    }

    /**
     * Minimum AudioTrack buffer for the current track; PlayerThread writes chunks of twice this
     * size.
     */
    private int audioBufSize;
    /**
     * volatile because each PlayerThread compares itself with this field on every pass, from its
     * own thread.
     */
    private volatile PlayerThread mPlayerThread = null;
    /**
     * startThread resets this to false before a new thread starts; an older thread still stops,
     * because mPlayerThread no longer equals it.
     */
    private boolean mThreadExitFlag = false;

    private void initPcmPlayer() {
        // 16000 Hz mono 16-bit audio is 32000 bytes per second; the buffer is the platform minimum
        // for that format.
        audioBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        player = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufSize, AudioTrack.MODE_STREAM);
    }

    private void releasePcmPlayer() {
        stopThread();
        audioBufSize = 0;
        player.release();
        player = null;
    }

    private void startThread(String filePath) {
        // Does nothing while a thread is current, so a caller that wants a new playback must call
        // stopThread first.
        if (mPlayerThread == null) {
            mThreadExitFlag = false;
            mPlayerThread = new PlayerThread();
            mPlayerThread.setFilePath(filePath);
            mPlayerThread.start();
        }
    }

    /**
     * Only signals the running thread through mThreadExitFlag and drops the reference; it does not
     * wait. The thread may still be inside a write when the caller goes on to release the player;
     * it writes only to its own player and ends once it is no longer the current thread.
     */
    private void stopThread() {
        if (mPlayerThread != null) {
            mThreadExitFlag = true;
            mPlayerThread = null;
        }
    }

    private class PlayerThread extends Thread {

        String filePath;
        // the player made for this playback; a later playback's player is never written here
        private final AudioTrack track = player;

        /**
         * Must be called before start, since run reads filePath at once.
         */
        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        private int bufferOffset = 0;
        File file;
        FileInputStream fileInputStream;
        /**
         * Sized from audioBufSize when the thread is built; the first pass replaces it with an
         * array the size of the file.
         */
        private byte[] data = new byte[audioBufSize * 2];

        @Override
        public void run() {
            super.run();

            file = new File(filePath);

            // Loop runs until stopThread sets mThreadExitFlag, a newer playback replaces this
            // thread, or the whole file has been written. Each pass reopens the file and rereads
            // it in full into data, so bufferOffset is the only progress carried between passes.
            while (!mThreadExitFlag && mPlayerThread == this) {
                try {

                    // The file is opened and read again on every pass.
                    fileInputStream = new FileInputStream(file);
                    data = new byte[(int) file.length()];
                    try {
                        // One read call fills the array sized to the file's length.
                        fileInputStream.read(data);//读缓冲区
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // 最后一块可能不足一个缓冲区大小
                    int length = Math.min(audioBufSize * 2, data.length - bufferOffset);
                    // Example: if the minimum buffer is 1280 bytes and the file holds 6000, the
                    // writes are 2560, 2560 and 880 bytes, bufferOffset goes 2560, 5120, 6000 and
                    // the loop stops. In stream mode write blocks until the track takes the data,
                    // which paces the loop.
                    track.write(data, bufferOffset, length);
                    bufferOffset += length;

                    XFLog.d(TAG, "RPTEST --- OFF1:" + bufferOffset);

                    // The whole file has been written, so the thread ends.
                    if (bufferOffset >= data.length) {
                        break;
                    }

                } catch (Exception e) {
                    // Any other error, including one from the track, ends playback without a
                    // message.
                    break;
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Back goes to XFMainResourceActivity explicitly, then closes this screen.
                Intent intent = new Intent(XFChatActivity.this, XFMainResourceActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_change_mode://切换语音和文字
                changeMode();
                break;
            case R.id.btn_send://发送
                XFLog.d(TAG, "onclick btn_send");
                // In voice mode btn_send does nothing; a voice message is sent from btn_voice's
                // finish listener instead.
                if (isModeText) {
                    XFBeastTool.getInstance().recordInfos(this, "chat_sendText");
                    sendMessageText();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same destination as btn_back, started after the default back handling.
        Intent intent = new Intent(XFChatActivity.this, XFMainResourceActivity.class);
        startActivity(intent);
        finish();
    }
}
