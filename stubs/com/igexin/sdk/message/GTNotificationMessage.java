/*
 * Stand-in for the Getui push SDK's notification message (arrived / clicked callbacks).
 */
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private final String taskId;
    private final String messageId;
    private final String appid;
    private final String pkgName;
    private final String clientId;
    private final String title;
    private final String content;

    public GTNotificationMessage(String taskId, String messageId, String appid, String pkgName, String clientId,
                                 String title, String content) {
        this.taskId = taskId;
        this.messageId = messageId;
        this.appid = appid;
        this.pkgName = pkgName;
        this.clientId = clientId;
        this.title = title;
        this.content = content;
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

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
