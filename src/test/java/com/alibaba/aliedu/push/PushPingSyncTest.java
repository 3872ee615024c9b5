package com.alibaba.aliedu.push;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;

import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.service.MailService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private static final String WANG_PHONE = "13800000001";
    private static final String WANG_EMAIL = "wanglaoshi@hope-school.example";
    private static final String LI_PHONE = "13800000002";
    private static final String LI_EMAIL = "lilaoshi@hope-school.example";

    private LocalServer server;
    private ServiceController<MailPushService> service;
    private final LinkedBlockingQueue<Long> syncedMailboxes = new LinkedBlockingQueue<Long>();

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
        Account account = new Account();
        account.mDisplayName = "王老师";
        account.mEmailAddress = WANG_EMAIL;
        account.mIsDefault = true;
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        hostAuth.mLogin = WANG_PHONE;
        hostAuth.ab = WANG_PHONE;
        account.getOrCreateHostAuthSend(context);
        account.save(context);
        MailService.setupAccount(context, account, true, false, null);
        assertTrue(Mailbox.findMailboxOfType(context, account.mId, 68) != -1);

        MailPushService.addCallback(new StatusListener());
        service = Robolectric.buildService(MailPushService.class).create().startCommand(0, 1);

        // The push service adds the chat mailbox (81), which is synced once at once.
        long chatId = waitForMailbox(context, account.mId, 81);
        assertEquals(chatId, nextSynced(chatId, 20));

        // As after a chat sync, the chat and notice mailboxes now wait for push.
        ContentValues cv = new ContentValues();
        cv.put("syncInterval", -3);
        context.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, chatId),
                cv, null, null);
        long noticeId = waitForMailbox(context, account.mId, 82);
        context.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, noticeId),
                cv, null, null);
        Thread.sleep(1000);
        syncedMailboxes.clear();

        // 李老师 sends 王老师 a chat; the server stores it and pushes 800 on 王老师's ping stream.
        sendChat(LI_PHONE, LI_EMAIL, WANG_EMAIL, "明天的家长会改到下午三点。");

        assertEquals(chatId, nextSynced(chatId, 15));
    }

    private long waitForMailbox(Context context, long accountId, int type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            long id = Mailbox.findMailboxOfType(context, accountId, type);
            if (id != -1) {
                return id;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no mailbox of type " + type);
    }

    /** The next mailbox whose sync ended, skipping others; -1 when none within the time. */
    private long nextSynced(long wanted, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Long id = syncedMailboxes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (id != null && id == wanted) {
                return id;
            }
        }
        return -1;
    }

    /** items/update with one new chat, as the sender's client sends it. */
    private void sendChat(String token, String from, String to, String text) throws Exception {
        String data = "{\"mails\":[{\"action\":1,\"localId\":1,\"referType\":1,\"messageType\":3,"
                + "\"from\":{\"address\":\"" + from + "\"},\"to\":[{\"address\":\"" + to + "\"}],"
                + "\"subject\":\"\",\"date\":" + System.currentTimeMillis() + ",\"bodyHTML\":\""
                + text + "\"}]}";
        String body = "accesstoken=" + URLEncoder.encode(token, "UTF-8") + "&data="
                + URLEncoder.encode(data, "UTF-8");
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + "/v1/items/update")
                .openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = http.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        assertEquals(200, http.getResponseCode());
        InputStream in = http.getInputStream();
        while (in.read() != -1) {
        }
        in.close();
    }

    /** Collects the mailboxes whose sync ended well (status 0). */
    private class StatusListener extends IEmailServiceCallback.Stub {
        @Override
        public void onMailboxStatus(long mailboxId, int statusCode, int progress) throws RemoteException {
            if (statusCode == 0) {
                syncedMailboxes.offer(mailboxId);
            }
        }

        @Override
        public void onSyncFinished() throws RemoteException {
        }

        @Override
        public void onAttachmentStatus(long attachmentId, long messageId, int status, int progress)
                throws RemoteException {
        }

        @Override
        public void onSearchResult(long accountId, String mailboxId, int loadStatus, int totalResults)
                throws RemoteException {
        }

        @Override
        public void onSendMessageStatus(long messageId, int resultStatus) throws RemoteException {
        }

        @Override
        public void onMessageStatus(long messageId, int loadStatus, int progress) throws RemoteException {
        }

        @Override
        public void onMailboxListStatus(long accountId, int statusCode, int progress)
                throws RemoteException {
        }
    }
}
