package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.contacts.ContactsHome;
import com.alibaba.aliedu.activity.contacts.DomainGroupListActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.view.ContactListView;
import com.android.emailcommon.provider.EmailContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 王老师 signs out (我 → 设置 → 退出登录) and 张明爸爸 signs in on the same phone, in the same run
 * of the app: the 我, message and contacts tabs show only 张明爸爸's own data, and the 我 and message
 * tabs also after the app's process is started again from the launcher; 王老师, signing in again,
 * gets his chats back.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private static final String TEACHERS_GROUP = "全体教师";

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
    public void theNextUserSeesOnlyHisOwnData() throws Exception {
        // 王老师's chats with 张明爸爸 and in the teachers' group wait on the server
        NoticeTestSupport.teacherSendsChat(server, "明天见。");
        AppTestSupport.sendItem(server, NoticeTestSupport.WANG_PHONE, 3, NoticeTestSupport.WANG,
                "teachers@hope-school.example", "老师群：周五下午教研会，家长勿看");
        push = NoticeTestSupport.logsInAndSyncs(context, NoticeTestSupport.WANG_PHONE, "wang1234");
        assertTrue(NoticeTestSupport.waitForConversations(TEACHERS_GROUP, "张明爸爸").contains(TEACHERS_GROUP));
        // his sent notice is kept outside his mailboxes
        assertTrue(NoticeTestSupport.teacherSendsToClass(context, "周五下午开家长会。") != null);

        NoticeTestSupport.logsOut(context, push);
        assertEquals(0, EmailContent.count(context, EmailContent.EmailMessage.CONTENT_URI, null, null));
        push = NoticeTestSupport.parentLogsInAndSyncs(context);
        HomePageActivity home = HomePageActivity.getInstance();
        showsOnlyTheParentsData(home);
        // the school on his contacts tab lists none of 王老师's groups
        ListView contacts = ContactsHome.openContactsTab(home);
        ContactsHome.waitForTitles(contacts, "希望小学");
        ContactsHome.click(contacts, ContactsHome.positionOf(contacts, "希望小学"));
        DomainGroupListActivity school = Robolectric.buildActivity(DomainGroupListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView groups = ((ContactListView) school.findViewById(R.id.contact_listview)).getListView();
        assertFalse(ContactsHome.waitForTitles(groups, TEACHERS_GROUP).contains(TEACHERS_GROUP));

        // the app's process is started again from the launcher
        push.destroy();
        AppStateReset.reset();
        NoticeTestSupport.bindServices(context);
        Intent launched = AppTestSupport.route(new Intent(context, Welcome.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(HomePageActivity.class.getName(), launched.getComponent().getClassName());
        HomePageActivity restarted = Robolectric.buildActivity(HomePageActivity.class, launched).setup().get();
        push = Robolectric.buildService(MailPushService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
        showsOnlyTheParentsData(restarted);

        // 王老师 signs in again: his chats come back from the server
        NoticeTestSupport.logsOut(context, push);
        push = NoticeTestSupport.logsInAndSyncs(context, NoticeTestSupport.WANG_PHONE, "wang1234");
        assertTrue(NoticeTestSupport.waitForConversations(TEACHERS_GROUP, "张明爸爸")
                .containsAll(Arrays.asList(TEACHERS_GROUP, "张明爸爸")));
    }

    private static void showsOnlyTheParentsData(HomePageActivity home) throws Exception {
        // his chat with 王老师 is listed once his sync has run; nothing of 王老师's side is
        List<String> conversations = NoticeTestSupport.waitForConversations("王老师");
        assertTrue(conversations.toString(), conversations.contains("王老师"));
        assertFalse(conversations.toString(), conversations.contains(TEACHERS_GROUP));
        assertFalse(conversations.toString(), conversations.contains("张明爸爸"));
        assertTrue(conversations.toString(), Collections.frequency(conversations, "校园服务") <= 1);

        home.findViewById(R.id.tab_me).performClick();
        assertEquals("张明爸爸", String.valueOf(((TextView) home.findViewById(R.id.tv_account_name)).getText()));
        assertEquals("家长", String.valueOf(((TextView) home.findViewById(R.id.vg_role).findViewById(R.id.tv_text2)).getText()));
    }
}
