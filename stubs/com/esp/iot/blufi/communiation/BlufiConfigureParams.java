/*
 * Stand-in for the BluFi library's Wi-Fi configuration parameters.
 */
package com.esp.iot.blufi.communiation;

public class BlufiConfigureParams {
    private int opMode;
    private String staSSID;
    private String staPassword;
    private int wifiChannel;
    private boolean staRespRequire;
    private boolean meshRoot;
    private int configureSequence;

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    /** Base64 of the UTF-8 SSID. */
    public void setStaSSID(String staSSID) {
        this.staSSID = staSSID;
    }

    public String getStaSSID() {
        return staSSID;
    }

    /** "v1#<pwd>#<userId>#", '#' and '\' escaped with '\'. */
    public void setStaPassword(String staPassword) {
        this.staPassword = staPassword;
    }

    public String getStaPassword() {
        return staPassword;
    }

    public void setWifiChannel(int wifiChannel) {
        this.wifiChannel = wifiChannel;
    }

    public void setStaRespRequire(boolean staRespRequire) {
        this.staRespRequire = staRespRequire;
    }

    public void setMeshRoot(boolean meshRoot) {
        this.meshRoot = meshRoot;
    }

    public void setConfigureSequence(int configureSequence) {
        this.configureSequence = configureSequence;
    }
}
