/*
 * Carries the contacts tests from sign-in to the contacts tab and through its lists. logIn builds
 * the app's two services in the test, registers their binders with the application shadow and then
 * signs in, so it has to run before any HomePageActivity is built. openContactsTab switches the
 * home pager and hands back the tab's list, and waitForTitles idles the shared main looper until
 * that list shows the expected rows. titlesOf turns adapter rows into strings, which positionOf
 * searches and click taps. pickMembers strings these together to tick members on a child screen
 * and hand its result back to the screen that opened it.
 */
package com.alibaba.aliedu.activity.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.model.service.MessageDataModelService;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.model.service.SendMessageService;
import com.alibaba.aliedu.model.service.SendMessageServiceProxy;
import com.alibaba.aliedu.view.ContactListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tests' way in: a seeded user logs in through the login screen against the server
 * replacement, then the home screen is opened on its contacts tab (AddressListFragment), which
 * syncs the school from the server.
 */
public final class ContactsHome {

    /**
     * These are the credentials the tests sign in with, plus account identities that other tests
     * compare with intent extras, such as the chat address checked against ZHANG.
     */
    static final String WANG_PHONE = "13800000001";
    static final String WANG_PASSWORD = "wang1234";
    static final String WANG = "wanglaoshi@hope-school.example";
    static final String LI = "lilaoshi@hope-school.example";
    static final String ZHANG = "zhangming.jz@hope-school.example";
    static final String LIU = "liuhong.jz@hope-school.example";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ContactsHome() {
    }

    /** Logs a seeded user in through the login screen and on to the home screen. */
    static void logIn(String phone, String password) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Both services are created here in the test, and their binders are returned by
        // onBind(null). They are registered below so that when the app binds with the proxy's
        // intent it connects to these instances.
        SendMessageService sendService = Robolectric.buildService(SendMessageService.class).create().get();
        MessageDataModelService modelService = Robolectric.buildService(MessageDataModelService.class)
                .create().get();
        // The registered intent carries the app's package through setPackage, so it has to match
        // the intent the proxy binds with, package included.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SendMessageServiceProxy.SENDMESSAGE_SERVICE_INTENT).setPackage(app.getPackageName()),
                new ComponentName(app, SendMessageService.class), sendService.onBind(null));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MessageDataModelServiceProxy.MESSAGEDATAMODEL_SERVICE_INTENT)
                        .setPackage(app.getPackageName()),
                new ComponentName(app, MessageDataModelService.class), modelService.onBind(null));
        // Sign-in comes only after both bindings are registered, so the services it reaches
        // through the proxies are already bound.
        AppTestSupport.signIn(phone, password);
    }

    /** The home screen on its contacts tab; returns the tab's list. */
    public static ListView openContactsTab(HomePageActivity home) {
        home.getViewPager().setCurrentItem(HomePageActivity.TAB_CONTACTS);
        // Idling runs the work that the page change posted, so the tab's view exists before it is
        // looked up. The lookup assumes the pager's child at the tab's index is the contacts page.
        ShadowLooper.idleMainLooper();
        return ((ContactListView) home.getViewPager().getChildAt(HomePageActivity.TAB_CONTACTS)
                .findViewById(R.id.contact_listview)).getListView();
    }

    /**
     * The controller loads on its own threads and hands the rows to the screen's handler: the main
     * looper is idled until the list holds every expected title.
     */
    public static List<String> waitForTitles(ListView list, String... expected) throws InterruptedException {
        List<String> titles = new ArrayList<String>();
        // The list fills on other threads, so the deadline is wall-clock time, 15 seconds, and
        // each round both idles the looper and sleeps.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            titles = titlesOf(list.getAdapter());
            // For example, if "A" and "B" are expected and only "A" has arrived, all is false and
            // the loop sleeps and tries again. If no titles are expected, all stays true and the
            // loop returns after the first idle.
            boolean all = true;
            for (String e : expected) {
                all &= titles.contains(e);
            }
            if (all) {
                break;
            }
            Thread.sleep(50);
        }
        // On timeout this returns the last titles it saw, not an exception, so the caller's own
        // assertion reports what was there.
        return titles;
    }

    static List<String> titlesOf(ListAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        // While the list has no adapter yet there are no rows, so pollers just go around again.
        if (adapter == null) {
            return titles;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof GroupViewModel) {
                titles.add(((GroupViewModel) item).getTitle());
            } else if (item instanceof ContactViewModel) {
                titles.add(((ContactViewModel) item).getDisplayName());
            } else {
                // Any other row type falls back to String.valueOf, so a null item reads as "null".
                titles.add(String.valueOf(item));
            }
        }
        return titles;
    }

    public static int positionOf(ListView list, String title) {
        // This returns -1 when the title is absent and the first position when it appears more
        // than once.
        return titlesOf(list.getAdapter()).indexOf(title);
    }

    public static void click(ListView list, int position) {
        // It passes the adapter's own item id, so a listener that reads the id sees the same value
        // a real tap gives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    /**
     * Opens a group of the selection list, ticks the named members in its member list and comes
     * back with them, as the back key does.
     */
    public static void pickMembers(android.app.Activity selection, ListView groups, String group, String... names)
            throws Exception {
        click(groups, positionOf(groups, group));
        // Opening the group starts the member list for a result, and this reads that start from
        // the selection screen's shadow.
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(selection).getNextStartedActivityForResult();
        assertEquals(CompusContactListActivity.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<CompusContactListActivity> members =
                Robolectric.buildActivity(CompusContactListActivity.class, opened.intent).setup();
        ListView list = ((ContactListView) members.get().findViewById(R.id.contact_listview)).getListView();
        List<String> titles = waitForTitles(list, names);
        // Each name is asserted before it is clicked, so a missing member fails here with the
        // titles that were seen, not with a click at -1.
        for (String name : names) {
            assertTrue(titles.toString(), titles.contains(name));
            click(list, positionOf(list, name));
        }
        // The back press makes the member screen set its result, and the result code and intent
        // are read from its shadow.
        members.get().onBackPressed();
        ShadowActivity shadow = Shadows.shadowOf(members.get());
        // The opened intent is passed back so the selection screen receives the result as the
        // answer to that request. Idling then runs whatever the result handling posts.
        Shadows.shadowOf(selection).receiveResult(opened.intent, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
        // The queue of started activities is cleared so that later waits for a started activity do
        // not pick up this one.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }
}
