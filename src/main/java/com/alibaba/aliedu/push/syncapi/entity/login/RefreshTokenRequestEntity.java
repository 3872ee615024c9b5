/*
 * Request body for exchanging a refresh token for a new access token. getBaseUri returns null; the
 * target address is kept instead in a static field, which is set and read through the static
 * accessors and shared by all instances.
 */
package com.alibaba.aliedu.push.syncapi.entity.login;

import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

public class RefreshTokenRequestEntity extends BaseRequestJsonEntity {
    public String refreshToken;     //Refresh Token 字符串
    private static String refreshTokenUri;

    public RefreshTokenRequestEntity() {
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getBaseUri() {
        return null;
    }

    public static void setRefreshTokenUri(String refreshTokenUri) {
        RefreshTokenRequestEntity.refreshTokenUri = refreshTokenUri;
    }

    public static String getRefreshTokenUri() {
        return refreshTokenUri;
    }
}
