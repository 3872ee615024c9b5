/*
 * Robolectric tests of the school service reminders against a local server. In each test a parent
 * signs in and syncs through NoticeTestSupport, which returns the push service controller; it is
 * kept in push so tearDown can destroy it. The first test finds the 校园服务 row in the home screen's
 * message list, opens the reminder list, and follows a card to its web page. The second test waits
 * for the reminders' notification and replays its tap through the launcher and the home screen to
 * the same list. tearDown restores the time zone that the second test changes.
 */
package com.alibaba.aliedu.activity.feed;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.service.ServiceListActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.notification.NoticeTestSupport;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.windvane.WindvaneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Service reminders on the server replacement: the school service account's reminders reach
 * every user by the push engine's chat sync (service chats, messageType 6). After 张明爸爸 logs
 * in, the message tab's 校园服务 row opens the reminder list, whose card opens its page in the web
 * container with the web token; the reminders' notification opens the app on the same list.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRemindersTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private Application context;
    /**
     * Null until a test signs in, so tearDown destroys it only when it was set.
     */
    private ServiceController<MailPushService> push;
    /**
     * Captured when the test object is built, before any test changes the default, so tearDown can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        server = LocalServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Restored first, so a changed zone can't leak into later tests even if a later step in
        // tearDown throws.
        TimeZone.setDefault(zone);
        if (push != null) {
            push.destroy();
        }
        server.stop();
    }

    @Test
    public void serviceRowOpensTheRemindersAndACardOpensItsPage() throws Exception {
        // The message tab is reached through the home screen's static instance, which the sign-in
        // leaves open.
        push = NoticeTestSupport.parentLogsInAndSyncs(context);
        ListView tab = (ListView) HomePageActivity.getInstance().findViewById(R.id.home_pager)
                .findViewById(R.id.list_view);
        int row = -1;
        // Up to 200 rounds. Each round advances the looper 200 ms and then inflates every position
        // to compare its sender text.
        for (int i = 0; i < 200 && row < 0; i++) {
            // the models tell the list of changes through a short delay on the main looper
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            for (int j = 0; j < tab.getAdapter().getCount(); j++) {
                View view = tab.getAdapter().getView(j, null, tab);
                if ("校园服务".equals(((TextView) view.findViewById(R.id.sender)).getText().toString())) {
                    row = j;
                }
            }
            Thread.sleep(50);
        }
        assertTrue("the service account is not listed", row >= 0);
        // Passes the inflated row view with its position and id, as a tap on the list would.
        tab.performItemClick(tab.getAdapter().getView(row, null, tab), row, row);
        Intent list = AppTestSupport.waitForStartedActivity(10000);
        assertNotNull("the row opened nothing", list);
        assertEquals(ServiceListActivity.class.getName(), list.getComponent().getClassName());

        ServiceListActivity reminders = Robolectric.buildActivity(ServiceListActivity.class, list).setup().get();
        ShadowLooper.idleMainLooper();
        ListView listView = (ListView) reminders.findViewById(R.id.refresh_listview);
        ListAdapter adapter = listView.getAdapter();
        // The two reminders the server holds for this user; the first card must show the checkup
        // title and text.
        assertEquals(2, adapter.getCount());
        View card = adapter.getView(0, null, listView);
        assertNotNull(AppTestSupport.findText(card, "体检通知"));
        assertNotNull(AppTestSupport.findText(card, "本周四上午为全校学生体检，请空腹到校。"));

        card.findViewById(R.id.single_msg).performClick();
        Intent page = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("the card opened nothing", page);
        assertEquals(WindvaneActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("URL");
        // Only the path and the token parameter's presence are checked.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/web/service/checkup?token="));
    }

    /**
     * Sets the default zone so local time is about noon, with offset = (12 − current UTC hour)
     * hours. For example, UTC 03:40 gives +9 h and 12:40 local, and UTC 20:10 gives −8 h and 12:10
     * local. The offset stays between −11 and +12 hours.
     */
    @Test
    public void newRemindersAreNotifiedAndOpenTheirList() throws Exception {
        // midday here, out of the quiet hours (22:00 to 08:00)
        TimeZone.setDefault(new SimpleTimeZone((12 - Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .get(Calendar.HOUR_OF_DAY)) * 3600000, "test"));
        push = NoticeTestSupport.parentLogsInAndSyncs(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Scans every posted notification for up to 400 rounds. String.valueOf keeps a
        // notification without a title from throwing.
        for (int i = 0; i < 400 && notification == null; i++) {
            ShadowLooper.idleMainLooper();
            for (Notification posted : shadowOf(manager).getAllNotifications()) {
                if ("校园服务".equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    notification = posted;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("no notification for the reminders", notification);

        // a tap opens the launcher, which goes through the home screen to the reminder list
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The component is resolved through the package manager and set on the saved intent, so
        // routing starts from the launcher activity it names.
        tap.setComponent(new ComponentName(context,
                context.getPackageManager().resolveActivity(tap, 0).activityInfo.name));
        // The launcher's forwarded intent must name the home screen, which then opens the reminder
        // list.
        Intent home = AppTestSupport.route(tap);
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(HomePageActivity.class, home).setup();
        Intent list = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("the home screen opened no service list", list);
        assertEquals(ServiceListActivity.class.getName(), list.getComponent().getClassName());
        ServiceListActivity reminders = Robolectric.buildActivity(ServiceListActivity.class, list).setup().get();
        // The list reached from the notification must show the same two reminders as the list
        // reached from the tab.
        assertEquals(2, ((ListView) reminders.findViewById(R.id.refresh_listview)).getAdapter().getCount());
    }

}
