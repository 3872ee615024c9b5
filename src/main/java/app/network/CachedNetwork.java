/*
 * Wraps a synchronous network client behind get and post calls. The constructor picks one delegate
 * Network from NetworkType. Every public call goes through send, which has buildRequest turn the
 * URL, header map and optional byte body into a RequestImpl, then blocks on the delegate's
 * syncSend. A null response is reported as a statistics event and logged, then returned unchanged,
 * so callers must null-check the Response.
 */
package app.network;

import android.content.Context;

import anetwork.channel.IBodyHandler;
import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.anet.ANetwork;
import anetwork.channel.degrade.DegradableNetwork;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.HttpNetwork;
import anetwork.channel.ssl.ISslCallback;
import anetwork.channel.stat.NetworkStat;
import anetwork.channel.statist.StatisticsUtil;

import app.network.util.UrlEncoder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mtopsdk.common.ut.util.UTAdapterUtil;
import mtopsdk.common.util.TBSdkLog;

import org.apache.http.message.BasicHeader;

/**
 * 网络请求封装,支持GET和POST请求
 *
 */
public class CachedNetwork {
    private static final String LOG_TAG = "NCache";
    /**
     * Delegate that carries every request; assigned once in the constructor and checked for null
     * in send.
     */
    Network                     network = null;

    private final static String METHOD_POST = "POST";
    private final static String METHOD_GET = "GET";

    /**
     * Clears the NetworkStat record for this URL; it is static because it reaches the stat store
     * through NetworkStat.getNetworkStat() and uses no instance state.
     */
    public static void resetStat(String url) {
        NetworkStat.getNetworkStat().reset(url);
    }

    /**
     * Chooses the delegate built in the constructor: http gives HttpNetwork, spdy gives ANetwork
     * and degrage gives DegradableNetwork.
     */
    public enum NetworkType {
        http, spdy, degrage;
    };

    public CachedNetwork(Context context) {
        this(context, NetworkType.degrage);
    }

    public CachedNetwork(Context context, NetworkType type) {
        // A null type falls back to degrage, as does the default branch, so every constructor path
        // leaves network non-null.
        if (type == null) {
            type = NetworkType.degrage;
        }

        switch (type) {
            case http:
                network = new HttpNetwork(context);
                break;
            case spdy:
                network = new ANetwork(context);
                break;
            case degrage:
                network = new DegradableNetwork(context);
                break;
            default:
                network = new DegradableNetwork(context);
        }
    }

    public static boolean isSupported(String url) {
        return true;
    }

    /**
     * GET with no body and no SSL callback; retry becomes the request's retry count.
     */
    public Response get(String url, Map<String, String> headers, boolean redirect, boolean cache, int retry) {

        return send(url, headers, null, redirect, cache, retry, METHOD_GET, null);
    }

    public Response get(String url, Map<String, String> headers, boolean redirect, boolean cache, int retry,
                        ISslCallback sslcallback) {
        return send(url, headers, null, redirect, cache, retry, METHOD_GET, sslcallback);
    }

    /**
     * POST always uses a retry count of 3, and the stream flag is handed to send in the position
     * of its cache parameter.
     */
    public Response post(String url, Map<String, String> headers, final byte[] body, boolean redirect,
                         boolean stream) {
        return send(url, headers, body, redirect, stream, 3, METHOD_POST, null);
    }

    public Response post(String url, Map<String, String> headers, final byte[] body, boolean redirect, boolean stream,
                         ISslCallback sslcallback) {
        return send(url, headers, body, redirect, stream, 3, METHOD_POST, sslcallback);
    }

    private Response send(String url, Map<String, String> headers, final byte[] body, boolean redirect, boolean cache,
                          int retry, String method, ISslCallback sslcallback) {
        // The request is built before the delegate check, so a bad URL is logged even when there
        // is no delegate to send it.
        Request request = buildRequest(url, headers, body, redirect, retry, method, sslcallback);
        Response response = null;
        if (network != null) {
            // Blocks the calling thread until the delegate returns; the second argument is passed
            // as null.
            response = network.syncSend(request, null);
            if (response == null) {
                try {
                    // Host stays empty when buildRequest could not parse the URL, so the report
                    // still goes out for a request with no URL.
                    String host = "";
                    if (request.getURL() != null) {
                        host = request.getURL().getHost();
                    }
                    UTAdapterUtil.commit("Page_Net_Exception",
                            65114,
                            251,
                            "rt",
                            host,
                            StatisticsUtil.getArgsMap("Request returns null for url: " + url, null));
                } catch (Throwable e) {
                    // Reporting failures are caught here, so send still returns the null response
                    // instead of throwing.
                    TBSdkLog.e(LOG_TAG, "UT error.", e);
                }
            }
        } else {
            // With no delegate nothing is sent and null is returned.
            TBSdkLog.e(LOG_TAG, "delegate network error");
        }
        return response;
    }

    private Request buildRequest(String url, Map<String, String> headers, final byte[] body, boolean redirect,
                                 int retry, String method, ISslCallback sslcallback) {
        RequestImpl request = new RequestImpl();
        try {
            // The URL is encoded before parsing; if parsing throws, the error is only logged and
            // the request continues with no URL set.
            String urlNew = UrlEncoder.encode(url);
            request.setUrL(new URL(urlNew));
        } catch (MalformedURLException e) {
            TBSdkLog.e(LOG_TAG, "url", e);
        }

        if (headers != null) {
            // Each map entry becomes one BasicHeader; a null map skips setHeaders entirely.
            List headerList = new ArrayList();
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                headerList.add(new BasicHeader(key, headers.get(key)));
            }
            request.setHeaders(headerList);
        }
        if (body != null) {
            // Hands the body out in buffer-sized chunks, keeping the read position in offset
            // across calls.
            request.setBodyHandler(new IBodyHandler() {
                int offset = 0;
                boolean finished = false;

                @Override
                public boolean a() {
                    return finished;
                }

                @Override
                public int a(byte[] b) {
                    // Copies the smaller of the buffer length and the bytes left: a 10-byte body
                    // read with a 4-byte buffer returns 4, 4, then 2.
                    int readCnt = 0;
                    if (b != null) {
                        int left = body.length - offset;
                        if (b.length > left) {
                            readCnt = left;
                        } else {
                            readCnt = b.length;
                        }
                        System.arraycopy(body, offset, b, 0, readCnt);
                        offset += readCnt;
                        // finished is set only on a call where the buffer is longer than what
                        // remained, as on the third call in the 10-byte example.
                        if (b.length > left) {
                            finished = true;
                        }
                    } else {
                        // A null buffer ends the body at once and reports 0 bytes read.
                        finished = true;
                        TBSdkLog.e(LOG_TAG, "IBodyHandler read() callback param data is null ");
                    }

                    return readCnt;
                }
            });
        }
        request.setFollowRedirects(redirect);
        request.setRetryTime(retry);
        request.setMethod(method);
        request.setSslCallback(sslcallback);

        return request;
    }
}
