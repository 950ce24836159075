/*
 * One member of a device, read-only: id, name, avatar, and whether this member is a manager.
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 设备的成员
 */
public class User {

    private String userId;
    private String name;
    private String avatar;
    private boolean manager;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isManager() {
        return manager;
    }
}
