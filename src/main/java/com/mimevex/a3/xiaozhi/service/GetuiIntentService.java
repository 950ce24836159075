/*
 * Receives Getui push callbacks, turns pass-through payloads from JSON into a RooboGeTuiPushBean
 * and acts on its mt code. Chat messages (6000) either broadcast a chat refresh when the chat
 * screen is on top or post a system notification, while codes 82 and 88 broadcast member and
 * player refresh actions. Codes 71 and 66 show the push text as a toast and, 1500 ms later through
 * the handler, refetch the device list and restart the app on the main resource screen or the
 * add-device screen. getTopActivity writes activityArray and topActivity, which the dispatch reads
 * right after calling it.
 */
package com.mimevex.a3.xiaozhi.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.account.AccountManager;
import com.roobo.sdk.device.DeviceManager;
import com.roobo.sdk.resource.ResourceManager;
import com.mimevex.a3.xiaozhi.DBaseApplication;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.model.DeviceDetail;
import com.mimevex.a3.xiaozhi.model.MainctrlListData;
import com.mimevex.a3.xiaozhi.model.RooboGeTuiPushBean;
import com.mimevex.a3.xiaozhi.util.XFActivityUtil;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.view.XFAddDeviceActivity;
import com.mimevex.a3.xiaozhi.view.XFChatActivity;
import com.mimevex.a3.xiaozhi.view.XFMainResourceActivity;
import com.mimevex.xfbg.charlestool.XFCharlesTool;

import java.util.List;

public class GetuiIntentService extends GTIntentService {

    private AccountManager accountManager;
    private static int cnt = 0;
    public static final String REFRESH_CHAT_FILTER = "refresh_chat_filter";
    public static final String REFRESH_MEMBER_FILTER = "refresh_menber_filter";
    public static final String REFRESH_PLAYER_FILTER = "refresh_player_filter";
    /**
     * Written by getTopActivity: the short class name of the task's top activity split on dots, or
     * a single empty string when no task is returned.
     */
    private String[] activityArray;
    /**
     * Last element of activityArray, compared by plain class name such as "XFChatActivity"; stays
     * null until getTopActivity first runs.
     */
    private String topActivity;
    private ResourceManager resourceManager;

    private static final String CHANNEL_ID = "GT_NTFY_ID";
    private static final String CHANNEL_NAME = "GT_PUSH";
    /**
     * Used only on Android O and later; the pre-O branch of showNotification posts under id 1.
     */
    private static final int NOTIFICATION_ID =2;

    /**
     * Message codes for mHander; each message carries the push bean in msg.obj for the matching
     * handler method.
     */
    private static final int MSG_HANDLE_REMOVE_BY_MANAGER=1;
    private static final int MSG_HANDLE_ADD_BY_MANAGER=2;

    /**
     * Runs the manager add and remove handling on this handler's looper once the delay set in
     * switchPushMsgMt has passed.
     */
    private Handler mHander=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_HANDLE_REMOVE_BY_MANAGER:
                    handleRemovedByManager((RooboGeTuiPushBean) msg.obj);
                    break;
                case MSG_HANDLE_ADD_BY_MANAGER:
                    handleAddedByManager((RooboGeTuiPushBean) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    public GetuiIntentService()
    {
        accountManager = new AccountManager(this);
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        Log.d("GTIntentService", "onReceiveMessageData: " + msg.getMessageId());
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload(); // 获取透传数据
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // The feedback is sent before the payload is read, so it goes out for every message,
        // including those with a null payload.
        boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        Log.d("GTIntentService", "call sendFeedbackMessage = " + (result ? "success" : "failed"));

        Log.d("GTIntentService", "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
                + "\ncid = " + cid);


        // A null payload is only logged; no bean is built and no mt action runs.
        if (payload == null) {
            Log.e("GTIntentService", "receiver payload = null");
        } else {
            // The bytes are decoded with the platform default charset.
            String data = new String(payload);
            //对透传数据进行转化
            Log.d("GTIntentService", "receiver payload = " + data);

            RooboGeTuiPushBean pushBean=GsonUtils.getGson().fromJson(data,RooboGeTuiPushBean.class);

            // The mt field of the parsed bean picks the action; codes with no case are ignored.
            switchPushMsgMt(pushBean,pushBean.getMt(),context);

            Log.d("GTIntentService", "onReceiveMessageData: pushbean to string "+pushBean.toString());


        }

        Log.d("GTIntentService","----------------------------------------------------------------------------------------------");
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("GTIntentService", "onReceiveClientId -> " + "clientid = " + clientid);
        // The client id is stored on the application each time the SDK reports it.
        DBaseApplication.setClientId(clientid);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d("GTIntentService", "onReceiveOnlineState: "+online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d("GTIntentService", "onReceiveCommandResult -> " + cmdMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

        // Only logs the notification fields; nothing is stored or shown here.
        Log.d("GTIntentService", "onNotificationMessageArrived: wxycontent"+msg.getContent());

        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        Log.d("GTIntentService", "onNotificationMessageArrived wxy-> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
                + "\ncid = " + cid + "\ntitle = " + msg.getTitle() + "\ncontent = " + msg.getContent());

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {

        // Like onNotificationMessageArrived, this only logs the clicked message's fields.
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        Log.d("GTIntentService", "onNotificationMessageClicked wxy-> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
                + "\ncid = " + cid + "\ntitle = " + msg.getTitle() + "\ncontent = " + msg.getContent());
    }

    /**
     * On Android O and later, this creates the channel and posts under NOTIFICATION_ID. Below O,
     * the compat builder posts under id 1 instead.
     */
    private void showNotification(String content) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From O on a channel is required, so it is created before each post with high importance;
        // creating an existing channel again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
                builder.setContentTitle("\u5498\u5498\u5654\u5fae\u804a")//设置通知栏标题
                        .setContentText(content)//设置通知栏显示内容
                        .setContentIntent(getDefalutIntent(Notification.FLAG_AUTO_CANCEL))//设置通知栏点击意图
                        .setTicker("\u5498\u5498\u5654\u5fae\u804a")//通知首次出现在通知栏，带上升动画效果的
                        .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示
                        .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                        .setChannelId(CHANNEL_ID)  //设置渠道id8.0必备
                        .setAutoCancel(true)//点击后收起,配置 PendingIntent
                        .setSmallIcon(R.drawable.push_small);//设置通知小ICON

                manager.notify(NOTIFICATION_ID, builder.build());
                Log.d("GTIntentService", "showNotification: 弹框成功");
            }
            // Returns here even when the manager is null, so the pre-O path never runs on O and
            // later.
            return;
        }
        // The pre-O notification adds a default priority and vibration, which the O path takes
        // from the channel instead.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("\u5498\u5498\u5654\u5fae\u804a")//设置通知栏标题
                .setContentText(content)//设置通知栏显示内容
                .setContentIntent(getDefalutIntent(Notification.FLAG_AUTO_CANCEL))//设置通知栏点击意图
                .setTicker("\u5498\u5498\u5654\u5fae\u804a")//通知首次出现在通知栏，带上升动画效果的
                .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示
                .setPriority(Notification.PRIORITY_DEFAULT)//api>15,并且会弹出 设置优先级
                .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                .setDefaults(Notification.DEFAULT_VIBRATE)//许设置多个效果,只有一个默认效果请设置默认effect
                .setAutoCancel(true)//点击后收起,配置 PendingIntent
                .setSmallIcon(R.drawable.push_small);//设置通知小ICON
        manager.notify(1, mBuilder.build());
        Log.d("GTIntentService", "showNotification: 弹框成功");


    }

    public PendingIntent getDefalutIntent(int flags) {
        // Request code 0 with FLAG_UPDATE_CURRENT means every call updates and reuses the same
        // pending intent, which always opens XFChatActivity.
        return PendingIntent.getActivity(this, 0, new Intent(this, XFChatActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }




    /**
     * Dispatches one push by its mt code; called from onReceiveMessageData with the same bean
     * whose getMt gave the code.
     */
    public void switchPushMsgMt(RooboGeTuiPushBean pushMsg, int mt, Context context)
    {
        Log.d("GTIntentService", "switchPushMsgMt: mt code "+mt);

        switch (mt)
        {
            case 6000:
            {
                getTopActivity();
                // Logs the top activity's simple name, which is an empty string when no running
                // task was returned.
                Log.d("GTIntentService", "onReceiveMessageData: a.length-1 "+activityArray[activityArray.length-1]);

                //判断当前的页面是否位于顶部.在则直接更新页面，不在的话显示通知
                if (topActivity.equals("XFChatActivity")) {
                    Intent intent = new Intent();
                    intent.setAction(REFRESH_CHAT_FILTER);
                    sendBroadcast(intent);

                } else {
                    Log.d("GTIntentService", "switchPushMsgMt: show notification");
                    showNotification(pushMsg.getAps().getContent());
                    Log.d("GTIntentService", "switchPushMsgMt: show notification222");
                }
            }
            break;

            // Member refresh is broadcast whatever screen is on top.
            case 82:
                Intent memberIntent=new Intent();
                memberIntent.setAction(REFRESH_MEMBER_FILTER);
                sendBroadcast(memberIntent);
                break;

            // The player refresh broadcast is sent in every case; topActivity is read only for the
            // log and the check below.
            case 88:
                getTopActivity();
                Log.d("GTIntentService", "top ac "+topActivity);

                Intent playerIntent = new Intent();
                playerIntent.setAction(REFRESH_PLAYER_FILTER);
                sendBroadcast(playerIntent);

                if(topActivity.equals("XFPlayerActivity"))
                {

                }
                else{

                }


                break;

            // Removal by the manager: the toast and the delayed handling both read the push bean
            // captured here.
            case 71:
                XFLog.d("GTIntentService","switchPushMsgMt: 被管理员移除" );

                // The toast is posted to the main thread, with or without a screen of the app open.
                mHander.post(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.show(pushMsg.getAps().getContent());
                    }
                });

                // obtainMessage reuses a pooled Message bound to mHander; what and obj select
                // handleRemovedByManager and pass the bean.
                Message removedMsg=mHander.obtainMessage();
                removedMsg.what=MSG_HANDLE_REMOVE_BY_MANAGER;
                removedMsg.obj=pushMsg;

                // The device-list handling runs 1500 ms after the toast is posted, so the toast
                // appears before the activities are finished and relaunched.
                mHander.sendMessageDelayed(removedMsg,1500);
                break;


            // Addition by the manager follows the same toast-then-delay steps as code 71, but ends
            // in handleAddedByManager.
            case 66:
                XFLog.d("GTIntentService","switchPushMsgMt: 被管理员添加到某个设备" );

                mHander.post(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.show(pushMsg.getAps().getContent());
                    }
                });

                Message addMessage=mHander.obtainMessage();
                addMessage.what=MSG_HANDLE_ADD_BY_MANAGER;
                addMessage.obj=pushMsg;

                // Same 1500 ms delay as the removal case; a second push inside that window queues
                // a second handling.
                mHander.sendMessageDelayed(addMessage,1500);
                break;


                default:
                    break;

        }

    }

    /**
     * Fills activityArray and topActivity from the first running task. For a short name
     * ".view.XFChatActivity" the split gives ["", "view", "XFChatActivity"] and topActivity
     * becomes "XFChatActivity".
     */
    private void getTopActivity() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task; with none (no screen of the app open) nothing is on top.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        // With an empty list both fields are reset, so later equals checks compare against ""
        // instead of a stale name.
        if (runningTaskInfos.isEmpty()) {
            activityArray = new String[]{""};
            topActivity = "";
            return;
        }
        ComponentName cn = runningTaskInfos.get(0).topActivity;

        String shortClassName = cn.getShortClassName().toString();
        // The dot is escaped because split takes a regular expression; a name with no dot yields a
        // one-element array holding the whole name.
        activityArray = shortClassName.split("\\.");
        topActivity = activityArray[activityArray.length - 1];
    }

    /** Opens the add-device screen from the given screen or, with no screen of the app open, in a task of its own. */
    private void launchAddDevice(Activity topActivity) {
        if (topActivity != null) {
            XFAddDeviceActivity.launch(topActivity);
        } else {
            startActivity(new Intent(getApplicationContext(), XFAddDeviceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Refetches the account's devices after removal by a manager. With at least one master device
     * the first one becomes the stored master id and the app restarts on its main resource screen;
     * with none the stored id is cleared and the add-device screen opens.
     */
    private void handleRemovedByManager(final RooboGeTuiPushBean pushBean){
        DeviceManager deviceManager=new DeviceManager(this);
        deviceManager.getDeviceList(true, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // The "data" model is turned back into JSON text and parsed into MainctrlListData
                // to get the masters list.
                MainctrlListData data = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), MainctrlListData.class);
                XFLog.d("GTIntentService","getDeviceList:" + data.getMasters().toString());
                if (data.getMasters().size() > 0) {
                    DeviceDetail detail = data.getMasters().get(0);
                    SharedPreferencesUtil.setMasterId(detail.getId());
                    // The device is marked online through XFCharlesTool before the current screens
                    // are finished and the new one is launched.
                    XFCharlesTool.getInstance().requestSaveDeviceOnline(getApplicationContext(), detail.getId());
                    // Every tracked activity is finished first, so the launched main resource
                    // screen is the only one left in the stack.
                    XFActivityUtil.finishAllActivity();
                    XFMainResourceActivity.launch(getApplicationContext(), detail.getId());
                } else {
                    // An empty string marks that no master device is chosen.
                    SharedPreferencesUtil.setMasterId("");
                    // The top activity, if any, is captured before finishAllActivity and then used
                    // as the launch context.
                    Activity topActivity = XFActivityUtil.getTopActivity();
                    XFActivityUtil.finishAllActivity();
                    launchAddDevice(topActivity);
                }
            }

            // On failure only the code and message are logged; the stored master id and the open
            // screens stay as they were.
            @Override
            public void onError(int i, String s) {
                Log.d("GTIntentService", "code = " + i + "；message = " + s);

            }
        });

    }

    /**
     * Like handleRemovedByManager, but the master id comes from the push when present. For a push
     * with mcid "abc" the stored id and launched device are "abc"; with an empty or null mcid the
     * first master's id is used instead.
     */
    private void handleAddedByManager(final RooboGeTuiPushBean pushBean){

        DeviceManager deviceManager=new DeviceManager(this);
        deviceManager.getDeviceList(true, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                MainctrlListData data = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), MainctrlListData.class);
                XFLog.d("GTIntentService","getDeviceList:" + data.getMasters().toString());
                if (data.getMasters().size() > 0) {
                    DeviceDetail detail = data.getMasters().get(0);
                    String mcid=pushBean.getMcid();
                    if(TextUtils.isEmpty(mcid)) {
                        mcid=detail.getId();
                    }
                    SharedPreferencesUtil.setMasterId(mcid);
                    XFCharlesTool.getInstance().requestSaveDeviceOnline(getApplicationContext(), mcid);
                    XFActivityUtil.finishAllActivity();
                    XFMainResourceActivity.launch(getApplicationContext(), mcid);
                } else {

                    Activity topActivity = XFActivityUtil.getTopActivity();
                    XFActivityUtil.finishAllActivity();
                    launchAddDevice(topActivity);
                }


            }

            // Errors are only logged, as in handleRemovedByManager.
            @Override
            public void onError(int i, String s) {
                Log.d("GTIntentService", "code = " + i + "；message = " + s);

            }
        });

    }

}
