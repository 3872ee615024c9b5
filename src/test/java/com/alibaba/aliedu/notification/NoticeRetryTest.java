package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.push.MailPushService;
import com.android.emailcommon.provider.EmailContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * 王老师 sends a class notice while the server is down (after one that went through): the school's
 * notice list marks it failed.
 * The server comes back at the same address with what it held, and the list's "重新发送" sends it
 * to both of the class's parents, without signing in again.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeRetryTest {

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
        push.destroy();
        server.stop();
        AppStateReset.reset();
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
