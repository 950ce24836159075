/*
 * Stand-in for the Getui push SDK's pass-through message, built by PushManager and handed to
 * GTIntentService.onReceiveMessageData.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage extends GTPushMessage {
    private final byte[] payload;

    public GTTransmitMessage(String taskId, String messageId, String appid, String pkgName, String clientId, byte[] payload) {
        super(taskId, messageId, appid, pkgName, clientId);
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
