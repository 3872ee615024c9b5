package com.alibaba.aliedu.windvane;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.taobao.windvane.jsbridge.WVPluginManager;
import android.taobao.windvane.webview.ParamsParcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.windvane.plugin.NavigationBar;
import com.alibaba.aliedu.windvane.plugin.NavigationPlugin;
import com.alibaba.aliedu.windvane.plugin.PickerPlugin;
import com.alibaba.aliedu.windvane.plugin.PopListPlugin;

import java.util.Map;

/**
 * H5 container for school apps and public-account menus. The page runs in a WindVane web view and
 * can call the app's JS plugins: the picker, the pop list, the navigation bar (title and back) and
 * openPage, which shows a second page over the first one.
 */
public class WindvaneActivity extends MyBaseHybridActivity {
    /** The vertical layout holding the page; NavigationPlugin adds its pages to it. */
    public static final int ROOT_VIEW_ID = 10000;

    protected static final String EXTRA_TITLE = "TITLE";
    private static final String EXTRA_NEED_APPEND_TOKEN = "NEED_APPEND_TOKEN";

    /**
     * Takes the hardware back key first; returns true when it has handled it.
     */
    public interface HardwareBackKeyListener {
        boolean onHardwareBackKey();
    }

    private HardwareBackKeyListener backKeyListener;
    private View backButton;
    private TextView titleView;

    /**
     * @param needAppendToken whether the web token from the server is appended to url as token=
     *            before the page is loaded; a url that already carries a token keeps it
     * @param params container parameters; null for the defaults
     */
    public static void launch(Context context, String url, String title, boolean needAppendToken,
            ParamsParcelable params) {
        Intent intent = new Intent(context, WindvaneActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_NEED_APPEND_TOKEN, needAppendToken);
        intent.putExtra("PARAMS", params);
        context.startActivity(intent);
    }

    static {
        WVPluginManager.registerPlugin("WVUIPicker", PickerPlugin.class);
        WVPluginManager.registerPlugin("WVUIPopList", PopListPlugin.class);
        WVPluginManager.registerPlugin("Edu.WVNavigation", NavigationPlugin.class);
        WVPluginManager.registerPlugin("Edu.WVNavigationBar", NavigationBar.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(getClass().getSimpleName());
        setContentView(R.layout.edu_windvane_activity);

        LinearLayout root = (LinearLayout) findViewById(R.id.windvane_root);
        root.setId(ROOT_VIEW_ID);
        root.addView(viewController, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        titleView = (TextView) findViewById(R.id.title_text);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        // Back goes to the page's navigation bar until openPage takes it over.
        backButton = findViewById(R.id.title_back);
        NavigationBar navBar = (NavigationBar) webView.getJsObject("Edu.WVNavigationBar");
        setBackKeyListener(navBar);
        backButton.setOnClickListener(navBar);

        if (getIntent().getBooleanExtra(EXTRA_NEED_APPEND_TOKEN, false) && !hasToken(url)) {
            new AsyncTask<Void, Void, Map<String, Object>>() {
                @Override
                protected Map<String, Object> doInBackground(Void... params) {
                    return AliEduHttpUtils.getWebToken();
                }

                @Override
                protected void onPostExecute(Map<String, Object> result) {
                    if (viewController == null) {
                        return;
                    }
                    String token = result == null ? null : (String) result.get("webToken");
                    loadPage(token == null ? url : appendToken(url, token));
                }
            }.execute();
        } else {
            loadPage(url);
        }
    }

    private void loadPage(String pageUrl) {
        viewController.postData(pageUrl, postData);
    }

    private static boolean hasToken(String url) {
        return url.contains("?token=") || url.contains("&token=");
    }

    private static String appendToken(String url, String token) {
        return url + (url.contains("?") ? "&token=" : "?token=") + token;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setBackKeyListener(HardwareBackKeyListener listener) {
        backKeyListener = listener;
    }

    public View getBackButton() {
        return backButton;
    }

    @Override
    public void onBackPressed() {
        if (backKeyListener != null && backKeyListener.onHardwareBackKey()) {
            return;
        }
        super.onBackPressed();
    }
}
