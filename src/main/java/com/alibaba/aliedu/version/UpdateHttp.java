/*
 * Network helpers for the update check. fetchVersionBundle returns the version-check result as a
 * Bundle from AliEduHttpUtils. postJson sends a JSON string as the single form field "json" in a
 * POST and returns the response body as text, using the client from getHttpClient, which comes
 * from HttpHelper.createClient.
 */
package com.alibaba.aliedu.version;

import android.os.Bundle;
import android.os.RemoteException;

import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.connect.HttpHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 检测更新的网络请求
 */
public class UpdateHttp {
    public static final int CONNECT_TIMEOUT = 30000;
    public static final int READ_TIMEOUT = 20000;

    /**
     * Passes false in the same argument slot that VersionCheckTask fills with its ignoreCache
     * flag.
     */
    public static Bundle fetchVersionBundle(VersionRequest request) throws RemoteException {
        return AliEduHttpUtils.checkAppVersion(false);
    }

    public static HttpClient getHttpClient() {
        return HttpHelper.createClient();
    }

    /**
     * 以表单参数"json"提交POST请求，返回响应内容
     */
    public static String postJson(String mUrl, String json) throws UnsupportedEncodingException, ClientProtocolException,
            IOException {
        HttpPost postData = new HttpPost(mUrl);
        String strResponse = null;
        try {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("json", json));
            // The payload is form-encoded, so the server receives a json=<url-encoded text> field
            // rather than a raw JSON body.
            postData.setEntity(new UrlEncodedFormEntity(data));
            HttpResponse response = getHttpClient().execute(postData);
            // EntityUtils uses the charset declared in the response Content-Type when there is
            // one, and falls back to the named "unicode" charset only otherwise; the whole body is
            // read into memory.
            strResponse = EntityUtils.toString(response.getEntity(), "unicode");
            return strResponse;
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (ClientProtocolException e1) {
            throw e1;
        } catch (IOException e2) {
            throw e2;
        }
    }

}
