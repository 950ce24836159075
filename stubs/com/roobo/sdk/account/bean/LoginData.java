/*
 * Stand-in for the vendor cloud SDK's (com.roobo) login reply bean.
 */
package com.roobo.sdk.account.bean;

public class LoginData {
    private String userId;
    private String token;
    private String name;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "LoginData{userId='" + userId + "', token='" + token + "', name='" + name + "'}";
    }
}
