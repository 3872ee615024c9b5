package com.alibaba.aliedu.push.syncapi.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.login.RefreshTokenRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.RefreshTokenResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.AuthApi;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

/**
 * Auxiliary services of the sync engine; for now the access token of the signed-in account.
 */
public class AuxService {
    private static final String TAG = "AuxService";

    private static AuxService instance;

    private final TokenHelper tokenHelper = new TokenHelper();

    public static synchronized AuxService getInstance() {
        if (instance == null) {
            instance = new AuxService();
        }
        return instance;
    }

    public TokenHelper getTokenHelper() {
        return tokenHelper;
    }

    /**
     * The access token the sync API is called with (that of the default account's HostAuth, as
     * Account.getAccessToken gives it) and its refresh with the stored refresh token. Blocking: call it off the
     * main thread.
     */
    public static class TokenHelper {

        /**
         * True when the server gave a new access token; it is then stored in the account's
         * HostAuth, where the sync workers read it.
         */
        public synchronized boolean refreshToken(Context context) {
            Account account = Account.getDefaultAccount(context);
            if (account == null) {
                return false;
            }
            HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
            if (hostAuth == null || TextUtils.isEmpty(hostAuth.mRefreshToken)) {
                return false;
            }
            RefreshTokenRequestEntity request = new RefreshTokenRequestEntity();
            request.refreshToken = hostAuth.mRefreshToken;
            RefreshTokenRequestEntity.setRefreshTokenUri(ApiEndpoints.getRefreshTokenUrl());
            RefreshTokenResponseEntity response = AuthApi.refreshToken(request);
            if (response.getRefreshTokenResultCode() != RefreshTokenResponseEntity.RESULT_STATUS_OK
                    || TextUtils.isEmpty(response.getAccessToken())) {
                Log.d(TAG, "refreshToken failed, code " + response.getRefreshTokenResultCode());
                return false;
            }
            hostAuth.mAccessToken = response.getAccessToken();
            if (response.getExpiredTime() > 0) {
                hostAuth.mExpiredTime = String.valueOf(response.getExpiredTime());
            }
            try {
                hostAuth.update(context, hostAuth.toContentValues());
            } catch (RuntimeException e) {
                Log.e(TAG, "refreshToken: saving the token failed", e);
            }
            return true;
        }

        public String getAccessToken(Context context) {
            return Account.getAccessToken(context);
        }
    }
}
