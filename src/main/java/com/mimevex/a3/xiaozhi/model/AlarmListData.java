/*
 * Wraps the alarm list. The list is created empty, so a fresh object returns an empty list, not
 * null.
 */
package com.mimevex.a3.xiaozhi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟/定时关机列表
 */
public class AlarmListData {

    private List<AlarmInfoData> alarms = new ArrayList<>();

    public List<AlarmInfoData> getAlarms() {
        return alarms;
    }

    @Override
    public String toString() {
        return "AlarmListData{alarms=" + alarms + "}";
    }
}
