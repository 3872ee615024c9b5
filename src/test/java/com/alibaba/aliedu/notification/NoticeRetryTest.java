package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.send.SendManagerFactory;
import com.alibaba.aliedu.send.SendType;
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
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

/**
 * A notice sent while the server can't be reached is marked failed in the school's notice list;
 * its "重新发送" there sends it once the server answers again, and the parent's sync gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeRetryTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        NoticeTestSupport.signInTeacher(context);
    }

    @After
    public void tearDown() {
        System.setProperty(ApiUrls.SERVER_PROPERTY, server.getBaseUrl());
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void failedNoticeIsResentFromTheList() throws Exception {
        String text = "下午的家长会改到礼堂。";
        // nothing listens where the app's server setting now points
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        System.setProperty(ApiUrls.SERVER_PROPERTY, "http://127.0.0.1:" + port);

        ShortMessage message = new ShortMessage();
        message.mMessageType = 1;
        message.mFromList = Address.pack(new Address[] {new Address(NoticeTestSupport.WANG, "王老师")});
        message.mToList = Address.pack(new Address[] {new Address(NoticeTestSupport.PARENT, "张明爸爸")});
        message.mSnippet = text;
        message.mContentType = 1;
        message.mTimeStamp = System.currentTimeMillis();
        SendManagerFactory.getManager(context, SendType.Notification).sendMessage(message, null);
        for (int i = 0; i < 300 && count("messageStatus=4 AND snippet=?", text) == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, count("messageStatus=4 AND snippet=?", text));

        // the server answers again; the school's sent notices show the failed one
        System.setProperty(ApiUrls.SERVER_PROPERTY, server.getBaseUrl());
        Intent open = new Intent(context, MessageListActivity.class).putExtra("domain", NoticeTestSupport.DOMAIN);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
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

        String sentId = NoticeTestSupport.waitForSentRow(context, text);
        assertNotNull("the resent notice was not marked sent", sentId);
        assertEquals(1, count("snippet=?", text));
        assertTrue(NoticeTestSupport.parentSync(server, 30).contains(text));
    }

    private int count(String selection, String text) {
        return EmailContent.count(context, EmailContent.EmailMessage.CONTENT_URI, selection, new String[] {text});
    }
}
