package com.alibaba.aliedu.activity.feed;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.aliedu.apps.MoreAppsActivity;
import com.alibaba.aliedu.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app centre, which nothing in the app opens, from its manifest entry: after 王老师 logs in it
 * lists his role's school apps from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;

    @Before
    public void startServer() {
        server = LocalServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void appCentreListsTheRolesApps() throws Exception {
        AppTestSupport.signIn("13800000001", "wang1234");

        Activity apps = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        assertNotNull("the app centre shows no app", waitForText(apps, "签到请假"));
        assertNotNull(waitForText(apps, "健康管理"));
    }

    private static View waitForText(Activity activity, String text) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            View found = findViewWithText(activity.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static View findViewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
