/*
 * Stand-in for the Getui push SDK's entry point: registering the app's push service makes the
 * process's client id and starts the service; pushes (from the host or the cloud stand-in) reach
 * the running service; feedback on received messages is recorded in the log.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    private static PushManager instance;
    private String clientId;
    private GTIntentService service;
    private int sent;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void registerPushIntentService(Context ctx, Class<? extends GTIntentService> cls) {
        getClientId();
        ctx.startService(new Intent(ctx, cls));
    }

    /** The app's push service has started: pushes go to it. */
    synchronized void started(GTIntentService s) {
        service = s;
    }

    /**
     * A pass-through message with that payload arrives at the app's push service, on the main
     * looper, as the push channel delivers it; with no push service running it is lost.
     */
    public synchronized void transmit(String payload) {
        GTIntentService s = service;
        if (s == null) {
            return;
        }
        int n = ++sent;
        GTTransmitMessage msg = new GTTransmitMessage("task" + n, "msg" + n, "app", s.getPackageName(), getClientId(),
                payload.getBytes(StandardCharsets.UTF_8));
        new Handler(Looper.getMainLooper()).post(() -> s.onReceiveMessageData(s, msg));
    }

    synchronized String getClientId() {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        return clientId;
    }

    /** Records "taskId/messageId/actionId". */
    public boolean sendFeedbackMessage(Context ctx, String taskId, String messageId, int actionId) {
        Log.d("PushManager", "feedback " + taskId + "/" + messageId + "/" + actionId);
        return true;
    }
}
