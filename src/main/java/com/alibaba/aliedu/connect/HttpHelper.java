/*
 * Sends blocking HTTP requests and returns the response body as a string. The three request
 * methods each build a request from a base URI and name-value pairs, get a fresh client from
 * createClient, and execute it. They read the body only on status 200 and shut that client's
 * connection manager down in a finally block, so no pooled connection outlives the call. Being
 * static synchronized, they serialize on the class lock, so only one runs at a time. The two
 * factory methods share pool, timeout, protocol and scheme settings and differ only in where their
 * timeouts come from.
 */
package com.alibaba.aliedu.connect;

import android.util.Log;

import com.loopj.android.http.MySSlSocketFactory;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
    private static HttpClient client;

    private final static String version = "1.4.1";
    private static final int defaultMaxConnections = 10;
    /**
     * Milliseconds: 60 * 1000 gives 60 seconds. createClientWithManager uses this for the pool
     * wait, the connect and the read timeouts alike.
     */
    private static final int defaultSocketTimeout = 60 * 1000;
    private static final int defaultMaxRetries = 5;
    private static final int defaultSocketBufferSize = 8192;
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ENCODING_GZIP = "gzip";
    /**
     * These two are read on every createClientWithManager call, so a change only affects clients
     * built afterwards. createClientWithTimeouts reads maxConnections but takes its timeouts from
     * its arguments.
     */
    private static int maxConnections = defaultMaxConnections;
    private static int socketTimeout = defaultSocketTimeout;

    private static final String LOG_TAG = HttpHelper.class.getSimpleName();

    /**
     * Posts the pairs as a UTF-8 form body. It returns the body on status 200 and "" otherwise.
     * errorCode must be non-null with at least one slot, because the catch blocks write
     * errorCode[0]: 1 for a connect or read timeout, 2 for a refused connection, 3 for any other
     * IOException. On success or a non-200 reply, errorCode is left as the caller set it.
     */
    public static synchronized String post(String uri, List<NameValuePair> param, int[] errorCode) {
        String jsonString = ""; // return ""
        HttpPost httpPost = new HttpPost(uri);
        DefaultHttpClient client = (DefaultHttpClient) createClient();
        try {
            // An unsupported charset would raise an IOException here and end up as error code 3.
            httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
            Log.d(LOG_TAG, "uri = " + uri + ", req = " + httpPost.toString());

            // This query-string copy is only logged and never sent. Values are appended unencoded,
            // with a trailing '&'; for example, a=1, b=2 gives "uri?a=1&b=2&".
            String browserReq = uri + "?";
            for (NameValuePair nv : param) {
                browserReq += nv.getName() + "=" + nv.getValue() + "&";
            }

            Log.d(LOG_TAG, "Browser request = " + AliEduHttpUtils.maskPassword(browserReq));

            HttpResponse httpResponse = client.execute(httpPost);
            // A non-200 reply is not an exception, so the method still returns "" with errorCode
            // untouched.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
            Log.d(LOG_TAG, "response code = " + httpResponse.getStatusLine().getStatusCode());
            Log.d(LOG_TAG, "response jsonString = " + jsonString);
            return jsonString;

        } catch (SocketTimeoutException e) {
            Log.d(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 1;
            return jsonString;
        } catch (ConnectTimeoutException e) {
            Log.d(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 1;
            return jsonString;
        } catch (ConnectException e) {
            Log.e(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 2;
            return jsonString;
        } catch (IOException e) {
            Log.e(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 3;
            return jsonString;
        } finally {
            // This runs on every path, including after return, and frees the sockets of the client
            // built for this single call.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends the pairs in the query string and the file at filePath as the multipart part
     * "logFile". It returns the body on status 200, else "", and uses the same errorCode scheme as
     * post. The extra Exception catch also maps runtime failures inside the try to 3.
     */
    public static synchronized String uploadFile(String uri, List<NameValuePair> param,
            String filePath, int[] errorCode) {
        String jsonString = ""; // return ""
        String upLoadList = "";
        // Runs before the try, so a failure while encoding a value here is not caught below.
        // URLEncoder form-encodes the value: a value "a b" becomes "a+b", and the string keeps a
        // trailing '&'.
        for (NameValuePair maskPwd : param) {
            upLoadList += maskPwd.getName() + "=" + URLEncoder.encode(maskPwd.getValue()) + "&";
        }
        String mpHttpPostUrl = uri + "?" + upLoadList;
        HttpPost httpPost = new HttpPost(mpHttpPostUrl);
        DefaultHttpClient client = (DefaultHttpClient) createClient();

        try {

            MultipartEntity mpEntity = new MultipartEntity();
            // The file is not opened here. A missing file only surfaces when the entity is written
            // during execute, and then takes one of the catch paths.
            FileBody fileBody = new FileBody(new File(filePath));

            mpEntity.addPart("logFile", fileBody);

            httpPost.setEntity(mpEntity);

            Log.d(LOG_TAG, "uri = " + uri + ", req = " + httpPost.toString());

            String browserReq = uri + "?";
            for (NameValuePair nv : param) {
                browserReq += nv.getName() + "=" + URLEncoder.encode(nv.getValue()) + "&";
            }

            Log.d(LOG_TAG, "Browser request = " + AliEduHttpUtils.maskPassword(browserReq));

            HttpResponse httpResponse = client.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
            Log.d(LOG_TAG, "response code = " + httpResponse.getStatusLine().getStatusCode());
            Log.d(LOG_TAG, "response jsonString = " + jsonString);
            return jsonString;

        } catch (SocketTimeoutException e) {
            Log.d(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 1;
            return jsonString;
        } catch (ConnectTimeoutException e) {
            Log.d(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 1;
            return jsonString;
        } catch (ConnectException e) {
            Log.e(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 2;
            return jsonString;
        } catch (IOException e) {
            Log.e(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 3;
            return jsonString;
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception = " + e.getMessage());
            errorCode[0] = 3;
            return jsonString;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Appends the pairs as an encoded query string and issues a GET. Unlike post and uploadFile,
     * it returns null on a non-200 reply or on failure, and it reports no error code.
     */
    public static synchronized String get(String uri, List<NameValuePair> param) {
        String jsonString = null; // stays null unless the status is 200
        int index = 0;
        String fullUri = uri;
        for (NameValuePair pair : param) {
            Log.d(LOG_TAG, "pair.name = " + pair.getName() + ", pair.value = " + pair.getValue());
            if (index == 0) {
                fullUri += "?";
            } else {
                fullUri += "&";
            }
            fullUri += URLEncoder.encode(pair.getName());
            fullUri += "=";
            // String.valueOf turns a null value into the text "null" rather than throwing.
            fullUri += URLEncoder.encode(String.valueOf(pair.getValue()));
            index++;
        }
        Log.d(LOG_TAG, "uri = " + uri + " param = " + fullUri);
        DefaultHttpClient httpClient = createClient();
        try {
            URL url = new URL(fullUri);
            // The multi-argument URI constructor quotes characters that are illegal in the path. A
            // missing port arrives as -1 and is left out.
            URI encodedURI = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), null, null);
            if (url.getQuery() != null) {
                // The query is already form-encoded above, so it is appended as is rather than
                // passed to the constructor, which would quote its '%' signs a second time.
                encodedURI = new URI(encodedURI.toASCIIString() + "?" + url.getQuery());
            }
            HttpGet httpGet = new HttpGet(encodedURI);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                jsonString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }
            Log.d(LOG_TAG, "response code = " + httpResponse.getStatusLine().getStatusCode());
            Log.d(LOG_TAG, "response jsonString = " + jsonString);
            return jsonString;
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "exception = " + e.getMessage());
            return jsonString;
        } catch (IOException e) {
            Log.e(LOG_TAG, "exception = " + e.getMessage());
            return jsonString;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Builds a client with the class's 60-second timeouts and connection limits.
     */
    public static DefaultHttpClient createClient() {
        return createClientWithManager(null);
    }

    // the passed manager is not used; a new one is always created
    public static DefaultHttpClient createClientWithManager(ThreadSafeClientConnManager httpConnectionManager) {
        // The pool allows maxConnections connections per route and defaultMaxConnections in total.
        // With the defaults, both are 10.
        BasicHttpParams httpParameters = new BasicHttpParams();

        ConnManagerParams.setTimeout(httpParameters, socketTimeout);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRouteBean(maxConnections));
        ConnManagerParams.setMaxTotalConnections(httpParameters, defaultMaxConnections);
        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
        HttpConnectionParams.setConnectionTimeout(httpParameters, socketTimeout);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        HttpConnectionParams.setSocketBufferSize(httpParameters, defaultSocketBufferSize);
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpParameters,String.format("android-async-http/%s (http://loopj.com/android-async-http)", version));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If creating or loading the key store throws, the catch registers https with the default
        // socket factory without setting the hostname verifier. Every path still registers http on
        // 80 and both https schemes on 443.
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            schemeRegistry.register(new Scheme("https", sf, 443));
            schemeRegistry.register(new Scheme("httpts", SSLSocketFactory.getSocketFactory(), 443));
            httpConnectionManager = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
            // Each call builds a new connection manager, which the caller must shut down when
            // done, as the request methods do in finally.
            return new DefaultHttpClient(httpConnectionManager, httpParameters);
        } catch (Exception e) {
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            schemeRegistry.register(new Scheme("httpts", SSLSocketFactory.getSocketFactory(), 443));
            httpConnectionManager = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
            return new DefaultHttpClient(httpConnectionManager, httpParameters);
        }

    }

    /**
     * Same setup as createClientWithManager, but the timeouts come from the caller.
     * connectionTimeout bounds both the pool wait and the connect, and socketTimeout bounds reads.
     */
    public static DefaultHttpClient createClientWithTimeouts(int connectionTimeout, int socketTimeout) {
        BasicHttpParams httpParameters = new BasicHttpParams();

        // The socketTimeout parameter hides the static field of that name, so the read timeout set
        // below is the caller's value.
        ConnManagerParams.setTimeout(httpParameters, connectionTimeout);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRouteBean(maxConnections));
        ConnManagerParams.setMaxTotalConnections(httpParameters, defaultMaxConnections);
        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        HttpConnectionParams.setSocketBufferSize(httpParameters, defaultSocketBufferSize);
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpParameters, String.format("android-async-http/%s (http://loopj.com/android-async-http)", version));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ThreadSafeClientConnManager httpConnectionManager;

        // try the verifying https socket factory, fall back to the default one
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            schemeRegistry.register(new Scheme("https", sf, 443));
            schemeRegistry.register(new Scheme("httpts", SSLSocketFactory.getSocketFactory(), 443));
            httpConnectionManager = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
            return new DefaultHttpClient(httpConnectionManager, httpParameters);
        } catch (Exception e) {
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            schemeRegistry.register(new Scheme("httpts", SSLSocketFactory.getSocketFactory(), 443));
            httpConnectionManager = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
            return new DefaultHttpClient(httpConnectionManager, httpParameters);
        }

    }

}
