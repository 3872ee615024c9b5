/*
 * Holds a login result: a code chosen from the RESULT_ constants, a message, and the returned
 * account data in a nested Data object. The token, expiry, user, device, avatar and nickname
 * accessors read and write that Data object directly. They therefore share one source of state
 * with the public data field. validateLoginData delegates to Data and checks only that an access
 * token is present.
 */
package com.alibaba.aliedu.push.syncapi.entity.login;

import com.alibaba.aliedu.push.syncapi.entity.BaseResponseEntity;

public class LoginResponseEntity extends BaseResponseEntity {

    public static final int RESULT_STATUS_OK = 0;
    public static final int RESULT_STATUS_NETWORK_ERROR = 1;
    public static final int RESULT_LOGIN_FAILED = -1;
    public static final int RESULT_REQUEST_ACCOUNT_OR_PASSWORD_ERROR = 2;
    public static final int RESULT_REQUEST_PARAM_ERROR = 3;
    public static final int RESULT_REQUEST_ACCOUNT_ERROR = 4;

    //登录返回数据类
    public static class Data {
        public String userId;
        public String accessToken;
        public long expiredTime;
        public String refreshToken;
        public String avatarAddr;
        public String deviceId;
        public String nickname;

        public int accountType; //账号类型
        public String mailUId;  //邮箱账号UID
        public String mailBoxId;//邮箱ID

        /**
         * 校验登录自返回数据结构
         * @return true or false
         */
        public boolean validateLoginData() {
            // Only the access token is checked; a reply with a token but no userId or refreshToken
            // still counts as valid.
            return accessToken != null;
        }
    }

    public Data data = new Data();

    private String resultMsg;
    private int loginResultCode;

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

    public String getRefreshToken() {
        return data.refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        data.refreshToken = refreshToken;
    }

    public String getUserId() {
        return data.userId;
    }

    public void setUserId(String userId) {
        data.userId = userId;
    }

    public String getDeviceId() {
        return data.deviceId;
    }

    public void setDeviceId(String deviceId) {
        data.deviceId = deviceId;
    }

    public int getLoginResultCode() {
        return loginResultCode;
    }

    /**
     * Returns this so a code can be set and the response returned in one expression, for example
     * return response.setLoginResultCode(RESULT_STATUS_NETWORK_ERROR).
     */
    public LoginResponseEntity setLoginResultCode(int loginResultCode) {
        this.loginResultCode = loginResultCode;
        return this;
    }

    public String getAvatarAddr() {
        return data.avatarAddr;
    }

    public String getNickname() {
        return data.nickname;
    }

    public void setAvatarAddr(String avatarAddr) {
        data.avatarAddr = avatarAddr;
    }

    public void setNickname(String nickname) {
        data.nickname = nickname;
    }

    /**
     * 校验登录自返回数据结构
     * @return true or false
     */
    public boolean validateLoginData() {
        return data.validateLoginData();
    }
}
