package com.alibaba.aliedu.push.syncapi.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.modle.AliEduAccountModel;

import java.util.Map;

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
     * The account's access token, and its refresh with the stored refresh token. Blocking: call it
     * off the main thread.
     */
    public static class TokenHelper {

        /**
         * True when the server gave a new access token; it is then kept in the account model and
         * stored with the account.
         */
        public synchronized boolean refreshToken(Context context) {
            Map<String, Object> result = AliEduHttpUtils.refreshAccessToken(context, null);
            if (result == null) {
                return false;
            }
            Object token = result.get("accessToken");
            if (!(token instanceof String) || TextUtils.isEmpty((String) token)) {
                return false;
            }
            AliEduAccountModel model = AliEduAccountModel.getInstance();
            model.setData(result);
            try {
                model.saveAccount();
            } catch (RuntimeException e) {
                Log.e(TAG, "refreshToken: saving the account failed", e);
            }
            return true;
        }

        public String getAccessToken(Context context) {
            return AliEduAccountModel.getInstance().getAccessToken();
        }
    }
}
