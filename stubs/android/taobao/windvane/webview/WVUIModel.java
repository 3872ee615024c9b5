package android.taobao.windvane.webview;

import android.taobao.windvane.view.AbstractNaviBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Stand-in for the page-state views of the maker's hybrid-web SDK (WindVane), which can't be
 * had. It shows a loading view while a page loads (when enabled), an error view when loading
 * fails (when one is set), and tells the navigation bar when loading starts and stops. Loading
 * and error views go into the web view's parent, over the web view.
 */
public class WVUIModel {
    private final WVWebView webView;
    private boolean showLoading = false;
    private View loadingView;
    private View errorView;
    private AbstractNaviBar naviBar;

    WVUIModel(WVWebView webView) {
        this.webView = webView;
    }

    public void enableShowLoading() {
        showLoading = true;
    }

    public void setLoadingView(View view) {
        loadingView = view;
    }

    public void setErrorView(View view) {
        errorView = view;
    }

    public void setNaviBar(AbstractNaviBar naviBar) {
        this.naviBar = naviBar;
    }

    void onPageStarted() {
        hide(errorView);
        if (showLoading) {
            if (loadingView == null) {
                loadingView = new ProgressBar(webView.getContext());
            }
            show(loadingView);
        }
        if (naviBar != null) {
            naviBar.startLoading();
        }
    }

    void onPageFinished() {
        hide(loadingView);
        if (naviBar != null) {
            naviBar.stopLoading();
        }
    }

    void onReceivedError() {
        hide(loadingView);
        show(errorView);
    }

    private void show(View view) {
        if (view == null) {
            return;
        }
        if (view.getParent() == null && webView.getParent() instanceof ViewGroup) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((ViewGroup) webView.getParent()).addView(view, params);
        }
        view.setVisibility(View.VISIBLE);
    }

    private void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
