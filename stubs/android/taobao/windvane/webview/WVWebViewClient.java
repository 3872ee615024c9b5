package android.taobao.windvane.webview;

import android.graphics.Bitmap;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the page client of the maker's hybrid-web SDK (WindVane), which can't be had.
 * Links open in the same web view; hybrid:// URLs (bridge calls made by navigation instead of
 * prompt) go to the bridge. When a page has loaded, the small window.WindVane script that pages
 * use to call plugins is put into it, unless the page brought its own.
 */
class WVWebViewClient extends WebViewClient {

    static final String BRIDGE_SCRIPT = "(function(){"
            + "if(window.WindVane&&window.WindVane.call)return;"
            + "var cbs={},seq=0;"
            + "window.WindVane={"
            + "call:function(obj,method,params,success,failure){"
            + "var t=String(++seq);cbs[t]=[success,failure];"
            + "var p=typeof params==='string'?params:JSON.stringify(params||{});"
            + "prompt('hybrid://'+obj+':'+t+'/'+method+'?'+encodeURIComponent(p),'');},"
            + "onSuccess:function(t,r){var c=cbs[t];delete cbs[t];if(c&&c[0])c[0](r);},"
            + "onFailure:function(t,r){var c=cbs[t];delete cbs[t];if(c&&c[1])c[1](r);}"
            + "};})();";

    private final WVUIModel uiModel;

    WVWebViewClient(WVUIModel uiModel) {
        this.uiModel = uiModel;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (view instanceof WVWebView && WVJsBridge.getInstance().callMethod((WVWebView) view, url)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        uiModel.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(BRIDGE_SCRIPT, null);
        uiModel.onPageFinished();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        uiModel.onReceivedError();
    }
}
