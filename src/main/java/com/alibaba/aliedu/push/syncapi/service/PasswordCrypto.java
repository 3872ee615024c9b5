package com.alibaba.aliedu.push.syncapi.service;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the login password for the account API: RSA (PKCS#1 padding) with the server's public
 * key, Base64 encoded. When encryption fails the password is returned unchanged, which the login
 * request reports as "ev":"0" (not encrypted).
 */
public class PasswordCrypto {

    /**
     * The server's public key, Base64 of its X.509 encoding (the same key as
     * LoginHelper.rsaPublicKey). When the app is pointed at another server through the setting
     * "aliedu.server", that server's key comes with it in "aliedu.server.key" and is used instead.
     */
    public static String KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCx9mVX2y3XiGOpl4BMfNvSu+MnihaHG9kc+VLWtHfUpktp//hF0md3E8kSSZOm5Qaf7DULaPUvi7ZdaUDksK8LxfRZ+dWs4490hMLWyK4A0Kda3xGIjbEUJBO0SeNuxvRZaNCq8ClM9dAo0j7kF9EfzvXp1XWSfLggvJDqV/A1vQIDAQAB";

    public static String encrypt(String src, String key) {
        if (System.getProperty("aliedu.server.key") != null) {
            key = System.getProperty("aliedu.server.key");
        }
        if (src == null || key == null) {
            return src;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(src.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return src;
        }
    }
}
