/*
 * Stand-in for Espressif's network utility: the Wi-Fi channel of a frequency.
 */
package com.espressif.libs.net;

public class NetUtil {
    /** The channel of frequency f in MHz, or -1 when f is in neither band. */
    public static int getWifiChannel(int f) {
        if (f == 2484) {
            return 14;
        }
        if (f >= 2412 && f < 2484) {
            return (f - 2407) / 5;
        }
        if (f >= 5000 && f <= 5900) {
            return (f - 5000) / 5;
        }
        return -1;
    }
}
