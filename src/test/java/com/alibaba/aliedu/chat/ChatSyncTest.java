package com.alibaba.aliedu.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.alibaba.aliedu.chat.loader.MoreChatLoader;
import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.service.MailService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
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
 * Chats 李老师 sent to 王老师 on the local server: the push engine's chat sync (ChatSyncAdapter,
 * mailbox 81) stores the newest in the provider, and MoreChatLoader pages back to the older ones.
 * (One test: the push engine is started once per test class.)
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest {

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
    public void setUp() throws Exception {
        server = LocalServer.start();
        ChatSingletons.reset(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void chatsAreSyncedAndOlderOnesLoadedByMoreChatLoader() throws Exception {
        // more than one sync window (20): the oldest ones stay on the server until paged in
        for (int i = 1; i <= 25; i++) {
            sendChat(LI_PHONE, LI_EMAIL, WANG_EMAIL, "第" + i + "条");
            Thread.sleep(2);
        }
        Context context = RuntimeEnvironment.getApplication();
        long chatId = startPushAndSyncChats(context);
        List<String> synced = chatTexts(context, chatId);
        assertTrue(synced.toString(), synced.contains("第25条"));
        assertTrue(synced.toString(), !synced.contains("第1条"));

        String oldest = oldestServerId(context, chatId);
        assertNotNull(oldest);
        final List<ShortMessage> loaded = new ArrayList<ShortMessage>();
        final boolean[] more = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        MoreChatLoader.getInstance(context).loadMoreChats(LI_EMAIL + "/" + WANG_EMAIL, oldest,
                new MoreChatLoader.ILoader() {
                    @Override
                    public void onLoaded(List<ShortMessage> list, boolean hasMore) {
                        loaded.addAll(list);
                        more[0] = hasMore;
                        done.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));

        List<String> older = new ArrayList<String>();
        for (ShortMessage message : loaded) {
            older.add(message.mSnippet);
        }
        assertTrue(older.toString(), older.contains("第1条"));
        assertTrue(chatTexts(context, chatId).contains("第1条"));
        assertEquals(false, more[0]);
    }

    // ---- helpers ----

    /** 王老师 signed in; the push service adds the chat mailbox and syncs it once at once. */
    private long startPushAndSyncChats(Context context) throws Exception {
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

        MailPushService.addCallback(new StatusListener());
        service = Robolectric.buildService(MailPushService.class).create().startCommand(0, 1);

        long chatId = -1;
        for (int i = 0; i < 200 && chatId == -1; i++) {
            chatId = Mailbox.findMailboxOfType(context, account.mId, 81);
            Thread.sleep(50);
        }
        assertTrue("no chat mailbox", chatId != -1);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Long id = syncedMailboxes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (id != null && id == chatId) {
                return chatId;
            }
        }
        throw new AssertionError("the chat mailbox was not synced");
    }

    private static List<String> chatTexts(Context context, long mailboxId) {
        List<String> texts = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                new String[]{"snippet"}, "mailboxKey=?", new String[]{String.valueOf(mailboxId)},
                null);
        try {
            while (c.moveToNext()) {
                texts.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return texts;
    }

    private static String oldestServerId(Context context, long mailboxId) {
        Cursor c = context.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                new String[]{"syncServerId"}, "mailboxKey=?", new String[]{String.valueOf(mailboxId)},
                "timeStamp ASC");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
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
