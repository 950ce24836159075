/*
 * Stand-in for the Getui push SDK's notification message (arrived / clicked callbacks).
 */
package com.igexin.sdk.message;

public class GTNotificationMessage extends GTPushMessage {
    private final String title;
    private final String content;

    public GTNotificationMessage(String taskId, String messageId, String appid, String pkgName, String clientId,
                                 String title, String content) {
        super(taskId, messageId, appid, pkgName, clientId);
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
