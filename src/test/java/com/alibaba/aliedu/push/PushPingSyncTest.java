package com.alibaba.aliedu.push;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.alibaba.aliedu.localserver.LocalServer;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The push engine against the local server: the signed-in teacher's push mailbox holds the ping
 * stream open; when another teacher sends her a chat, the server pushes a type-800 frame, and the
 * engine syncs her chat mailbox.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPingSyncTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    private static final String WANG_EMAIL = "wanglaoshi@hope-school.example";
    private static final String LI_PHONE = "13800000002";
    private static final String LI_EMAIL = "lilaoshi@hope-school.example";

    private LocalServer server;
    private ServiceController<MailPushService> service;
    private final AppTestSupport.SyncListener listener = new AppTestSupport.SyncListener();

    @Before
    public void setUp() {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    @Test
    public void pingFrame800SyncsTheChatMailbox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // 王老师 is signed in. The server takes the login name in place of a token.
        Account account = AppTestSupport.signInWang(context);
        assertTrue(Mailbox.findMailboxOfType(context, account.mId, 68) != -1);

        service = AppTestSupport.startPush(listener);

        // The push service adds the chat mailbox (81), which is synced once at once.
        long chatId = AppTestSupport.waitForMailbox(context, account.mId, 81);
        assertEquals(chatId, listener.nextSynced(chatId, 20));

        // As after a chat sync, the chat and notice mailboxes now wait for push.
        ContentValues cv = new ContentValues();
        cv.put("syncInterval", -3);
        context.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, chatId),
                cv, null, null);
        long noticeId = AppTestSupport.waitForMailbox(context, account.mId, 82);
        context.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, noticeId),
                cv, null, null);
        Thread.sleep(1000);
        listener.synced.clear();

        // 李老师 sends 王老师 a chat; the server stores it and pushes 800 on 王老师's ping stream.
        AppTestSupport.sendItem(server, LI_PHONE, 3, LI_EMAIL, WANG_EMAIL, "明天的家长会改到下午三点。");

        assertEquals(chatId, listener.nextSynced(chatId, 15));
    }
}
