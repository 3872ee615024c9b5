package android.taobao.windvane.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVPluginManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web view of the maker's hybrid-web SDK (WindVane), which can't be had. A
 * WebView with JavaScript on, whose page can call the registered plugins through WVJsBridge
 * (see there for the call format), and whose loading, error and navigation-bar views are driven
 * by its WVUIModel.
 */
public class WVWebView extends WebView {
    private final Context context;
    private final WVUIModel wvUIModel;
    /** This web view's plugin instances, by JS object name. */
    private final Map<String, WVApiPlugin> jsObjects = new HashMap<String, WVApiPlugin>();

    @SuppressLint("SetJavaScriptEnabled")
    public WVWebView(Context context) {
        super(context);
        this.context = context;
        this.wvUIModel = new WVUIModel(this);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WVWebViewClient(wvUIModel));
        setWebChromeClient(new WVWebChromeClient());
    }

    public WVUIModel getWvUIModel() {
        return wvUIModel;
    }

    /**
     * This web view's instance of the plugin registered under name, made on first use; null when
     * no plugin has that name.
     */
    public Object getJsObject(String name) {
        WVApiPlugin plugin = jsObjects.get(name);
        if (plugin == null) {
            plugin = WVPluginManager.createPlugin(name);
            if (plugin != null) {
                plugin.initialize(context, this);
                jsObjects.put(name, plugin);
            }
        }
        return plugin;
    }

    /**
     * Results of activities started for the page. None of the app's plugins starts one, so
     * there is nothing to pass on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void destroy() {
        jsObjects.clear();
        super.destroy();
    }
}
