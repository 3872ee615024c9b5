/*
 * Drives a sent notice from the send manager to the member-list screen, against a LocalServer
 * started fresh for each test. The test sends a notice and waits until its sent row exists and the
 * notification model can find it. It then posts the open-members event from a bare activity and
 * checks which screen the recorded intent names. That intent builds
 * NotificationMemberListActivity, whose list is polled until its adapter fills, with the header
 * read at position 0 and the parent at position 1. Shared state passes through the application
 * context and the ModelManager and AliEduController singletons.
 */
package com.alibaba.aliedu.notification;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.send.SendType;
import com.android.emailcommon.mail.Address;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The read list of a sent notice: the members event opens NotificationMemberListActivity, which
 * syncs the notice's read marks from the server and lists the parent, who has not read it yet,
 * under "未阅".
 */
@RunWith(RobolectricTestRunner.class)
public class ReadListTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        // The server is started before sign-in and stopped in tearDown, so each test gets its own
        // instance.
        server = LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        // The test runs as the signed-in teacher, and the sender address below uses
        // NoticeTestSupport.WANG to match.
        NoticeTestSupport.signInTeacher(context);
    }

    @After
    public void tearDown() {
        // The server is stopped before AppStateReset.reset() runs, and JUnit runs both even when
        // the test fails.
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void readListShowsTheParentAsUnread() throws Exception {
        ShortMessage message = new ShortMessage();
        message.mMessageType = 1;
        // Address.pack turns the array into the single string that mFromList and mToList hold, and
        // the same is done for the recipient.
        message.mFromList = Address.pack(new Address[] {new Address(NoticeTestSupport.WANG, "王老师")});
        message.mToList = Address.pack(new Address[] {new Address(NoticeTestSupport.PARENT, "张明爸爸")});
        message.mSnippet = "请家长签字后交回回执。";
        message.mContentType = 1;
        message.mTimeStamp = System.currentTimeMillis();
        // Sending is not awaited here, which is why the next line polls for the sent row.
        SendManagerFactory.getManager(context, SendType.Notification).sendMessage(message, null);
        // The snippet text is what the sent row is looked up by.
        String sentId = NoticeTestSupport.waitForSentRow(context, message.mSnippet);
        assertNotNull(sentId);
        // the notice's screen lists it from the notice model, from which the read list is opened
        NHBaseConversationModel notices = (NHBaseConversationModel) ModelManager.getInstance(context)
                .getModel(ConversationType.Notification);
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, and idles the main looper
        // each round so posted main-thread work can run; if the notice never appears the loop just
        // ends.
        for (int i = 0; i < 200 && notices.getNHMessage(sentId) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        // A plain Activity serves as the context the controller starts from, and its shadow
        // records the intent that gets started.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        AliEduController.getInstance(list).postEvent(AliEduController.EventType.OPEN_NOTIFICATION_MEMBERS,
                1, sentId);
        // getNextStartedActivity gives null if the event started nothing, which the next assert
        // catches.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(NotificationMemberListActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the recorded intent, so it receives the extras the event put
        // in.
        NotificationMemberListActivity members = Robolectric.buildActivity(NotificationMemberListActivity.class,
                started).setup().get();
        ListView listView = (ListView) members.findViewById(R.id.member_list);
        // Uses the same 10-second poll, waiting until the adapter exists and has rows, because the
        // read marks are synced asynchronously.
        for (int i = 0; i < 200 && (listView.getAdapter() == null || listView.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ListAdapter adapter = listView.getAdapter();
        assertNotNull("the read list was not loaded", adapter);
        // At least two rows are needed, the header at 0 and the parent at 1; more rows are
        // allowed.
        assertTrue(adapter.getCount() >= 2);
        // Row 0 is a header read through head_name and row 1 is an item read through item_title;
        // passing a null convertView makes getView inflate a fresh view.
        assertEquals("未阅", ((TextView) adapter.getView(0, null, listView).findViewById(R.id.head_name))
                .getText().toString());
        assertEquals("张明爸爸", ((TextView) adapter.getView(1, null, listView).findViewById(R.id.item_title))
                .getText().toString());
    }
}
