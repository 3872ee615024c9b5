/*
 * Vertical LinearLayout that hosts a ProgressWebView inside a RelativeLayout filling the remaining
 * height, with an optional WebNaviBar appended below it. Views are built once by setupViews,
 * guarded by initialized; every public method that needs the web view first builds it with default
 * params if needed, so whichever call comes first fixes the params. release removes the children,
 * destroys the web view and drops the context.
 */
package com.alibaba.aliedu.windvane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.taobao.windvane.view.AbstractNaviBar;
import android.taobao.windvane.view.WebNaviBar;
import android.taobao.windvane.webview.ParamsParcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MyHybridViewController extends LinearLayout {
    /**
     * Fixed id given to the layout itself in setupViews.
     */
    public static final int VIEW_ID = 20000;

    protected Context context;
    /**
     * Set only after setupViews finishes; release does not reset it.
     */
    protected boolean initialized = false;

    protected ProgressWebView webView;

    public MyHybridViewController(Context context) {
        super(context);
        this.context = context;
    }

    public MyHybridViewController(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    @SuppressLint("NewApi")
    public MyHybridViewController(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
    }

    public void initWithParams(ParamsParcelable params) {
        // Only the first initialization applies its params; later calls are ignored.
        if (!this.initialized) {
            setupViews(params);
        }
    }

    private void setupViews(ParamsParcelable params) {
        setId(VIEW_ID);
        setOrientation(LinearLayout.VERTICAL);

        ParamsParcelable p = params;
        // A null params object is replaced by a default ParamsParcelable, which is also what the
        // lazy setups pass.
        if (params == null) {
            p = new ParamsParcelable();
        }

        RelativeLayout container = new RelativeLayout(this.context);
        webView = new ProgressWebView(this.context);
        container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 lets the web view container take all space left by other
        // children, such as a navigation bar added below it.
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addView(container);

        applyParams(p);

        this.initialized = true;
    }

    protected void applyParams(ParamsParcelable params) {
        if (params.isNavBarEnabled()) {
            WebNaviBar naviBar = new WebNaviBar(this.context, webView);
            addView(naviBar);
            webView.getWvUIModel().setNaviBar(naviBar);
        }

        if (params.isShowLoading()) {
            webView.getWvUIModel().enableShowLoading();
        }

        if (!params.isJsbridgeEnabled()) {
            // Disables the bridge on the shared instance from getInstance(), not on this web view
            // alone, and nothing here enables it again.
            WVJsBridge.getInstance().setEnabled(false);
        }
    }

    public void loadUrl(String url) {
        if (!this.initialized) {
            setupViews(null);
        }
        webView.loadUrl(url);
    }

    public void postData(String url, byte[] data) {
        if (!this.initialized) {
            setupViews(null);
        }

        // Null or empty data falls back to a plain loadUrl; otherwise the bytes are posted to the
        // url.
        if (data != null && data.length != 0) {
            webView.postUrl(url, data);
        } else {
            webView.loadUrl(url);
        }
    }

    public ProgressWebView getWebView() {
        if (!this.initialized) {
            setupViews(null);
        }
        return webView;
    }

    public void setErrorView(View view) {
        if (!this.initialized) {
            setupViews(null);
        }

        webView.getWvUIModel().setErrorView(view);
    }

    public void setLoadingView(View view) {
        if (!this.initialized) {
            setupViews(null);
        }

        webView.getWvUIModel().setLoadingView(view);
    }

    public void setNaviBar(AbstractNaviBar naviBar) {
        if (!this.initialized) {
            setupViews(null);
        }

        // Each call appends another view after the existing children, in addition to any bar
        // applyParams added.
        addView(naviBar);
        webView.getWvUIModel().setNaviBar(naviBar);
    }

    public void release() {
        // Views are only torn down if they were built; the context is cleared either way.
        if (this.initialized) {
            removeAllViews();
            webView.destroy();
            webView = null;
        }

        this.context = null;
    }
}
