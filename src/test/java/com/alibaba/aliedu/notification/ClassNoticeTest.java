package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.newmessage.NotificationUtilities;
import com.alibaba.aliedu.notification.detail.SendNotificationDetailFragment;
import com.alibaba.aliedu.push.MailPushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Scanner;

/**
 * 王老师 logs in on the login screen and sends a notice to his class 一年级一班 from the message
 * tab's "+": it reaches both of the class's parents. From the school's notice list he opens the
 * notice he sent. From the school's homework row (the class has a
 * homework from the start) he sends homework, which reaches the parents.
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
        for (int i = 0; i < 100 && !flags.contains(NotificationUtilities.NOTIFICATION_CURRENT_SUSPEND_ID); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertFalse(detail.isFinishing());
    }

    @Test
    public void homeworkIsSentFromTheHomeworkList() throws Exception {
        // the class's homework from the start makes the school's homework row
        MessageListActivity homework = NoticeTestSupport.openConversation("希望小学作业");
        homework.findViewById(R.id.title_next).performClick();
        String sentId = NoticeTestSupport.sendToClass(context, EditHomeworkDetailActivity.class, "数学：练习册第十二页。");
        assertNotNull("the homework was not sent", sentId);
        // a parent's homework list and its detail
        assertTrue(NoticeTestSupport.parentSync(server, 34).contains("数学：练习册第十二页。"));
        Scanner detail = new Scanner(AppTestSupport.get(server, "/v1/items/detail", NoticeTestSupport.PARENT_PHONE,
                "{\"itemId\":\"" + sentId + "\"}"), "UTF-8").useDelimiter("\\A");
        assertTrue(detail.next().contains("数学：练习册第十二页。"));
    }

}
