/*
 * Stand-in for the Getui push SDK's entry point: registering the app's push service makes the
 * process's client id and starts the service; feedback on received messages is recorded in the log.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;
    private String clientId;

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
