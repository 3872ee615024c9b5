/*
 * Shows one of two legal texts in a full-screen WebView, chosen by an int extra. start builds the
 * intent. onCreate reads the type, defaulting to the agreement, sets the matching title and
 * attaches a WebViewClient that toggles a progress bar while a page loads. It then loads the
 * matching URL. canRefresh must run before loadContent, because loadContent uses the WebView that
 * canRefresh looks up.
 */
package com.alibaba.aliedu.activity.setup.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.activity.setup.AccountSetupActivity;

public class SettingsProtocolActivity extends AccountSetupActivity
        implements View.OnClickListener{
    public static final int TYPE_AGREEMENT = 0;
    public static final int TYPE_DISCLAIMER = 1;
    public static final String EXTRA_TYPE = "type";

    private int type;

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Shows the bar when a page starts and hides it when the page finishes. Both callbacks do
     * nothing while progressBar is null.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
        }

    };

    /**
     * Does nothing for a null context. The type is passed as given; a value other than the two
     * constants gets a blank title and loads no page.
     */
    public static void start(int type, Context ctx) {
        if (ctx != null) {
            Intent intent = new Intent();
            intent.setClass(ctx, SettingsProtocolActivity.class);
            intent.putExtra(EXTRA_TYPE, type);
            ctx.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, so the title bar is removed
        // here, between super.onCreate and setting the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_protocol_activity);

        overridePendingTransition(R.anim.slide_left_enter,R.anim.no_slide);

        // This default applies when the intent has no extras or no type key.
        type = TYPE_AGREEMENT;

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            if (bundle.containsKey(EXTRA_TYPE)) {
                type = bundle.getInt(EXTRA_TYPE);
            }
        }

        setTitleTexts(" ", resolveTitle(), null);

        canRefresh();
        loadContent();
    }

    private String resolveTitle() {
        // A single space remains the title for an unknown type.
        String title = " ";
        switch(type) {
            case TYPE_AGREEMENT:
                title = getString(R.string.alm_settings_protocol_title_agreement);
                break;
            case TYPE_DISCLAIMER:
                title = getString(R.string.alm_settings_protocol_title_disclaimer);
                break;
        }

        return title;
    }

    private void canRefresh() {
        webView = (WebView) findViewById(R.id.browser);
        webView.setWebViewClient(webViewClient);
    }

    private void loadContent() {
        switch(type) {
            case TYPE_AGREEMENT:
                // The agreement is loaded from the server. The disclaimer comes from a file
                // bundled in the app's assets.
                webView.loadUrl(ApiUrls.getAgreementUrl());
                break;

            case TYPE_DISCLAIMER:
                webView.loadUrl("file:///android_asset/copyright.html");
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_slide,R.anim.slide_left_exit);
    }

}
