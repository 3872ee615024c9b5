package com.alibaba.aliedu.windvane;

import android.content.Context;
import android.taobao.windvane.webview.WVWebChromeClient;
import android.taobao.windvane.webview.WVWebView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.alibaba.aliedu.R;

/**
 * WindVane web view with a thin progress bar along its top edge while a page loads. The bar
 * fades out when the page reaches 100%.
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WVWebView {
    private ProgressBar progressBar;

    public ProgressWebView(Context context) {
        super(context);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        int height = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        addView(progressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));

        // The bridge's chrome client is kept, so the page's plugin calls still arrive.
        setWebChromeClient(new WVWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if (progress < 100) {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setProgress(100);
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.edu_webview_progress);
                    progressBar.startAnimation(animation);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }
}
