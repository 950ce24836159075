/*
 * Stand-in for the BluFi library's configure result: 0 ok, -1 state timeout, -2 parse error,
 * -3 post failed.
 */
package com.esp.iot.blufi.communiation.response;

public class BlufiStatusResponse {
    private final int resultCode;

    public BlufiStatusResponse(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
