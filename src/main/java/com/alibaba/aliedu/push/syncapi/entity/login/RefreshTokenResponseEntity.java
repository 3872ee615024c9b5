/*
 * Holds the result of a token refresh: a code from the RESULT_ constants, a message, and the new
 * access token and expiry. The token and expiry sit in a nested Data object that the accessors
 * read and write directly.
 */
package com.alibaba.aliedu.push.syncapi.entity.login;

import com.alibaba.aliedu.push.syncapi.entity.BaseResponseEntity;

public class RefreshTokenResponseEntity extends BaseResponseEntity {

    public static final int RESULT_STATUS_OK = 0;
    public static final int RESULT_STATUS_NETWORK_ERROR = 1;
    public static final int RESULT_REFERSH_TOKEN_EXPIRED= 2;
    public static final int RESULT_REFERSH_TOKEN_FAILED = -1;

    public static class Data {
        public String accessToken;
        public long expiredTime;
    }

    /**
     * Created eagerly, so getAccessToken and getExpiredTime return null and 0 rather than throwing
     * before any reply data is stored.
     */
    public Data data = new Data();
    private String resultMsg;
    private int refreshTokenResultCode;

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getAccessToken() {
        return data.accessToken;
    }

    public void setAccessToken(String accessToken) {
        data.accessToken = accessToken;
    }

    public long getExpiredTime() {
        return data.expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        data.expiredTime = expiredTime;
    }

    public int getRefreshTokenResultCode() {
        return refreshTokenResultCode;
    }

    /**
     * Returns this so the code can be set and the object returned in one expression.
     */
    public RefreshTokenResponseEntity setRefreshTokenResultCode(int refreshTokenResultCode) {
        this.refreshTokenResultCode = refreshTokenResultCode;
        return this;
    }

}
