/*
 * A Robolectric test that signs in as a parent account against a local server started for each
 * test. It opens the home screen's me tab and follows the roles row to RolesActivity, built from
 * the intent the click started. It checks that the single role lists the school, that picking it
 * shows the child's class, and that the relation row starts the relation page for a result and
 * keeps it open.
 */
package com.alibaba.aliedu.me;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.contacts.RoleNameChangeActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.me.role.RolesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * My roles, for 张明爸爸 (a parent of 希望小学): the "me" tab's roles row lists his role, and its
 * detail shows the child's class and opens the relation page (RoleNameChangeActivityTest changes
 * the relation there).
 */
@RunWith(RobolectricTestRunner.class)
public class RolesTest {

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
    public void parentRoleListedWithItsDetail() throws Exception {
        AppTestSupport.signIn("13900000001", "zhang1234");
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The me tab is selected and the looper idled before the roles row is looked up.
        home.getViewPager().setCurrentItem(HomePageActivity.TAB_ME);
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.vg_role).performClick();
        Intent next = AppTestSupport.waitForStartedActivity(20000);
        assertEquals(RolesActivity.class.getName(), next.getComponent().getClassName());

        RolesActivity roles = Robolectric.buildActivity(RolesActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) roles.findViewById(R.id.lv_list);
        // The parent has exactly one role.
        assertEquals(1, list.getAdapter().getCount());
        // The row is built straight from the adapter with no recycled view, so the test does not
        // wait for layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("希望小学", ((TextView) row.findViewById(R.id.tv_text2)).getText().toString());

        // a parent's role opens its detail: the child's class and the relation, which opens the
        // relation page for this role
        Shadows.shadowOf(list).performItemClick(0);
        // Lets the detail posted by the item click appear before its fields are read.
        ShadowLooper.idleMainLooper();
        assertEquals("希望小学 一年级一班",
                ((TextView) roles.findViewById(R.id.tv_role_school_class)).getText().toString());
        View relationRow = roles.findViewById(R.id.vg_relation);
        // The relation row is shown for a parent's role.
        assertEquals(View.VISIBLE, relationRow.getVisibility());
        relationRow.performClick();
        Intent change = Shadows.shadowOf(roles).getNextStartedActivityForResult().intent;
        assertEquals(RoleNameChangeActivity.class.getName(), change.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(RoleNameChangeActivity.class, change).setup().get();
        ShadowLooper.idleMainLooper();
        // The relation page stays open after setup, so it took the intent it was given.
        assertTrue(!picker.isFinishing());
    }
}
