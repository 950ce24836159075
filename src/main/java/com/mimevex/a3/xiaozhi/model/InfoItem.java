/*
 * One entry of a hardware info list, holding only a string value.
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 设备硬件信息的一项
 */
public class InfoItem {

    private String val;

    public String getVal() {
        return val;
    }
}
