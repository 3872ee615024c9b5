/*
 * Base activity for web pages. onCreate reads the URL, DATA and PARAMS extras, builds a
 * MyHybridViewController from the params and keeps its web view. Lifecycle callbacks and activity
 * results are forwarded to that web view. Page create, enter, leave and destroy events are
 * reported to TBS under the name stored by createPage.
 */
package com.alibaba.aliedu.windvane;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.windvane.webview.ParamsParcelable;

import com.alibaba.aliedu.util.ComponentNames;
import com.taobao.statistic.TBS;

public abstract class MyBaseHybridActivity extends Activity implements Handler.Callback {
    protected Handler handler;
    protected MyHybridViewController viewController;
    protected ProgressWebView webView;
    protected String url = null;
    /**
     * Raw request body from the DATA extra; this class only stores it alongside url.
     */
    protected byte[] postData = null;
    private String pageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ParamsParcelable params = (ParamsParcelable) intent.getParcelableExtra("PARAMS");

        url = intent.getStringExtra("URL");
        postData = intent.getByteArrayExtra("DATA");

        // Bound to the main looper with this activity as callback; handleMessage returns false, so
        // subclasses override it to handle messages.
        handler = new Handler(Looper.getMainLooper(), this);

        viewController = new MyHybridViewController(this);
        // Builds the controller's views now with the intent's params, so the later getWebView call
        // returns that web view instead of building one with defaults.
        viewController.initWithParams(params);

        webView = viewController.getWebView();
    }

    protected void createPage(String name) {
        pageName = ComponentNames.simplifyName(name);
        TBS.Page.create(pageName);
    }

    @Override
    protected void onDestroy() {
        // The controller is released before super.onDestroy, destroying the web view while the
        // activity is still alive.
        viewController.release();
        viewController = null;

        super.onDestroy();

        TBS.Page.destroy(pageName);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            // The web view resumes before the activity's own onResume and pauses before its
            // onPause, keeping it in step with the activity.
            webView.onResume();
        }

        super.onResume();

        TBS.Page.enter(pageName);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }

        super.onPause();

        TBS.Page.leave(pageName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webView != null) {
            // super is not called, so every activity result goes only to the web view.
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
