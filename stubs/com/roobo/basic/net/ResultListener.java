/*
 * Stand-in for the vendor cloud SDK's reply callback (com.roobo): the stand-in cloud posts each
 * reply to the main looper and calls exactly one of these.
 */
package com.roobo.basic.net;

import com.roobo.basic.bean.ResultSupport;

public interface ResultListener {
    void onSuccess(ResultSupport result);

    void onError(int code, String message);
}
