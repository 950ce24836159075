/*
 * Details of one device: identity, online state, volume, battery, Wi-Fi name, type and its users.
 * Only volume has a setter, so a new volume can be stored on the object locally while the other
 * fields stay as loaded.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.ArrayList;

/**
 * 设备（主控）详情
 */
public class DeviceDetail {

    private String id;
    private String name;
    private boolean online;
    private int volume;
    private int battery;
    private String wifissid;
    private String deviceType;
    /**
     * Null unless set; an ArrayList, the same list type MainctrlListData uses for masters.
     */
    private ArrayList<User> users;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getBattery() {
        return battery;
    }

    public String getWifissid() {
        return wifissid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        return "DeviceDetail{id='" + id + "', name='" + name + "', online=" + online + ", volume=" + volume
                + ", battery=" + battery + ", wifissid='" + wifissid + "', deviceType='" + deviceType
                + "', users=" + users + "}";
    }
}
