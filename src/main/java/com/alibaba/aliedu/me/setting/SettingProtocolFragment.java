package com.alibaba.aliedu.me.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.fragment.BaseSlideFragment;

public class SettingProtocolFragment extends BaseSlideFragment{
    public static final int TYPE_AGREEMENT = 0;
    public static final int TYPE_DISCLAIMER = 1;
    public static final String ARG_TYPE = "type";

    private WebView webView;
    /**
     * Both page callbacks check this for null, so page events leave it alone while it is unset.
     */
    private ProgressBar progressBar;
    /**
     * Set in createContentView before any load or title lookup reads it.
     */
    private int type;

    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(progressBar != null){
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(progressBar != null){
                // INVISIBLE rather than GONE, so the bar keeps its layout space after a load
                // finishes.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(SettingProtocolFragment.class.getSimpleName());
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.aliedu20_setting_protocol, null);

        webView = (WebView) rootView.findViewById(R.id.browser);
        webView.setWebViewClient(webViewClient);
        // Starts as the agreement, so a missing bundle or a missing key still loads a page.
        type = TYPE_AGREEMENT;
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            if(bundle.containsKey(ARG_TYPE)) {
                type = bundle.getInt(ARG_TYPE);
            }
        }

        // Must come after the type lookup, because the load switches on type.
        pickImageFromGallery();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is recomputed from type on every resume.
        setTitleBarTexts(" ", launchCamera(), " ");
    }

    /**
     * Any type other than the two constants keeps the single-space title.
     */
    private String launchCamera(){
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

    /**
     * The agreement loads the server's page and the disclaimer a bundled asset; any other type
     * loads nothing.
     */
    private void pickImageFromGallery(){
        switch(type) {
            case TYPE_AGREEMENT:
                webView.loadUrl(ApiUrls.getAgreementUrl());
                break;

            case TYPE_DISCLAIMER:
                webView.loadUrl("file:///android_asset/copyright.html");
                break;
        }
    }
}
