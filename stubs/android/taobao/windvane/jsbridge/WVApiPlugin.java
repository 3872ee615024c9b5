package android.taobao.windvane.jsbridge;

import android.content.Context;
import android.taobao.windvane.webview.WVWebView;

/**
 * Stand-in for the plugin base of the maker's hybrid-web SDK (WindVane), which can't be had. A
 * plugin is registered under a JS object name with WVPluginManager; each web view makes its own
 * instance on first use and the bridge hands it the page's calls through execute. Returning
 * false tells the page the call failed; returning true means the plugin answers through the
 * callback context (at once or later).
 */
public abstract class WVApiPlugin {
    protected Context mContext;
    protected WVWebView mWebView;

    /** Called by WVWebView when it makes this plugin's instance. */
    public void initialize(Context context, WVWebView webView) {
        this.mContext = context;
        this.mWebView = webView;
    }

    public abstract boolean execute(String action, String params, WVCallBackContext callback);
}
