package android.taobao.windvane.view;

import android.content.Context;
import android.taobao.windvane.webview.WVWebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Stand-in for the default navigation bar of the maker's hybrid-web SDK (WindVane), which can't
 * be had: back, forward and reload/stop buttons for one web view.
 */
public class WebNaviBar extends AbstractNaviBar implements View.OnClickListener {
    private final WVWebView webView;
    private final Button backButton;
    private final Button forwardButton;
    private final Button reloadButton;
    private boolean loading = false;

    public WebNaviBar(Context context, WVWebView webView) {
        super(context);
        this.webView = webView;
        setOrientation(HORIZONTAL);
        backButton = addButton(context, "后退");
        forwardButton = addButton(context, "前进");
        reloadButton = addButton(context, "刷新");
        stopLoading();
    }

    private Button addButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void startLoading() {
        loading = true;
        reloadButton.setText("停止");
    }

    @Override
    public void stopLoading() {
        loading = false;
        reloadButton.setText("刷新");
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v == forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v == reloadButton) {
            if (loading) {
                webView.stopLoading();
                stopLoading();
            } else {
                webView.reload();
            }
        }
    }
}
