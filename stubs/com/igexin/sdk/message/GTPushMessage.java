/*
 * Stand-in for the Getui push SDK: what its pass-through and notification messages both carry.
 */
package com.igexin.sdk.message;

public class GTPushMessage {
    private final String taskId;
    private final String messageId;
    private final String appid;
    private final String pkgName;
    private final String clientId;

    public GTPushMessage(String taskId, String messageId, String appid, String pkgName, String clientId) {
        this.taskId = taskId;
        this.messageId = messageId;
        this.appid = appid;
        this.pkgName = pkgName;
        this.clientId = clientId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAppid() {
        return appid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getClientId() {
        return clientId;
    }
}
