package com.alibaba.aliedu.activity.feed;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.alibaba.aliedu.apps.MoreAppsActivity;
import com.alibaba.aliedu.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertNotNull("the app centre shows no app", AppTestSupport.waitForText(apps, "签到请假"));
        assertNotNull(AppTestSupport.waitForText(apps, "健康管理"));
    }


}
