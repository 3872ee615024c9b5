package com.alibaba.aliedu.http;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.aliedu.connect.NetworkUtils;
import com.alibaba.aliedu.gan.GanHttpClient;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

/**
 * <p/>
 * 网络请求
 * <p/>
 */
public class HttpAsyncTask extends AsyncTask<Object, Integer, Object> {
    /**
     * Calls that return normally deliver the UTF-8 response body to the callback. A missing
     * network or any exception delivers null.
     */
    public static final int MODE_GET = 0;
    public static final int MODE_POST = 1;
    private Context context;
    private String url;
    private int method;
    private List<NameValuePair> params;
    private HttpAsyncTaskCallback callback;

    public HttpAsyncTask(Context context, String url, int method, List<NameValuePair> params, HttpAsyncTaskCallback callback) {
        super();
        this.context = context;
        this.url = url;
        this.method = method;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Runs on the UI thread before doInBackground, so onStart2 can touch views.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.callback != null) {
            this.callback.onStart2();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        Object result = null;
        if (NetworkUtils.isNetworkAvailable(context)) {
            try {
                HttpResponse httpResponse = null;
                switch (this.method) {
                    case MODE_GET:
                        httpResponse = GanHttpClient.get(this.url, this.params);
                        break;
                    default:
                        break;
                }

                // If no response was assigned, this throws, and the catch below turns it into a
                // null result.
                result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Runs on the UI thread. The callback receives the body string, or null if the request failed.
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }

    public interface HttpAsyncTaskCallback {
        void onStart2();

        void onResult(Object result);
    }
}
