/*
 * Stand-in for the vendor cloud SDK's (com.roobo) account API: babies, growth model, push token and the
 * speaker's members. Every call goes to the in-memory Cloud; the reply is posted to the main looper.
 */
package com.roobo.sdk.account;

import android.content.Context;

import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.cloud.Cloud;

public class AccountManager {
    public static class BabyMessage {
        public String nickName;
        public String gender;
        public String birthday;
        public String babyID;
    }

    public AccountManager(Context context) {
    }

    public void getBabyList(ResultListener l) {
        Cloud.call(l, c -> c.getBabyList());
    }

    public void getGrowthModel(String babyId, ResultListener l) {
        Cloud.call(l, c -> c.getGrowthModel(babyId));
    }

    public void addBabyInfo(BabyMessage message, ResultListener l) {
        Cloud.call(l, c -> c.addBabyInfo(Cloud.tree(message)));
    }

    public void editBabyInfo(BabyMessage message, ResultListener l) {
        Cloud.call(l, c -> c.editBabyInfo(Cloud.tree(message)));
    }

    public void setPushToken(String clientId, ResultListener l) {
        Cloud.call(l, c -> c.setPushToken(clientId));
    }

    public void inviteUser(String phone, ResultListener l) {
        Cloud.call(l, c -> c.inviteUser(phone));
    }

    public void updateUserRemark(String userId, String remark, ResultListener l) {
        Cloud.call(l, c -> c.updateUserRemark(userId, remark));
    }

    public void deleteUser(String userId, ResultListener l) {
        Cloud.call(l, c -> c.deleteUser(userId));
    }

    public void changeManager(String userId, ResultListener l) {
        Cloud.call(l, c -> c.changeManager(userId));
    }
}
