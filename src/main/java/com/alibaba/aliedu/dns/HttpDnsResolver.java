package com.alibaba.aliedu.dns;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.zenrelin.httpdns.HttpDns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the service hosts through {@link HttpDns}, falling back to the system resolver.
 **/
public class HttpDnsResolver {
    private static HttpDnsResolver instance;

    /* HttpDns客户端实例 */
    private HttpDns httpDns;
    private Context context;
    // 需要试用httpdns解析的host
    private String[] hosts = {
            "auth.service.example",
            "api.service.example",
            "content.service.example",
            "sub.service.example"};

    /**
     * Set by LocalResolveTask on the main thread after its lookup finishes.
     */
    String localIp;
    String localHost;

    public HttpDnsResolver(Context context) {
        this.context = context;

        // initHttpDns must run first, because setHosts calls the client it creates.
        initHttpDns();
        setHosts();

        Log.v("request", "request ip dns init");
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static HttpDnsResolver getInstance(Context context) {
        if (instance == null) {
            instance = new HttpDnsResolver(context);
        }

        return instance;
    }

    private void initHttpDns() {
        httpDns = HttpDns.getInstance();
        httpDns.enableHttpdnsLog(Email.debugMode);
        httpDns.setHttpDnsContext(context);

        Log.v("request", "request ip dns init http");
    }

    private void setHosts(){
        // Four hosts give "h0,h1,h2,h3"; an empty array would throw at hosts[0].
        String host = hosts[0];
        for (int i = 1; i < hosts.length;i++) {
            host = host + "," + hosts[i];
        }

        httpDns.setHosts(host);

        Log.v("request", "request ip dns sethost=" + host);
    }

    /**
     * Serialized, so concurrent callers run the HttpDns and system lookups one at a time.
     * getByName can block on the network, so call this off the main thread.
     */
    public synchronized String resolveUrl(String url) {
        String ip = httpDns.getIpByHttpDns(url);

        if (Email.debugMode) {
            Log.v("request", "request ip=" + ip + " host=" + url);
        }
        if (TextUtils.isEmpty(ip)) {
            // 域名解析失败
            try {
                InetAddress inetAddress = InetAddress.getByName(url);
                if (inetAddress != null) {
                    ip = inetAddress.getHostAddress();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        StringBuilder sb = new StringBuilder("https://");
        sb.append(TextUtils.isEmpty(ip) ? url : ip);

        return sb.toString();
    }

    /**
     * Non-blocking variant: it uses only the HttpDns answer and otherwise keeps the host name.
     */
    public String buildDnsUrl(String url) {
        String ip = httpDns.getIpByHttpDns(url);

        StringBuilder sb = new StringBuilder("https://");
        sb.append(TextUtils.isEmpty(ip) ? url : ip);

        return sb.toString();
    }

    // Task of asynchronous executing local resolving
    class LocalResolveTask extends AsyncTask<String, Void, HostIpPair> {
        @Override
        protected HostIpPair doInBackground(String... params) {
            return resolveLocally(params);
        }

        @Override
        protected void onPostExecute(HostIpPair result) {
            setResult(result);
        }

        /**
         * params[0] is the host. On lookup failure ip stays null, and the pair still carries the
         * host.
         */
        protected HostIpPair resolveLocally(String... params) {
            String ip = null;
            try {
                InetAddress inetAddress = InetAddress.getByName(params[0]);
                ip = inetAddress.getHostAddress();

                Log.v("request", "request ip local=" + ip + " host=" + params[0]);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            HostIpPair pair = new HostIpPair(params[0], ip);
            return pair;
        }

        /**
         * Runs on the main thread through onPostExecute; the super call is AsyncTask's empty
         * default.
         */
        protected void setResult(HostIpPair result){
            super.onPostExecute(result);

            localIp = result.ip;
            localHost = result.host;
        }
    }

    // HOST/IP的映射关系类
    class HostIpPair {
        public HostIpPair(String h, String i) {
            host = h;
            ip = i;
        }

        public String host;
        public String ip;
    }
}
