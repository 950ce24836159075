/*
 * A baby's profile. Implementing Serializable lets the whole object be put in a Bundle or Intent
 * as a Serializable extra.
 */
package com.mimevex.a3.xiaozhi.model;

import java.io.Serializable;

/**
 * 宝宝信息
 */
public class BabyInfoData implements Serializable {

    private String babyId;
    private String nickname;
    private String age;
    private String birthday;   // yyyy-MM-dd
    private String sex;        // "boy" 或其他
    private String tips;

    public String getBabyId() {
        return babyId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAge() {
        return age;
    }

    /**
     * age and tips are the only mutable fields; the rest keep the values they were loaded with.
     */
    public void setAge(String age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getSex() {
        return sex;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    @Override
    public String toString() {
        return "BabyInfoData{babyId='" + babyId + "', nickname='" + nickname + "', age='" + age
                + "', birthday='" + birthday + "', sex='" + sex + "', tips='" + tips + "'}";
    }
}
