package android.taobao.windvane.webview;

import android.taobao.windvane.jsbridge.WVJsBridge;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Stand-in for the chrome client of the maker's hybrid-web SDK (WindVane), which can't be had.
 * It takes the page's bridge calls out of prompt(). Subclasses (e.g. for a progress bar) must
 * leave onJsPrompt to this class.
 */
public class WVWebChromeClient extends WebChromeClient {

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (view instanceof WVWebView && WVJsBridge.getInstance().callMethod((WVWebView) view, message)) {
            // the answer goes back through the callback, not as prompt's return value
            result.confirm("");
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }
}
