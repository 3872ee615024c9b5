package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.newmessage.NotificationUtilities;
import com.alibaba.aliedu.notification.detail.SendNotificationDetailFragment;
import com.alibaba.aliedu.push.MailPushService;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * 王老师 logs in on the login screen and sends a notice to his class 一年级一班 from the message
 * tab's "+": it reaches both of the class's parents. From the school's notice list he opens the
 * notice he sent; after one of the two parents opened it on his phone (the sync alarm set on the
 * read sends it) and 王老师 signed in again, it counts one of two read and lists that parent under
 * 已阅. From the school's homework row (the class has a homework from the start), beside a notice,
 * he sends homework, which 张明爸爸 finds in his homework list. A notice sent while the server is
 * down (after one that went through) is marked failed in the school's notice list; when the server
 * is back at the same address with what it held, the list's "重新发送" sends it to both parents,
 * without signing in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassNoticeTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private ServiceController<MailPushService> push;
    private Application context;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        push = NoticeTestSupport.logsInAndSyncs(context, NoticeTestSupport.WANG_PHONE, "wang1234");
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
    public void aNoticeToTheClassReachesBothParents() throws Exception {
        assertNotNull("the notice was not sent", NoticeTestSupport.teacherSendsToClass(context, "周五下午开家长会。"));
        for (String parent : new String[] {NoticeTestSupport.PARENT_PHONE, "13900000002"}) {
            assertTrue(parent, AppTestSupport.firstSync(server, parent, 30).contains("周五下午开家长会。"));
        }
    }

    @Test
    public void theTeacherOpensHisSentNotice() throws Exception {
        assertNotNull(NoticeTestSupport.teacherSendsToClass(context, "下周一升旗仪式，请穿校服。"));
        NotificationDetailActivity detail = NoticeTestSupport.openNotice(
                NoticeTestSupport.openConversation("希望小学通知"), "下周一升旗仪式");
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.info_frame)
                instanceof SendNotificationDetailFragment);
        // while it is shown, the notice's notifications are suspended: its id goes into the
        // preferences of the new-message flags, whose listener reads them
        SharedPreferences flags = context.getSharedPreferences(
                NotificationUtilities.NOTIFICATION_FLAG_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < 200 && !flags.contains(NotificationUtilities.NOTIFICATION_CURRENT_SUSPEND_ID); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void homeworkIsSentFromTheHomeworkList() throws Exception {
        // with a notice beside the class's homework, each of the school's rows opens its own list
        assertNotNull("the notice was not sent", NoticeTestSupport.teacherSendsToClass(context, "周三下午大扫除。"));
        MessageListActivity notices = NoticeTestSupport.openConversation("希望小学通知");
        MessageListActivity homework = NoticeTestSupport.openConversation("希望小学作业");
        assertTrue(notices.getModel() != homework.getModel());
        homework.findViewById(R.id.title_next).performClick();
        assertNotNull("the homework was not sent",
                NoticeTestSupport.sendToClass(context, EditHomeworkDetailActivity.class, "数学：练习册第十二页。"));
        // 张明爸爸's homework list and its detail
        NoticeTestSupport.logsOut(context, push);
        push = NoticeTestSupport.parentLogsInAndSyncs(context);
        NotificationDetailActivity detail = NoticeTestSupport.openNotice(
                NoticeTestSupport.openConversation("希望小学作业"), "数学：练习册第十二页。");
        ShadowLooper.idleMainLooper();
        assertNotNull(AppTestSupport.findText(detail.getWindow().getDecorView(), "数学：练习册第十二页。"));
    }

    @Test
    public void oneParentsReadShowsInTheCountAndTheReadList() throws Exception {
        assertNotNull("the notice was not sent", NoticeTestSupport.teacherSendsToClass(context, "周四秋游，请带好水和午餐。"));
        // 张明爸爸 opens it on his phone; the sync alarm set on his read sends it
        NoticeTestSupport.logsOut(context, push);
        push = NoticeTestSupport.parentLogsInAndSyncs(context);
        NoticeTestSupport.openNotice(NoticeTestSupport.openConversation("希望小学通知"), "周四秋游");
        NoticeTestSupport.syncAlarmGoesOff(context);

        // 王老师 signs in again; his first sync brings his sent notice as the server keeps it
        NoticeTestSupport.logsOut(context, push);
        push = NoticeTestSupport.logsInAndSyncs(context, NoticeTestSupport.WANG_PHONE, "wang1234");

        // the sent tab counts one of two read; its count opens the read list
        MessageListActivity list = NoticeTestSupport.openConversation("希望小学通知");
        TextView count = null;
        for (int i = 0; i < 200 && count == null; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            count = AppTestSupport.findText(list.findViewById(R.id.pager), "已阅[1/2]");
        }
        assertNotNull("the sent notice does not count one of two read", count);
        count.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        NotificationMemberListActivity members = Robolectric.buildActivity(NotificationMemberListActivity.class, next)
                .setup().get();
        ListView rows = (ListView) members.findViewById(R.id.member_list);
        for (int i = 0; i < 200 && (rows.getAdapter() == null || rows.getAdapter().getCount() < 4); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // 未阅: 刘红妈妈, then 已阅: 张明爸爸
        assertEquals("已阅", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.head_name))
                .getText().toString());
        assertEquals("张明爸爸", ((TextView) rows.getAdapter().getView(3, null, rows).findViewById(R.id.item_title))
                .getText().toString());
    }

    @Test
    public void theFirstNoticeSentFromTheListShowsInItsSentTab() throws Exception {
        // 李老师's notice to him lists the school's notices; he has sent none, his sent tab is empty
        AppTestSupport.sendItem(server, "13800000002", 1, "lilaoshi@hope-school.example", NoticeTestSupport.WANG,
                "周二下午教研会。");
        MessageListActivity list = NoticeTestSupport.openConversation("希望小学通知");
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        // the list's "+" opens the editor over it; the notice is sent and he is back on the list
        list.findViewById(R.id.title_next).performClick();
        String text = "周五下午开家长会。";
        assertNotNull("the notice was not sent",
                NoticeTestSupport.sendToClass(context, EditNotificationDetailActivity.class, text));
        ListView sent = null;
        for (int i = 0; i < 200 && sent == null; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            sent = NoticeTestSupport.findList(pager, text);
        }
        assertNotNull("the sent tab does not show his first notice", sent);
    }

    @Test
    public void failedNoticeIsResentFromTheList() throws Exception {
        String text = "下午的家长会改到礼堂。";
        // a first notice, sent while the server is up, has the class's members fetched
        assertNotNull(NoticeTestSupport.teacherSendsToClass(context, "明天升旗，请穿校服。"));
        server.stop();
        NoticeTestSupport.teacherWritesToClass(context, text);
        for (int i = 0; i < 300 && count("messageStatus=4 AND snippet=?", text) == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, count("messageStatus=4 AND snippet=?", text));

        // the server is back; the school's sent notices show the failed one
        server.restart();
        MessageListActivity list = NoticeTestSupport.openConversation("希望小学通知");
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        TextView failed = AppTestSupport.findText(pager, "发送失败");
        assertNotNull("the failed notice shows no retry", failed);

        failed.performClick();
        PopupWindow popup = shadowOf(context).getLatestPopupWindow();
        assertNotNull(popup);
        TextView resend = AppTestSupport.findText(popup.getContentView(), "重新发送");
        assertNotNull(resend);
        resend.performClick();

        assertNotNull("the resent notice was not marked sent", NoticeTestSupport.waitForSentRow(context, text));
        assertEquals(1, count("snippet=?", text));
        for (String parent : new String[] {NoticeTestSupport.PARENT_PHONE, "13900000002"}) {
            assertTrue(parent, AppTestSupport.firstSync(server, parent, 30).contains(text));
        }
    }

    private int count(String selection, String text) {
        return EmailContent.count(context, EmailContent.EmailMessage.CONTENT_URI, selection, new String[] {text});
    }
}
