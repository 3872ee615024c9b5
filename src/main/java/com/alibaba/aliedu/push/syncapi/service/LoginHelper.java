/*
 * Performs login and token refresh for the default account and gathers the device details sent
 * with a login. login encrypts the password with an RSA public key, attaches device id, OS, model,
 * carrier, network type and language, and hands the request to AuthApi. refreshToken uses a given
 * or stored refresh token. When the server answers with code -1 or 2, it falls back to reLogin,
 * which logs in again with the stored HostAuth credentials and writes the new tokens back.
 */
package com.alibaba.aliedu.push.syncapi.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.login.LoginRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.LoginResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.RefreshTokenRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.RefreshTokenResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.AuthApi;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

public class LoginHelper {
    /**
     * Base64 text of an X.509-encoded RSA public key, decoded again on each rsaEncrypt call.
     */
    public static String rsaPublicKey =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCx9mVX2y3XiGOpl4BMfNvSu+MnihaHG9kc+VLWtHfUpktp//hF0md3E8kSSZOm5Qaf7DULaPUvi7ZdaUDksK8LxfRZ+dWs4490hMLWyK4A0Kda3xGIjbEUJBO0SeNuxvRZaNCq8ClM9dAo0j7kF9EfzvXp1XWSfLggvJDqV/A1vQIDAQAB";

    public LoginResponseEntity login(Context context, String address, String password) {
        LoginRequestEntity entity = new LoginRequestEntity();
        entity.setAccount(address);
        
        String pubPassword = rsaEncrypt(password,rsaPublicKey);
        entity.setPassword(pubPassword);
        entity.setLoginUri(ApiEndpoints.getLoginUrl());
        // rsaEncrypt hands back the plain password when encryption fails, so ev is "0" in that
        // case and "1" when the password was encrypted.
        entity.ev = password.equals(pubPassword) ? "0" : "1";
        entity.deviceId = getAccountDeviceId(address, context);
        entity.os = "Android_"+Build.VERSION.RELEASE;
        entity.deviceModel = Build.MODEL;
        entity.networkOperator = getCarrierName(context);
        entity.networkType = getNetworkType(context);
        entity.language = getLanguage();

        LoginResponseEntity response = AuthApi.login(entity);
        return response;
    }

    /**
     * Encrypts src's bytes, in the platform default charset, with PKCS#1 v1.5 padding and returns
     * them Base64-encoded; with Base64.DEFAULT the text includes line breaks. Any exception is
     * swallowed and src itself is returned.
     */
    public static String rsaEncrypt(String src, String rsaPublicKey) {
        String hex = src;
        try{
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(rsaPublicKey.getBytes(), Base64.DEFAULT)));
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            hex = Base64.encodeToString(cipher.doFinal(src.getBytes()), Base64.DEFAULT);
        }catch(Exception e){
        }
        return hex;
    }

    public RefreshTokenResponseEntity refreshToken(Context context, String refreshToken) {
        RefreshTokenRequestEntity entity = new RefreshTokenRequestEntity();
        RefreshTokenRequestEntity.setRefreshTokenUri(ApiEndpoints.getRefreshTokenUrl());

        // An empty or null argument falls back to the refresh token stored in the default
        // account's HostAuth.
        entity.refreshToken = TextUtils.isEmpty(refreshToken) ? getStoredRefreshToken(context) : refreshToken;

        RefreshTokenResponseEntity response;
        if (TextUtils.isEmpty(entity.refreshToken)) {
            // With no token at all, no request is made and a response carrying code -1 is
            // returned.
            response = new RefreshTokenResponseEntity().setRefreshTokenResultCode(-1);
        } else {
            response = AuthApi.refreshToken(entity);
            switch (response.getRefreshTokenResultCode()) {
                case -1:
                case 2:
                    // fall back to a full login with the stored credentials
                    this.reLogin(context);
                    break;

                default:
                    break;
            }
        }
        
        return response;
    }

    /**
     * Returns true only when a HostAuth exists and login answers with code 0; the new tokens are
     * then persisted through hostAuth.update.
     */
    public boolean reLogin(Context context) {
        boolean success = false;
        HostAuth hostAuth = getHostAuth(context);
        if (hostAuth != null) {
            LoginResponseEntity responseEntiy = login(context, hostAuth.mLogin,
                    hostAuth.mPassword);
            if (responseEntiy.getLoginResultCode() == 0) {
                applyLoginResult(hostAuth, responseEntiy);
                hostAuth.update(context, hostAuth.toContentValues());
                success = true;
            }
        }
        return success;
    }

    /**
     * Stores the tokens of a successful login in the HostAuth; the caller writes it back.
     */
    private static void applyLoginResult(HostAuth hostAuth, LoginResponseEntity response) {
        hostAuth.mAccessToken = response.getAccessToken();
        hostAuth.mExpiredTime = String.valueOf(response.getExpiredTime());
        hostAuth.mRefreshToken = response.getRefreshToken();
        // Reads data directly, so a response with code 0 is expected to carry a data object.
        hostAuth.mUserId = response.data.userId;
        hostAuth.mDeviceId = response.data.deviceId;
    }

    public String getStoredRefreshToken(Context context) {
        HostAuth hostAuth = getHostAuth(context);
        return hostAuth == null ? null : hostAuth.mRefreshToken;
    }

    /**
     * Looks up the default account and its receive HostAuth; returns null when no such account can
     * be restored.
     */
    private HostAuth getHostAuth(Context context) {
        long id = Account.getDefaultAccountId(context);
        Account account = Account.restoreAccountWithId(context, id);
        HostAuth hostAuth = account == null ? null : account.getOrCreateHostAuthRecv(context);
        return hostAuth;
    }

    /**
     * Returns the stored device id only when the default account exists and its address equals
     * email; every other case, including a null stored id, yields an empty string.
     */
    private static String getAccountDeviceId(String email, Context context) {
        final String deviceId;
        long accountId = Account.getDefaultAccountId(context);
        if( accountId != -1 ){
            Account account = Account.restoreAccountWithId(context, accountId);
            if( null != account && email.equals(account.mEmailAddress) ){
                final HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
                deviceId = (hostAuth.mDeviceId == null) ? "" : hostAuth.mDeviceId;
            } else {
                deviceId = "";
            }
        } else {
            deviceId = "";
        }

        return deviceId;
    }

    /**
     * Maps the SIM's subscriber id (IMSI) by prefix to a localized carrier name from resources; a
     * missing subscriber id returns the initial value and an unmatched prefix returns null.
     */
    public static String getCarrierName(Context context) {
        String carrierName = "null";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getSubscriberId();
        if (operator == null) {
            return carrierName;
        }
        if (operator.startsWith("46000") || operator.startsWith("46002")) {
            carrierName = context.getString(R.string.alm_operator_cmcc); // 中国移动
        } else if (operator.startsWith("46001")) {
            carrierName = context.getString(R.string.alm_operator_cucc);// 中国联通
        } else if (operator.startsWith("46003")) {
            carrierName = context.getString(R.string.alm_operator_ctcc);// 中国电信
        } else {
            carrierName = null;
        }
        return carrierName;
    }

    /**
     * Reports "wifi" for Wi-Fi, "3G" for TYPE_MOBILE and "2G" for TYPE_MOBILE_DUN; with no
     * connectivity service, no active network or any other type it also reports "wifi".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkType = "wifi";

        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        networkType = "wifi";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        networkType = "3G";
                        break;
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                        networkType = "2G";
                        break;
                }
            }
        }

        return networkType;
    }

    /**
     * Matches the whole default locale, so only zh_CN yields zh-Hans and only zh_TW yields
     * zh-Hant; zh_HK, for example, falls to "en".
     */
    private static String getLanguage() {
        // 语言,中/英(zh-Hans/en)/台(zh-Hant)
        String language = "en";
        if (Locale.getDefault().equals(Locale.CHINA)) {

            language = "zh-Hans";
        } else if (Locale.getDefault().equals(Locale.TAIWAN)) {

            language = "zh-Hant";
        }
        return language;
    }
  
}
