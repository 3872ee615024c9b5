package android.taobao.windvane.jsbridge;

import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.webview.WVWebView;

import java.net.URLDecoder;

/**
 * Stand-in for the JS bridge of the maker's hybrid-web SDK (WindVane), which can't be had.
 * <p>
 * A page calls a plugin with window.WindVane.call(object, method, params, success, failure); the
 * script that WVWebView puts into each page turns that into the URL
 * hybrid://object:token/method?params (params URI-encoded JSON) and passes it through
 * prompt(), which WVWebView hands to callMethod. The object name picks the web view's instance of
 * the plugin registered under it, the method is the action given to its execute, and the token
 * picks the page's callback when the result comes back.
 */
public class WVJsBridge {
    private static final String TAG = "WVJsBridge";
    public static final String SCHEME = "hybrid://";

    private static WVJsBridge instance;

    private volatile boolean enabled = true;

    public static synchronized WVJsBridge getInstance() {
        if (instance == null) {
            instance = new WVJsBridge();
        }
        return instance;
    }

    /** Switches the bridge off (or on) for every web view: calls are then answered as failed. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Runs a page's call given as a hybrid:// URL on the main thread. Returns false when the URL
     * is not a bridge call, so the web view treats it as usual.
     */
    public boolean callMethod(WVWebView webView, String url) {
        if (url == null || !url.startsWith(SCHEME)) {
            return false;
        }
        String rest = url.substring(SCHEME.length());
        int slash = rest.indexOf('/');
        int colon = rest.indexOf(':');
        if (slash < 0 || colon < 0 || colon > slash) {
            TaoLog.e(TAG, "malformed call " + url);
            return true;
        }
        String objectName = rest.substring(0, colon);
        String token = rest.substring(colon + 1, slash);
        String method = rest.substring(slash + 1);
        String params = "";
        int query = method.indexOf('?');
        if (query >= 0) {
            params = decode(method.substring(query + 1));
            method = method.substring(0, query);
        }

        WVCallBackContext callback = new WVCallBackContext(webView, token);
        if (!enabled) {
            callback.error("HY_NO_PERMISSION");
            return true;
        }
        Object plugin = webView.getJsObject(objectName);
        if (!(plugin instanceof WVApiPlugin)) {
            TaoLog.e(TAG, "no plugin registered as " + objectName);
            callback.error("HY_NO_HANDLER");
            return true;
        }
        if (!((WVApiPlugin) plugin).execute(method, params, callback)) {
            callback.error(WVResult.FAILED);
        }
        return true;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
