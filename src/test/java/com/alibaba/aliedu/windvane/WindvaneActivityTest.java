package com.alibaba.aliedu.windvane;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.taobao.windvane.webview.WVWebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.aliedu.R;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The WindVane container loads its page, and the page's calls reach the app's plugins it
 * registers: the navigation bar sets the title and answers the page, and openPage shows a second
 * page over the first, which the back key closes again. Robolectric's WebView runs no script, so
 * the test hands the bridge the calls the page's window.WindVane.call would make.
 */
@RunWith(RobolectricTestRunner.class)
public class WindvaneActivityTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void pageCallsReachTheContainersPlugins() throws Exception {
        // as the discover tab opens a WindVane app (its page already carrying the web token)
        String url = "https://apps.example/course.html?token=wt1&ver=2.0&support=windvane&ex_ver=1";
        // A plain host Activity lets its shadow record the intent launch starts. The test activity
        // is built from exactly that intent, so whatever launch put in it reaches
        // WindvaneActivity's onCreate.
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        WindvaneActivity.launch(from, url, "课程表", true, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        WindvaneActivity activity = Robolectric.buildActivity(WindvaneActivity.class, intent).setup().get();

        MyHybridViewController controller = (MyHybridViewController) activity.findViewById(MyHybridViewController.VIEW_ID);
        WVWebView webView = controller.getWebView();
        // The container is expected to load the URL as given, query string included.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        TextView title = (TextView) activity.findViewById(R.id.title_text);
        assertEquals("课程表", title.getText().toString());

        // The parameters are JSON, URL-encoded into the query. The "3" after the object name is
        // the callback id, which the expected onSuccess prefix repeats.
        String params = URLEncoder.encode("{\"data\":{\"title\":\"本周课程\"}}", "UTF-8");
        assertTrue(WVJsBridge.getInstance().callMethod(webView, "hybrid://Edu.WVNavigationBar:3/setTitle?" + params));
        assertEquals("本周课程", title.getText().toString());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.WindVane&&window.WindVane.onSuccess(\"3\",";
        assertTrue(script, script.startsWith(prefix));
        // The JSON result lies between the prefix and the script's last two characters.
        assertEquals("HY_SUCCESS", new JSONObject(script.substring(prefix.length(), script.length() - 2)).getString("ret"));

        params = URLEncoder.encode("{\"data\":{\"url\":\"https://apps.example/lesson.html\"}}", "UTF-8");
        assertTrue(WVJsBridge.getInstance().callMethod(webView, "hybrid://Edu.WVNavigation:4/openPage?" + params));
        // The openPage effects are checked only after the main looper has run its pending tasks.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) activity.findViewById(WindvaneActivity.ROOT_VIEW_ID);
        // The first container is hidden with GONE rather than removed, which lets the back key
        // show it again.
        assertEquals(View.GONE, controller.getVisibility());
        WVWebView page = findOtherWebView(root, webView);
        assertNotNull(page);
        assertEquals("https://apps.example/lesson.html", shadowOf(page).getLastLoadedUrl());

        // The first back press closes the page opened above and shows the container again. With no
        // page left above it, the second press finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, controller.getVisibility());
        assertEquals(null, findOtherWebView(root, webView));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Searches depth first and returns the first WVWebView that is not main. When the view is
     * main, the search returns null without looking inside it. WVWebView is checked before
     * ViewGroup, so the search never descends into any web view.
     */
    private static WVWebView findOtherWebView(View view, WVWebView main) {
        if (view instanceof WVWebView) {
            return view == main ? null : (WVWebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WVWebView found = findOtherWebView(group.getChildAt(i), main);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
