/*
 * A push message as parsed: a type code, an Aps block with content text, and a device id.
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 个推透传消息
 */
public class RooboGeTuiPushBean {

    private int mt;        // 6000 聊天，82 成员，88 播放，71 被移除，66 被添加
    private Aps aps;
    private String mcid;   // 设备id

    public int getMt() {
        return mt;
    }

    public Aps getAps() {
        return aps;
    }

    public String getMcid() {
        return mcid;
    }

    @Override
    public String toString() {
        // Prints only aps.content, or null when aps is absent, so a message without aps can still
        // be logged.
        return "RooboGeTuiPushBean{mt=" + mt + ", aps=" + (aps == null ? null : aps.content) + ", mcid='" + mcid + "'}";
    }

    public static class Aps {

        private String content;

        public String getContent() {
            return content;
        }
    }
}
