/*
 * Wraps the account's device list. masters is null until set, so check it before use.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.ArrayList;

/**
 * 账号下的设备（主控）列表
 */
public class MainctrlListData {

    private ArrayList<DeviceDetail> masters;

    public ArrayList<DeviceDetail> getMasters() {
        return masters;
    }

    @Override
    public String toString() {
        return "MainctrlListData{masters=" + masters + "}";
    }
}
