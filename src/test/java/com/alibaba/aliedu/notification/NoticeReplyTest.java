package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.message.detail.MessageDetailActivity;
import com.alibaba.aliedu.push.MailPushService;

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

import java.util.concurrent.TimeUnit;

/**
 * 张明爸爸 opens 王老师's notice from the home screen (conversation, the school's notice list, the
 * notice's detail) and replies in the detail's reply box; the reply reaches the server as a reply
 * to that notice, which hands it to 王老师's next notice sync.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeReplyTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private ServiceController<MailPushService> push;
    private Application context;

    @Before
    public void setUp() {
        server = LocalServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (push != null) {
            push.destroy();
        }
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void parentRepliesFromTheNoticeDetail() throws Exception {
        NoticeTestSupport.teacherSendsNotice(server, "周三下午开放日，欢迎家长参加。");
        push = NoticeTestSupport.parentLogsInAndSyncs(context);
        HomePageActivity home = HomePageActivity.getInstance();
        ListView conversations = (ListView) home.findViewById(R.id.home_pager).findViewById(R.id.list_view);
        int position = -1;
        for (int i = 0; i < 200 && position < 0; i++) {
            // the models tell the list of changes through a short delay on the main looper
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            for (int j = 0; j < conversations.getAdapter().getCount(); j++) {
                View row = conversations.getAdapter().getView(j, null, conversations);
                if ("希望小学通知".equals(((TextView) row.findViewById(R.id.sender)).getText().toString())) {
                    position = j;
                }
            }
            Thread.sleep(50);
        }
        assertTrue("the notice conversation is not listed", position >= 0);

        // conversation → the school's notice list → the notice
        conversations.performItemClick(conversations.getAdapter().getView(position, null, conversations),
                position, position);
        Intent open = shadowOf(home).getNextStartedActivity();
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ListView received = findList((ViewPager) list.findViewById(R.id.pager), "周三下午开放日");
        assertNotNull("the received tab does not show the notice", received);
        received.performItemClick(received.getAdapter().getView(0, null, received), 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        MessageDetailActivity entry = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        Intent shown = shadowOf(entry).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), shown.getComponent().getClassName());
        NotificationDetailActivity screen = Robolectric.buildActivity(NotificationDetailActivity.class, shown)
                .setup().get();
        ShadowLooper.idleMainLooper();

        // the reply box
        ((EditText) screen.findViewById(R.id.chat_content)).setText("收到，我们会准时参加。");
        screen.findViewById(R.id.send_text).performClick();

        // the reply goes out under the notice and reaches 王老师's notice sync
        String teachers = "";
        for (int i = 0; i < 300 && !teachers.contains("收到，我们会准时参加。"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            teachers = AppTestSupport.firstSync(server, NoticeTestSupport.WANG_PHONE, 30);
        }
        assertTrue(teachers, teachers.contains("收到，我们会准时参加。"));
        assertTrue(teachers, teachers.contains("\"referItemId\""));
    }

    /** The list under root with a row showing this text, or null. */
    private static ListView findList(View root, String text) {
        if (root instanceof ListView && ((ListView) root).getAdapter() != null) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView content = (TextView) list.getAdapter().getView(i, null, list)
                        .findViewById(R.id.message_list_content);
                if (content != null && content.getText().toString().contains(text)) {
                    return list;
                }
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
