/*
 * Carries login credentials, device and network details for a login request, plus the addresses it
 * can be sent to. baseUri belongs to each instance and is what getBaseUri returns, while loginUri
 * is static and shared.
 */
package com.alibaba.aliedu.push.syncapi.entity.login;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

public class LoginRequestEntity extends BaseRequestJsonEntity {
    private String account;
    private String password;
    private String baseUri;
    /**
     * Static, so setLoginUri called on any one instance changes the value that every instance's
     * getLoginUri returns.
     */
    private static String loginUri;

    public String deviceCode;
    public String prevDeviceCode;

    public String ev;
    public String os;
    public String deviceModel;
    public String language;

    public String networkType;
    public String networkOperator;

    public String deviceId;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public String getBaseUri() {
        return baseUri;
    }

    public String getLoginUri() {
        return loginUri;
    }

    public void setLoginUri(String loginUri) {
        LoginRequestEntity.loginUri = loginUri;
    }
}
