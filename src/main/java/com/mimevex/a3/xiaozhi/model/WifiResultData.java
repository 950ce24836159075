/*
 * Bind result read after network setup; all fields are read-only.
 */
package com.mimevex.a3.xiaozhi.model;

/**
 * 配网后设备的绑定结果
 */
public class WifiResultData {

    private boolean binded;
    /**
     * Separate from binded, so a result can report a device as bound but not bound for the first
     * time.
     */
    private boolean firstBinded;
    /**
     * Compare as "success".equals(result), literal first, because result is null when unset.
     */
    private String result;    // "success"
    private String bindtel;   // 当前绑定者的手机号
    private String mainctl;   // 设备id

    public boolean isBinded() {
        return binded;
    }

    public boolean isFirstBinded() {
        return firstBinded;
    }

    public String getResult() {
        return result;
    }

    public String getBindtel() {
        return bindtel;
    }

    public String getMainctl() {
        return mainctl;
    }

    @Override
    public String toString() {
        return "WifiResultData{binded=" + binded + ", firstBinded=" + firstBinded + ", result='" + result
                + "', bindtel='" + bindtel + "', mainctl='" + mainctl + "'}";
    }
}
