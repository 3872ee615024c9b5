package com.android.emailcommon.provider;

import android.os.Bundle;

/**
 * Applies what the server answered to a validation (login or token refresh) to the stored
 * credentials.
 */
public final class AccountStore {
    private AccountStore() {
    }

    /**
     * Copies the tokens of the result into the HostAuth; keys the result lacks leave the old
     * values. The caller writes the HostAuth back.
     */
    public static void applyValidationResult(HostAuth hostAuth, Bundle result) {
        String accessToken = result.getString("accessToken");
        if (accessToken != null) {
            hostAuth.mAccessToken = accessToken;
        }
        String expiredTime = result.getString("expiredTime");
        if (expiredTime != null) {
            hostAuth.mExpiredTime = expiredTime;
        }
        String refreshToken = result.getString("refreshToken");
        if (refreshToken != null) {
            hostAuth.mRefreshToken = refreshToken;
        }
        String userId = result.getString("userId");
        if (userId != null) {
            hostAuth.mUserId = userId;
        }
    }
}
