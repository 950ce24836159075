/*
 * Stand-in for the BluFi provisioning session over BLE, with the speaker's side of it: the
 * speaker decodes the Wi-Fi SSID and the "v1#<pwd>#<userId>#" password field, then joins the
 * cloud for that user. Like an ESP32's station config, it holds a password of at most 63 bytes: a
 * longer field is refused, so the phone's post of the Wi-Fi info fails (-3). It joins only a
 * 2.4 GHz network in range (the networks the phone's Wi-Fi scan sees around it); given any other,
 * it never comes online and never reaches the cloud.
 */
package com.esp.iot.blufi.communiation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.esp.iot.blufi.communiation.response.BlufiSecurityResult;
import com.esp.iot.blufi.communiation.response.BlufiStatusResponse;
import com.espressif.libs.ble.EspBleHelper;
import com.roobo.sdk.cloud.Cloud;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class BlufiCommunicator {
    private final EspBleHelper helper;
    private final BluetoothGattCharacteristic write;
    private final BluetoothGattCharacteristic notify;
    private int postPackageLengthLimit;

    public BlufiCommunicator(EspBleHelper helper, BluetoothGattCharacteristic write, BluetoothGattCharacteristic notify) {
        this.helper = helper;
        this.write = write;
        this.notify = notify;
    }

    public void setPostPackageLengthLimit(int limit) {
        postPackageLengthLimit = limit;
    }

    public BlufiSecurityResult negotiateSecurity() {
        if (helper.getDevice() == null || write == null || !EspBleHelper.SPEAKER_WRITE.equals(write.getUuid())) {
            return BlufiSecurityResult.POST_PGK_FAILED;
        }
        if (notify == null || !EspBleHelper.SPEAKER_NOTIFICATION.equals(notify.getUuid())) {
            return BlufiSecurityResult.RECV_PV_FAILED;
        }
        return BlufiSecurityResult.SUCCESS;
    }

    public BlufiStatusResponse configure(BlufiConfigureParams params) {
        String ssid = new String(Base64.decode(params.getStaSSID(), Base64.NO_WRAP), Charset.forName("UTF-8"));
        if (params.getStaPassword().getBytes(Charset.forName("UTF-8")).length > 63) {
            return new BlufiStatusResponse(-3);
        }
        List<String> fields = splitFields(params.getStaPassword());
        if (fields.size() != 3 || !"v1".equals(fields.get(0))) {
            return new BlufiStatusResponse(-2);
        }
        if (!inRange(ssid)) {
            return new BlufiStatusResponse(0);
        }
        String speakerId = helper.getDevice().getName();
        return new BlufiStatusResponse(Cloud.get().speakerJoins(speakerId, ssid, fields.get(2)));
    }

    /** Whether a 2.4 GHz network named ssid is around. */
    private boolean inRange(String ssid) {
        WifiManager wm = (WifiManager) helper.getContext().getSystemService(Context.WIFI_SERVICE);
        for (ScanResult r : wm.getScanResults()) {
            if (ssid.equals(r.SSID) && r.frequency < 2500) {
                return true;
            }
        }
        return false;
    }

    /** Splits on unescaped '#'; a '\' makes the next character literal. Text after the last '#' is a field too. */
    private static List<String> splitFields(String s) {
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                sb.append(s.charAt(++i));
            } else if (ch == '#') {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        if (sb.length() > 0) {
            fields.add(sb.toString());
        }
        return fields;
    }
}
