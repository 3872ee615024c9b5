/*
 * Runs a login or a token refresh on the caller's thread and reports I/O, HTTP and parse failures
 * as result codes on the response entity rather than as exceptions. Both methods share the private
 * post, which releases the HTTP response on every path. Each parses the reply into a small holder
 * class whose data is copied into the response only on success.
 */
package com.alibaba.aliedu.push.syncapi.helper;

import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.push.syncapi.entity.login.LoginRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.LoginResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.RefreshTokenRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.login.RefreshTokenResponseEntity;
import com.alibaba.aliedu.push.syncapi.parser.BaseJsonParser;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Login and token refresh on the account API, with Gson entities. Both post the entity's JSON as
 * data with the app's parameters and read {resultCode, resultMsg, data}.
 */
public class AuthApi {

    /** Server code of an expired or unknown refresh token: the user must log in again. */
    public static final int RESULT_CODE_RELOGIN = 1101;

    /**
     * Chooses the result code step by step. An I/O error or a non-200 reply gives network error,
     * and an unparsable or empty reply gives login failed. Only resultCode 200 with data present
     * reaches validateLoginData. For example, {"resultCode":200,"data":null} ends as login failed.
     */
    public static LoginResponseEntity login(LoginRequestEntity entity) {
        LoginResponseEntity response = new LoginResponseEntity();
        String json;
        try {
            json = post(entity.getLoginUri(), entity.toJson());
        } catch (IOException e) {
            return response.setLoginResultCode(LoginResponseEntity.RESULT_STATUS_NETWORK_ERROR);
        }
        if (json == null) {
            return response.setLoginResultCode(LoginResponseEntity.RESULT_STATUS_NETWORK_ERROR);
        }
        LoginReply reply;
        try {
            reply = BaseJsonParser.toObject(json, LoginReply.class);
        } catch (RuntimeException e) {
            return response.setLoginResultCode(LoginResponseEntity.RESULT_LOGIN_FAILED);
        }
        if (reply == null) {
            return response.setLoginResultCode(LoginResponseEntity.RESULT_LOGIN_FAILED);
        }
        // resultMsg is copied before the code is checked, so a failed reply still carries the
        // server's message.
        response.setResultMsg(reply.resultMsg);
        if (reply.resultCode == 200 && reply.data != null) {
            response.data = reply.data;
            // Status 1 marks the reply as accepted by the server; validateLoginData then decides
            // whether the data is usable.
            response.setStatus(1);
            return response.setLoginResultCode(response.validateLoginData()
                    ? LoginResponseEntity.RESULT_STATUS_OK : LoginResponseEntity.RESULT_LOGIN_FAILED);
        }
        return response.setLoginResultCode(LoginResponseEntity.RESULT_LOGIN_FAILED);
    }

    /**
     * Follows the same steps as login, except that success also needs a non-null accessToken.
     * Server code 1101 is told apart as expired so the caller can ask for a new login. For
     * example, resultCode 200 with data but no accessToken falls through to refresh failed.
     */
    public static RefreshTokenResponseEntity refreshToken(RefreshTokenRequestEntity entity) {
        RefreshTokenResponseEntity response = new RefreshTokenResponseEntity();
        String json;
        try {
            json = post(RefreshTokenRequestEntity.getRefreshTokenUri(), entity.toJson());
        } catch (IOException e) {
            return response.setRefreshTokenResultCode(RefreshTokenResponseEntity.RESULT_STATUS_NETWORK_ERROR);
        }
        if (json == null) {
            return response.setRefreshTokenResultCode(RefreshTokenResponseEntity.RESULT_STATUS_NETWORK_ERROR);
        }
        RefreshReply reply;
        try {
            reply = BaseJsonParser.toObject(json, RefreshReply.class);
        } catch (RuntimeException e) {
            return response.setRefreshTokenResultCode(RefreshTokenResponseEntity.RESULT_REFERSH_TOKEN_FAILED);
        }
        if (reply == null) {
            return response.setRefreshTokenResultCode(RefreshTokenResponseEntity.RESULT_REFERSH_TOKEN_FAILED);
        }
        response.setResultMsg(reply.resultMsg);
        if (reply.resultCode == 200 && reply.data != null && reply.data.accessToken != null) {
            response.data = reply.data;
            response.setStatus(1);
            return response.setRefreshTokenResultCode(RefreshTokenResponseEntity.RESULT_STATUS_OK);
        }
        if (reply.resultCode == RESULT_CODE_RELOGIN) {
            return response.setRefreshTokenResultCode(RefreshTokenResponseEntity.RESULT_REFERSH_TOKEN_EXPIRED);
        }
        return response.setRefreshTokenResultCode(RefreshTokenResponseEntity.RESULT_REFERSH_TOKEN_FAILED);
    }

    /**
     * The reply text of a 200, null for any other HTTP status.
     */
    private static String post(String uri, String data) throws IOException {
        // Every call sends three form fields: the entity's JSON as data plus the fixed app name
        // and app key.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("data", data));
        params.add(new BasicNameValuePair("appname", "aliedu_android"));
        params.add(new BasicNameValuePair("appkey", ApiUrls.APP_KEY));
        HttpResponse resp = HttpHelper2.post(uri, params);
        try {
            // A non-200 reply yields null without reading the body, and both callers map null to
            // the network error code.
            if (resp.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            return EntityUtils.toString(resp.getEntity(), "UTF-8");
        } finally {
            // Runs on every path, including a failed body read, so the response is always
            // released.
            SyncApiHelper.consumeResponse(resp);
        }
    }

    /**
     * resultCode and resultMsg are inherited from BaseJsonParser; only data is typed per call.
     */
    static class LoginReply extends BaseJsonParser {
        LoginResponseEntity.Data data;
    }

    static class RefreshReply extends BaseJsonParser {
        RefreshTokenResponseEntity.Data data;
    }
}
