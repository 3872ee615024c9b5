package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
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
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.message.unread.UnreadFactory;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.send.SendType;
import com.alibaba.aliedu.view.ContactListView;
import com.android.emailcommon.mail.Address;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The home screen's message tab lists the school's notice conversation after a notice was sent;
 * a tap opens that school's notice list, whose sent tab shows the notice. On the parent's phone,
 * after his sync, the tab shows the unread count of the teacher's chat and notices, and a long
 * press on the chat pins it to the top or takes it off the list. After 王老师 signs out (我 → 设置 →
 * 退出登录) and 张明爸爸 signs in on the same phone, in the same run of the app, the 我, message and
 * contacts tabs show only 张明爸爸's own data, and the 我 and message tabs also after the app's
 * process is started again from the launcher; 王老师, signing in again, gets his chats back.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

    private static final String TEACHERS_GROUP = "全体教师";

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private Application context;
    private ServiceController<MailPushService> push;

    @Before
    public void setUp() throws Exception {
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
    public void messageTabListsTheNoticeConversationAndOpensItsList() throws Exception {
        NoticeTestSupport.signInTeacher(context);
        ShortMessage message = new ShortMessage();
        message.mMessageType = 1;
        message.mFromList = Address.pack(new Address[] {new Address(NoticeTestSupport.WANG, "王老师")});
        message.mToList = Address.pack(new Address[] {new Address(NoticeTestSupport.PARENT, "张明爸爸")});
        message.mSnippet = "下周一升旗仪式，请穿校服。";
        message.mContentType = 1;
        message.mTimeStamp = System.currentTimeMillis();
        SendManagerFactory.getManager(context, SendType.Notification).sendMessage(message, null);
        assertNotNull(NoticeTestSupport.waitForSentRow(context, message.mSnippet));

        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        ListView list = (ListView) pager.findViewById(R.id.list_view);
        assertNotNull(list);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("no conversation listed", list.getAdapter().getCount() > 0);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView sender = (TextView) row.findViewById(R.id.sender);
            if ("希望小学通知".equals(sender.getText().toString())) {
                position = i;
                // the last notice, after its sender: "王老师: 下周一…"
                assertTrue(((TextView) row.findViewById(R.id.content)).getText().toString()
                        .contains("下周一升旗仪式，请穿校服。"));
            }
        }
        assertTrue("the notice conversation is not listed", position >= 0);

        // a tap opens the school's notice list
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(NoticeTestSupport.DOMAIN, opened.getStringExtra("domain"));

        MessageListActivity notices = Robolectric.buildActivity(MessageListActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager noticePager = (ViewPager) notices.findViewById(R.id.pager);
        assertEquals(2, noticePager.getAdapter().getCount());
        noticePager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        boolean shown = false;
        for (ListView candidate : findLists(noticePager)) {
            for (int i = 0; i < candidate.getAdapter().getCount(); i++) {
                View row = candidate.getAdapter().getView(i, null, candidate);
                TextView content = (TextView) row.findViewById(R.id.message_list_content);
                if (content != null && content.getText().toString().contains("升旗仪式")) {
                    shown = true;
                }
            }
        }
        assertTrue("the sent tab does not show the notice", shown);
    }

    @Test
    public void parentsTabCountsUnreadAndLongPressPinsAndHidesAChat() throws Exception {
        NoticeTestSupport.teacherSendsChat(server, "张明今天表现很好。");
        NoticeTestSupport.teacherSendsNotice(server, "周五下午家长会。");
        push = NoticeTestSupport.parentLogsInAndSyncs(context);
        ListView list = (ListView) HomePageActivity.getInstance().findViewById(R.id.home_pager)
                .findViewById(R.id.list_view);
        int chat = -1;
        int notices = -1;
        for (int i = 0; i < 200 && (chat < 0 || notices < 0); i++) {
            // the models tell the list of changes through a short delay on the main looper
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            chat = rowShowing(list, "张明今天表现很好。");
            notices = rowShowing(list, "周五下午家长会。");
            Thread.sleep(50);
        }
        assertTrue("the chat is not listed", chat >= 0);
        assertTrue("the notices are not listed", notices >= 0);
        // each row's avatar carries its unread count
        assertEquals(1, unreadOf(list, chat));
        assertEquals(1, unreadOf(list, notices));

        // long press on the chat: "置顶聊天" brings it to the top
        longPressAndPick(list, chat, "置顶聊天");
        for (int i = 0; i < 500 && rowShowing(list, "张明今天表现很好。") != 0; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(0, rowShowing(list, "张明今天表现很好。"));
        assertTrue(((AbsConversation) list.getAdapter().getItem(0)).isTop());

        // long press again: "删除该聊天" takes it off the list, the notices stay
        int count = list.getAdapter().getCount();
        longPressAndPick(list, 0, "删除该聊天");
        for (int i = 0; i < 500 && rowShowing(list, "张明今天表现很好。") >= 0; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(-1, rowShowing(list, "张明今天表现很好。"));
        assertEquals(count - 1, list.getAdapter().getCount());
        assertTrue(rowShowing(list, "周五下午家长会。") >= 0);
    }

    /** The position of the conversation row whose last message shows this text, or -1. */
    private static int rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.content)).getText().toString().contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The count on the row's unread mark; 0 without a mark. */
    private static int unreadOf(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        Drawable mark = row.findViewById(R.id.contact_view).getForeground();
        return mark instanceof UnreadFactory.UnreadBadge ? ((UnreadFactory.UnreadBadge) mark).getCount() : 0;
    }

    /** A long press on the row opens its menu (MenuDialog); taps the item with this title. */
    private static void longPressAndPick(ListView list, int position, String title) {
        View row = list.getAdapter().getView(position, null, list);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, position));
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof MenuDialog);
        assertTrue(menu.isShowing());
        ListView items = findLists(menu.getWindow().getDecorView()).get(0);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                ShadowLooper.idleMainLooper();
                assertFalse(menu.isShowing());
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static java.util.List<ListView> findLists(View root) {
        java.util.List<ListView> lists = new java.util.ArrayList<ListView>();
        if (root instanceof ListView) {
            if (((ListView) root).getAdapter() != null) {
                lists.add((ListView) root);
            }
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                lists.addAll(findLists(group.getChildAt(i)));
            }
        }
        return lists;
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
