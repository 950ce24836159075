/*
 * Stand-in for the maker's service SDK (com.mimevex.xfbg) reply callback.
 */
package com.mimevex.xfbg;

public interface XFResultListener {
    void onSuccess(String data);

    void onError(int code, String message);
}
