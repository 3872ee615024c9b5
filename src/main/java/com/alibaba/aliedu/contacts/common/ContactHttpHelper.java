/*
 * Sends contact-service HTTP requests through one shared static AsyncHttpClient and builds the
 * RequestParams those requests carry. The parameter builders add either fixed app identity fields
 * or an access token, plus an optional data field. The token comes from the current account model
 * or from GANServiceProxy. Two of the token builders also record whether the token was empty in a
 * static flag, which isTokenMissing reports; the flag reflects only the most recent of those
 * calls.
 */
package com.alibaba.aliedu.contacts.common;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.modle.ModelManager;
import com.android.emailcommon.service.GANServiceProxy;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ContactHttpHelper {
    /**
     * One client instance serves every request from every caller of this class.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Written only by newTokenParams and newTokenDataParams; stays false until one of them runs.
     */
    private static boolean tokenMissing = false;

    public static void get(RequestParams params, String url,
            AsyncHttpResponseHandler responseHandler) {
        httpClient.get(url, params, responseHandler);
    }

    public static void getWithContext(Context context, RequestParams params, String url,
            Header[] headers, AsyncHttpResponseHandler responseHandler) {
        // Passing a context lets loopj group the request under it, so it can later be cancelled
        // with that context; the headers are sent as given.
        httpClient.get(context, url, headers, params, responseHandler);
    }

    public static void post(RequestParams params, String url,
            AsyncHttpResponseHandler responseHandler) {
        httpClient.post(url, params, responseHandler);
    }

    /**
     * loopj's DELETE takes no params, so they go into the URL's query string.
     */
    public static void delete(RequestParams params, String url,
            AsyncHttpResponseHandler responseHandler) {
        httpClient.delete(null, AsyncHttpClient.getUrlWithQueryString(url, params), responseHandler);
    }

    /**
     * Carries only app name and version, with no key or token.
     */
    public static RequestParams newBaseParams() {
        RequestParams params = new RequestParams();
        params.put("appname", "alimail_android");
        params.put("appver", "1");
        return params;
    }

    /**
     * Same fields as newBaseParams plus appkey; a null data is left out rather than sent.
     */
    public static RequestParams newAppParams(String data) {
        RequestParams params = new RequestParams();
        params.put("appname", "alimail_android");
        params.put("appver", "1");
        params.put("appkey", "alimail_android");
        if (data != null)
            params.put("data", data);
        return params;
    }

    public static RequestParams newTokenParams(String data) {
        RequestParams params = new RequestParams();
        // Read fresh on each call, so the params follow whichever account is current when they are
        // built.
        String accesstoken = ModelManager.getInstance(Email.instance).getAccountModel()
                .getAccessToken();
        params.put("accesstoken", accesstoken);
        // TextUtils.isEmpty covers both null and "", and the flag is overwritten every time, so it
        // describes only the latest built params.
        if (TextUtils.isEmpty(accesstoken)) {
            tokenMissing = true;
        } else {
            tokenMissing = false;
        }
        if (data != null)
            params.put("data", data);
        return params;
    }

    /**
     * Builds exactly the same params as newTokenParams and updates the flag the same way.
     */
    public static RequestParams newTokenDataParams(String data) {
        RequestParams params = new RequestParams();
        String accesstoken = ModelManager.getInstance(Email.instance).getAccountModel()
                .getAccessToken();
        params.put("accesstoken", accesstoken);
        if (TextUtils.isEmpty(accesstoken)) {
            tokenMissing = true;
        } else {
            tokenMissing = false;
        }
        if (data != null)
            params.put("data", data);
        return params;
    }

    /**
     * Unlike the two builders above, leaves tokenMissing untouched even when the token is empty.
     */
    public static RequestParams newTokenOnlyParams() {
        RequestParams params = new RequestParams();
        String accesstoken = ModelManager.getInstance(Email.instance).getAccountModel()
                .getAccessToken();
        params.put("accesstoken", accesstoken);
        return params;
    }

    public static RequestParams newAccountParams(String data, String username) {
        RequestParams params = new RequestParams();
        // The token here comes from GANServiceProxy rather than the account model, and
        // tokenMissing is not updated.
        String accesstoken = GANServiceProxy.getAuthToken(null);
        params.put("accesstoken", accesstoken);
        if (data != null)
            params.put("data", data);
        return params;
    }

    /**
     * Answers only for the last newTokenParams or newTokenDataParams call, not for requests built
     * by the other helpers.
     */
    public static boolean isTokenMissing() {
        return tokenMissing;
    }
}
