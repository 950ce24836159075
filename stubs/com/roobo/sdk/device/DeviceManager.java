/*
 * Stand-in for the vendor cloud SDK's (com.roobo) speaker API: every call acts on the current speaker
 * (SharedPreferencesUtil.getMasterId()) through the in-memory Cloud; the reply is posted to the main looper.
 */
package com.roobo.sdk.device;

import android.content.Context;

import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.cloud.Cloud;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceManager {
    public static class ShutdownMessage {
        public int timer;
        public String name;
        public String repeat;
        public int status;
        public String extra;
        public String timezone;
    }

    public static class AlarmMessage {
        public String alarmName;
        public int alarmTimer;
        public String alarmRepeat;
        public int alarmStatus;
        public String alarmExtra;
        public int alarmType;
        public String alarmTimezone;
        public String alarmID;
    }

    public DeviceManager(Context context) {
    }

    public void getDeviceList(boolean all, ResultListener l) {
        Cloud.call(l, c -> c.getDeviceList());
    }

    public void getDeviceDetail(ResultListener l) {
        Cloud.call(l, c -> c.getDeviceDetail());
    }

    public void getDeviceBindInfo(ResultListener l) {
        Cloud.call(l, c -> c.getDeviceBindInfo());
    }

    public void updateDeviceName(String name, ResultListener l) {
        Cloud.call(l, c -> c.updateDeviceName(name));
    }

    public void deleteDevice(ResultListener l) {
        Cloud.call(l, c -> c.deleteDevice());
    }

    public void checkDeviceVersion(ResultListener l) {
        Cloud.call(l, c -> c.checkDeviceVersion());
    }

    public void getDeviceHardwareInfo(ResultListener l) {
        Cloud.call(l, c -> c.getDeviceHardwareInfo());
    }

    public void changeDeviceVolume(int volume, ResultListener l) {
        Cloud.call(l, c -> c.changeDeviceVolume(volume));
    }

    public void sendCustomCommand(HashMap<String, Object> command, ResultListener l) {
        Cloud.call(l, c -> c.sendCustomCommand(command));
    }

    public void shutdownDevice(ResultListener l) {
        Cloud.call(l, c -> c.shutdownDevice());
    }

    public void restartDevice(ResultListener l) {
        Cloud.call(l, c -> c.restartDevice());
    }

    public void autoShutdownDevice(ShutdownMessage message, ResultListener l) {
        Cloud.call(l, c -> c.autoShutdownDevice(Cloud.tree(message)));
    }

    public void getShutdownList(ResultListener l) {
        Cloud.call(l, c -> c.getShutdownList());
    }

    public void getAlarmList(ResultListener l) {
        Cloud.call(l, c -> c.getAlarmList());
    }

    public void addAlarm(AlarmMessage message, ResultListener l) {
        Cloud.call(l, c -> c.addAlarm(Cloud.tree(message)));
    }

    public void editAlarm(AlarmMessage message, ResultListener l) {
        Cloud.call(l, c -> c.editAlarm(Cloud.tree(message)));
    }

    public void deleteAlarm(ArrayList<String> alarmIds, ResultListener l) {
        Cloud.call(l, c -> c.deleteAlarm(alarmIds));
    }

    public void getChatMessageList(int fromId, ResultListener l) {
        Cloud.call(l, c -> c.getChatMessageList(fromId));
    }

    public void sendTTSText(String text, ResultListener l) {
        Cloud.call(l, c -> c.sendTTSText(text));
    }

    public void sendVoice(String filePath, int seconds, ResultListener l) {
        Cloud.call(l, c -> c.sendVoice(filePath, seconds));
    }
}
