/*
 * Thin HTTP layer for the GAN client: post sends form-encoded parameters and returns the reply
 * body as text, and get appends the parameters to the URL as a query string and returns the raw
 * response. Both take their client from HttpHelper on each call and log only parameter names and
 * value lengths when GANService.logEnabled is set.
 */
package com.alibaba.aliedu.gan;

import android.util.Log;

import com.alibaba.aliedu.connect.HttpHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class GanHttpClient {

    private static final String TAG = GanHttpClient.class.getSimpleName();

    public static String post(String uri, List<NameValuePair> params) throws UnsupportedEncodingException,
            ClientProtocolException, IOException {

        HttpPost request = new HttpPost(uri);
        HttpResponse response;
        try {

            // Names and values are form-encoded as UTF-8 in the request body.
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            if (GANService.logEnabled) {
                log("request url: " + uri);
                log("request content: ");
                for (NameValuePair pair : params) {
                    // values may carry passwords or tokens, so only their length is logged
                    log(pair.getName() + ":  (" + (pair.getValue() == null ? 0 : pair.getValue().length()) + " chars)");
                }
            }

            response = getHttpClient().execute(request);

            // The body is returned whatever the HTTP status, so callers judge success by the
            // resultCode inside the JSON.
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            if(GANService.logEnabled) {
                log("http status code:" + response.getStatusLine().getStatusCode());
                log("http response length:" + (result == null ? 0 : result.length()));
            }
            return result;

        } catch (UnsupportedEncodingException e) {
            // These catch blocks only rethrow, so each exception reaches the caller unchanged.
            throw e;
        } catch (ClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }

    }

    /**
     * Declared synchronized, so GET requests hold the class lock and run one at a time, unlike
     * post. The caller receives the raw HttpResponse and reads its entity itself.
     */
    public static synchronized HttpResponse get(String uri, List<NameValuePair> params) throws URISyntaxException,
            UnsupportedEncodingException, ClientProtocolException, IOException {
        HttpGet httpGet;
        try {
            String param = uri;
            int iteration = 0;
            for (NameValuePair pair : params) {
                if (GANService.logEnabled) {
                    // values may carry passwords or tokens, so only their length is logged
                    Log.d(TAG, "pair.name = " + pair.getName() + ", pair.value length = "
                            + (pair.getValue() == null ? 0 : pair.getValue().length()));
                }
                String prefix;
                if (iteration++ == 0) {
                    prefix = "?";
                } else {
                    prefix = "&";
                }
                // A null value is sent as the text "null" because of String.valueOf.
                param = param + prefix + URLEncoder.encode(pair.getName()) + "=" + URLEncoder.encode(String.valueOf(pair.getValue()));
            }
            if (GANService.logEnabled) {
                Log.d(TAG, "uri = " + uri);
            }
            uri = param;

            URI finalurl = new URI(uri);

            httpGet = new HttpGet(finalurl);
            return getHttpClient().execute(httpGet);

        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (ClientProtocolException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }

    }

    private static HttpClient getHttpClient() {
        return HttpHelper.createClient();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

}
