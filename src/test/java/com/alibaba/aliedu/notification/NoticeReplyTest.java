package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.message.MessageListActivity;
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
        // conversation → the school's notice list → the notice
        MessageListActivity list = NoticeTestSupport.openConversation("希望小学通知");
        NotificationDetailActivity screen = NoticeTestSupport.openNotice(list, "周三下午开放日");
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
}
