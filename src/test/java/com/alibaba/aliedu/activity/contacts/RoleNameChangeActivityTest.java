/*
 * Tests the parent role-name page under Robolectric in three cases. In the first, an account row
 * written straight into the contacts provider leads the page to list every role from the
 * role_name_list array and mark exactly one. In the second, a real login and contacts sync against
 * a LocalServer are followed by picking a role, and the server's new name comes back as the page's
 * result. In the third, an account with no row closes the page at once. A fresh ContactController
 * singleton is forced before each test.
 */
package com.alibaba.aliedu.activity.contacts;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.RoleNameModel;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.view.ContactListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * A parent's role-name page lists the parent roles and marks the one the parent's account in the
 * contacts provider already carries; a new one is saved on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RoleNameChangeActivityTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Before
    public void freshController() throws Exception {
        // The controller is a singleton holding the first context; each test gets one of its own.
        Field instance = ContactController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void listsTheRolesAndMarksTheAccountsOwn() {
        // The account row is inserted straight into the provider, so this test needs no server;
        // the display name ends in the role the page should mark.
        ContentValues account = new ContentValues();
        account.put("account_name", "p1@school.example");
        account.put("account_display_name", "张明妈妈");
        account.put("school_name", "实验小学");
        account.put("account_type", 1);
        account.put("account_deleted", 0);
        account.put("domain_id", "d1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), account);

        Intent intent = RoleNameChangeActivity.createIntentWithAccount(RuntimeEnvironment.getApplication(),
                "p1@school.example");
        ActivityController<RoleNameChangeActivity> controller =
                Robolectric.buildActivity(RoleNameChangeActivity.class, intent).setup();
        // One idle pass lets the page load the account and build its list before it is inspected.
        ShadowLooper.idleMainLooper();
        RoleNameChangeActivity activity = controller.get();
        assertFalse(activity.isFinishing());

        ListView list = ((ContactListView) activity.findViewById(R.id.contact_listview)).getListView();
        String[] roles = activity.getResources().getStringArray(R.array.role_name_list);
        // One row per entry of the role array, in the same order, as checked item by item below.
        assertEquals(roles.length, list.getAdapter().getCount());
        int marked = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RoleNameModel model = (RoleNameModel) list.getAdapter().getItem(i);
            assertEquals(roles[i], model.getRoleName());
            if (model.isSelect()) {
                marked++;
                // The marked role is the one that ends the account's display name.
                assertEquals("妈妈", model.getRoleName());
            }
        }
        // Exactly one role is marked, never none or several.
        assertEquals(1, marked);
    }

    /**
     * 张明爸爸 logs in, his contacts sync, and he picks "爷爷" on the page (as his role's detail in
     * the me tab opens it): the server names him after his child and the suffix, and the page
     * hands that name back.
     */
    @Test
    public void aParentsNewRoleNameIsSavedOnTheServer() throws Exception {
        // Only this test needs a server, so it is started here and stopped, together with the
        // state reset, in finally even when an assertion fails.
        LocalServer server = LocalServer.start();
        try {
            // Logs in as the parent whose contacts sync supplies the account the page looks up.
            ContactsHome.logIn("13900000001", "zhang1234");
            HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
            ContactsHome.waitForTitles(ContactsHome.openContactsTab(home), "一年级一班");

            RoleNameChangeActivity page = Robolectric.buildActivity(RoleNameChangeActivity.class,
                    RoleNameChangeActivity.createIntentWithAccount(home, ContactsHome.ZHANG)).setup().get();
            ListView list = ((ContactListView) page.findViewById(R.id.contact_listview)).getListView();
            // The first role is marked for this parent before anything is picked.
            assertTrue(((RoleNameModel) list.getAdapter().getItem(0)).isSelect());
            // Row 2 is the role this test picks; picking it sends the change and the page finishes
            // when the server answers, within 10 s.
            ContactsHome.click(list, 2);
            long end = System.currentTimeMillis() + 10000;
            while (!page.isFinishing() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue(page.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());
            // The returned name is the child's name followed by the picked role, as the server
            // forms it.
            assertEquals("张明爷爷", Shadows.shadowOf(page).getResultIntent().getStringExtra("role_name"));
        } finally {
            server.stop();
            AppStateReset.reset();
        }
    }

    @Test
    public void anUnknownAccountClosesThePage() {
        // No account row exists for this name, so the page has nothing to show and finishes during
        // setup.
        Intent intent = RoleNameChangeActivity.createIntentWithAccount(RuntimeEnvironment.getApplication(),
                "nobody@school.example");
        RoleNameChangeActivity activity =
                Robolectric.buildActivity(RoleNameChangeActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }
}
