/*
 * Holds one alarm or timed shutdown as loaded. Only status has a setter, so the on/off flag can be
 * flipped on the object while every other field keeps its loaded value.
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 闹钟/定时关机信息
 */
public class AlarmInfoData {

    private String alarmId;
    private String name;
    private String repeat;   // "-1" 不重复，或 "1,2,...,7"
    /**
     * Worked example: 7:30 is 7*3600 + 30*60 = 27000.
     */
    private int timer;       // 距零点的秒数
    private int type;        // 1 自定义；2-5 起床/吃饭/喝水/休息
    private String extra;
    private int status;      // 1 开启

    public String getAlarmId() {
        return alarmId;
    }

    public String getName() {
        return name;
    }

    public String getRepeat() {
        return repeat;
    }

    public int getTimer() {
        return timer;
    }

    public int getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "AlarmInfoData{alarmId='" + alarmId + "', name='" + name + "', repeat='" + repeat
                + "', timer=" + timer + ", type=" + type + ", extra='" + extra + "', status=" + status + "}";
    }
}
