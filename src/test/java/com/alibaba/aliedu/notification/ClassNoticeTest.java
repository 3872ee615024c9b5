package com.alibaba.aliedu.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.push.MailPushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * 王老师 logs in on the login screen and sends a notice to his class 一年级一班 from the message
 * tab's "+": it reaches both of the class's parents.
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

}
