package com.alibaba.aliedu.windvane;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.taobao.windvane.jsbridge.WVPluginManager;
import android.taobao.windvane.webview.WVWebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.alibaba.aliedu.view.DatePickerView;
import com.alibaba.aliedu.windvane.plugin.PickerPlugin;
import com.alibaba.aliedu.windvane.plugin.PopListPlugin;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A page's calls to "WVUIPopList" and "WVUIPicker" reach the app's PopListPlugin and PickerPlugin
 * through the WindVane bridge, and what is picked goes back to the page's callback. Robolectric's WebView runs no
 * script, so the test hands the bridge the call the page's window.WindVane.call would make.
 */
@RunWith(RobolectricTestRunner.class)
public class WindvanePluginTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void popListCallShowsTheListAndReturnsThePickedItemToThePage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The name registered here is the object name the hybrid URL below addresses.
        WVPluginManager.registerPlugin("WVUIPopList", PopListPlugin.class);
        WVWebView webView = new WVWebView(activity);
        RelativeLayout container = new RelativeLayout(activity);
        container.addView(webView);
        activity.setContentView(container);
        // With this set, the shadow WebView fires its client's page-load callbacks on loadUrl.
        // That is what makes the bridge script asserted below get evaluated.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://apps.example/course.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.WindVane={"));

        // This is a single-choice list of three entries, with the first one preselected.
        String params = "{\"data\":{\"type\":\"single\",\"list\":[\"语文\",\"数学\",\"英语\"],\"selected\":[\"语文\"]}}";
        assertTrue(WVJsBridge.getInstance().callMethod(webView,
                "hybrid://WVUIPopList:7/show?" + URLEncoder.encode(params, "UTF-8")));
        // The popup is looked for only after the main looper has run the tasks the call left.
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());
        ListView list = findList(sheet.getContentView());
        assertEquals(3, list.getCount());
        // Position 1 is "数学", counting 语文 as 0 and 英语 as 2, so "数学" is the string expected back in
        // data.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.WindVane&&window.WindVane.onSuccess(\"7\",";
        assertTrue(script, script.startsWith(prefix));
        // For example, a script made of the prefix, then {"ret":"HY_SUCCESS",...}, then two
        // trailing characters, leaves only the object once both ends are cut.
        JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 2));
        assertEquals("HY_SUCCESS", result.getString("ret"));
        assertEquals("数学", result.getJSONObject("data").getString("string"));
    }

    @Test
    public void datePickerCallReturnsTheShownDateToThePage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WVPluginManager.registerPlugin("WVUIPicker", PickerPlugin.class);
        WVWebView webView = new WVWebView(activity);
        RelativeLayout container = new RelativeLayout(activity);
        container.addView(webView);
        activity.setContentView(container);

        // The year column offers 2014 and 2015, and the month column takes "all". The current
        // value 2015/3 is shown first.
        String params = "{\"currentValue\":[\"2015\",\"3\"],\"data\":{\"year\":[\"2014\",\"2015\"],\"month\":[\"all\"]}}";
        assertTrue(WVJsBridge.getInstance().callMethod(webView,
                "hybrid://WVUIPicker:8/datePicker?" + URLEncoder.encode(params, "UTF-8")));
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        // OK is pressed without turning any column, so the result must equal currentValue: year
        // "2015" and month "3".
        sheet.getContentView().findViewById(DatePickerView.BUTTON_OK_ID).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.WindVane&&window.WindVane.onSuccess(\"8\",";
        assertTrue(script, script.startsWith(prefix));
        JSONObject data = new JSONObject(script.substring(prefix.length(), script.length() - 2)).getJSONObject("data");
        assertEquals("2015", data.getString("year"));
        assertEquals("3", data.getString("month"));

        // a time on the full hour: the minute column starts at 0
        params = "{\"currentValue\":[\"8\",\"0\"],\"data\":{\"hour\":[\"all\"],\"minute\":[\"all\"]}}";
        assertTrue(WVJsBridge.getInstance().callMethod(webView,
                "hybrid://WVUIPicker:9/datePicker?" + URLEncoder.encode(params, "UTF-8")));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup is the one this second call opened, and its answer carries callback id
        // 9.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(DatePickerView.BUTTON_OK_ID).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        script = shadowOf(webView).getLastEvaluatedJavascript();
        prefix = "window.WindVane&&window.WindVane.onSuccess(\"9\",";
        assertTrue(script, script.startsWith(prefix));
        data = new JSONObject(script.substring(prefix.length(), script.length() - 2)).getJSONObject("data");
        assertEquals("8", data.getString("hour"));
        assertEquals("0", data.getString("minute"));
    }

    /**
     * Returns the first ListView found depth first, which may be the view itself or one nested at
     * any level, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
