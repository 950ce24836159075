/*
 * Stand-in for the vendor cloud SDK's (com.roobo) sign-in API: SMS codes, register, login, password and
 * name changes, logout. Every call goes to the in-memory Cloud; the reply is posted to the main looper.
 */
package com.roobo.sdk.account;

import android.content.Context;

import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.cloud.Cloud;

public class LoginManager {
    public LoginManager(Context context) {
    }

    public void login(String phone, String pwd, String mac, ResultListener l) {
        Cloud.call(l, c -> c.login(phone, pwd));
    }

    public void sendValidCode(String phone, String usage, ResultListener l) {
        Cloud.call(l, c -> c.sendValidCode(phone, usage));
    }

    public void register(String phone, String pwd, String code, ResultListener l) {
        Cloud.call(l, c -> c.register(phone, pwd, code));
    }

    public void resetPwd(String phone, String code, String newPwd, ResultListener l) {
        Cloud.call(l, c -> c.resetPwd(phone, code, newPwd));
    }

    public void updateUserName(String name, ResultListener l) {
        Cloud.call(l, c -> c.updateUserName(name));
    }

    public void updatePwd(String oldPwd, String newPwd, ResultListener l) {
        Cloud.call(l, c -> c.updatePwd(oldPwd, newPwd));
    }

    public void logout(ResultListener l) {
        Cloud.call(l, c -> c.logout());
    }
}
