/*
 * A list of chat messages, created empty so a fresh object returns an empty list, not null. Unlike
 * most models here, MessageItem has a setter for every field.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息列表
 */
public class ImMessageBean {

    private List<MessageItem> list = new ArrayList<>();

    public List<MessageItem> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "ImMessageBean{list=" + list + "}";
    }

    /**
     * Every field can be set, so a message can be built in the app as well as read from a
     * response.
     */
    public static class MessageItem {

        private int id;
        private int type;           // 1 文字，2 语音
        private String content;     // 文字、语音地址或本地文件路径
        private String created_at;
        /**
         * Worked example: a voice message with length 12 and size 24000 lasts 12 seconds in 24000
         * bytes; fields left unset stay 0.
         */
        private int length;         // 秒
        /**
         * Any sendtype other than 1 means the message was not sent from this side.
         */
        private int sendtype;       // 1 本端发送
        private int size;           // 字节

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getCreated_at() {
            return created_at;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public int getSendtype() {
            return sendtype;
        }

        public void setSendtype(int sendtype) {
            this.sendtype = sendtype;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        @Override
        public String toString() {
            // Prints content in full, so a long text or file path appears whole in logs.
            return "MessageItem{id=" + id + ", type=" + type + ", content='" + content + "', created_at='"
                    + created_at + "', length=" + length + ", sendtype=" + sendtype + ", size=" + size + "}";
        }
    }
}
