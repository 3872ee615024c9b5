package android.taobao.windvane.jsbridge;

import android.os.Looper;
import android.taobao.windvane.webview.WVWebView;

import org.json.JSONObject;

/**
 * Stand-in for the callback handle of the maker's hybrid-web SDK (WindVane), which can't be had.
 * The bridge makes one per JS call; a plugin keeps it and calls success when its answer is ready
 * (at once or later, after a tap). The result goes back to the page as
 * window.WindVane.onSuccess(token, result) or onFailure(token, result).
 */
public class WVCallBackContext {
    private final WVWebView webView;
    private final String token;

    WVCallBackContext(WVWebView webView, String token) {
        this.webView = webView;
        this.token = token;
    }

    public void success(WVResult result) {
        callPage("onSuccess", result.toJsonString());
    }

    void error(String ret) {
        WVResult result = new WVResult();
        result.setRet(ret);
        callPage("onFailure", result.toJsonString());
    }

    private void callPage(String function, String json) {
        final String script = "window.WindVane&&window.WindVane." + function + "("
                + JSONObject.quote(token) + "," + json + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            // a web view may only be used from the main thread
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }
}
