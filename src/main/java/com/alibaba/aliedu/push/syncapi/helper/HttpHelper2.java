package com.alibaba.aliedu.push.syncapi.helper;

import com.loopj.android.http.MySSlSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transport of the sync API. Every call runs on the caller's thread with a new client (60 s
 * timeouts, https certificates and host names verified by default) and returns the response as
 * it is: the caller reads the status, then the entity, and releases it
 * (SyncApiHelper.consumeResponse). A client per call, since a download's response stays open
 * with its reader.
 *
 * Parameters are sent UTF-8 URL encoded, in the query string for get and as a form body for post.
 */
public class HttpHelper2 {

    private static final String CHARSET = "UTF-8";
    private static final int TIMEOUT = 60 * 1000;

    public static HttpResponse get(String uri, List<NameValuePair> params)
            throws URISyntaxException, IOException {
        String query = params == null || params.isEmpty() ? null
                : URLEncodedUtils.format(params, CHARSET);
        String full = query == null ? uri : uri + (uri.indexOf('?') >= 0 ? "&" : "?") + query;
        HttpGet get = new HttpGet(new URI(full));
        return createClient().execute(get);
    }

    public static HttpResponse post(String uri, List<NameValuePair> params) throws IOException {
        return post(uri, params, null, false);
    }

    /**
     * A form post; with sendHeaders the given name/value pairs also go out as request headers
     * (e.g. If-None-Match).
     */
    public static HttpResponse post(String uri, List<NameValuePair> params,
            List<NameValuePair> headers, boolean sendHeaders) throws IOException {
        HttpPost post = new HttpPost(uri);
        if (params != null) {
            post.setEntity(new UrlEncodedFormEntity(params, CHARSET));
        }
        if (sendHeaders && headers != null) {
            for (NameValuePair header : headers) {
                post.addHeader(header.getName(), header.getValue());
            }
        }
        return createClient().execute(post);
    }

    /**
     * A multipart post: each parameter as a text part, each file as a file part under its key.
     */
    public static HttpResponse post(String uri, List<NameValuePair> params,
            ConcurrentHashMap<String, UploadFile> files) throws IOException {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
                Charset.forName(CHARSET));
        if (params != null) {
            for (NameValuePair pair : params) {
                entity.addPart(pair.getName(), new StringBody(pair.getValue() == null ? ""
                        : pair.getValue(), Charset.forName(CHARSET)));
            }
        }
        if (files != null) {
            for (Map.Entry<String, UploadFile> file : files.entrySet()) {
                UploadFile upload = file.getValue();
                String type = upload.contentType == null ? "application/octet-stream"
                        : upload.contentType;
                entity.addPart(file.getKey(), new InputStreamBody(upload.inputStream, type,
                        upload.fileName));
            }
        }
        return post(uri, entity);
    }

    public static HttpResponse post(String uri, MultipartEntity entity) throws IOException {
        HttpPost post = new HttpPost(uri);
        post.setEntity(entity);
        return createClient().execute(post);
    }

    private static DefaultHttpClient createClient() {
        BasicHttpParams params = new BasicHttpParams();
        ConnManagerParams.setTimeout(params, TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, CHARSET);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslFactory;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            sslFactory = SSLSocketFactory.getSocketFactory();
        } catch (Exception e) {
            sslFactory = SSLSocketFactory.getSocketFactory();
        }
        registry.register(new Scheme("https", sslFactory, 443));
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }
}
