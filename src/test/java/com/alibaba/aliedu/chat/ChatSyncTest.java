/*
 * Runs the push engine's chat sync against the local server, then pages older chats in through
 * MoreChatLoader. setUp starts the server and resets the chat singletons, and the test sends 25
 * numbered items before signing in. startPushAndSyncChats starts push, waits for the type-81
 * mailbox to exist and then for the listener to report it synced. The test then reads stored
 * snippets, takes the oldest stored server id by timeStamp and asks MoreChatLoader for earlier
 * chats, blocking on a latch the callback releases. tearDown destroys the push service only if it
 * was started, then stops the server and resets app state.
 */
package com.alibaba.aliedu.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.alibaba.aliedu.chat.loader.MoreChatLoader;
import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.push.MailPushService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    private static final String WANG_EMAIL = "wanglaoshi@hope-school.example";
    private static final String LI_PHONE = "13800000002";
    private static final String LI_EMAIL = "lilaoshi@hope-school.example";

    private LocalServer server;
    private ServiceController<MailPushService> service;
    /**
     * Collects mailbox ids as syncs finish; startPushAndSyncChats drains it until the chat
     * mailbox's id appears.
     */
    private final AppTestSupport.SyncListener listener = new AppTestSupport.SyncListener();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        ChatSingletons.reset(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // service stays null when the test fails before push was started, so there is nothing to
        // destroy.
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
            // Every item goes to the same conversation, and its text carries its index, so item 1
            // is the oldest and item 25 the newest.
            AppTestSupport.sendItem(server, LI_PHONE, 3, LI_EMAIL, WANG_EMAIL, "第" + i + "条");
            // A 2 ms pause between sends, so consecutive items are not sent in the same
            // millisecond.
            Thread.sleep(2);
        }
        Context context = RuntimeEnvironment.getApplication();
        long chatId = startPushAndSyncChats(context);
        List<String> synced = chatTexts(context, chatId);
        assertTrue(synced.toString(), synced.contains("第25条"));
        // With the sync window of 20, the first sync stores items 6 to 25 and leaves items 1 to 5
        // on the server, so item 1 must be absent here.
        assertTrue(synced.toString(), !synced.contains("第1条"));

        // The server id of the oldest stored row is the point MoreChatLoader pages back from.
        String oldest = oldestServerId(context, chatId);
        assertNotNull(oldest);
        final List<ShortMessage> loaded = new ArrayList<ShortMessage>();
        // A one-element array, so the anonymous callback can set the flag that the test reads
        // after the latch opens.
        final boolean[] more = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The conversation key is the sender's and the receiver's address joined by a slash,
        // sender first.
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
                        // An error only releases the latch; the assertions below then fail because
                        // the older items are missing.
                        done.countDown();
                    }
                });
        // Waits at most 20 seconds; false means neither callback ran in that time.
        assertTrue(done.await(20, TimeUnit.SECONDS));

        List<String> older = new ArrayList<String>();
        for (ShortMessage message : loaded) {
            older.add(message.mSnippet);
        }
        assertTrue(older.toString(), older.contains("第1条"));
        // The paged-in items are written to the provider too, not only passed to the callback.
        assertTrue(chatTexts(context, chatId).contains("第1条"));
        // Only 25 items exist, so after the first 20 and this page nothing older remains and
        // hasMore must be false.
        assertEquals(false, more[0]);
    }

    // ---- helpers ----

    /** 王老师 signed in; the push service adds the chat mailbox and syncs it once at once. */
    private long startPushAndSyncChats(Context context) throws Exception {
        Account account = AppTestSupport.signInWang(context);
        service = AppTestSupport.startPush(listener);

        long chatId = -1;
        // Up to 200 tries 50 ms apart, about ten seconds, until the mailbox of type 81 exists; -1
        // means it is not there yet.
        for (int i = 0; i < 200 && chatId == -1; i++) {
            chatId = Mailbox.findMailboxOfType(context, account.mId, 81);
            Thread.sleep(50);
        }
        assertTrue("no chat mailbox", chatId != -1);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each poll waits only for the time left before the overall 20-second deadline; sync
            // reports for other mailboxes are skipped, and the loop returns on the first report
            // for the chat mailbox.
            Long id = listener.synced.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (id != null && id == chatId) {
                return chatId;
            }
        }
        throw new AssertionError("the chat mailbox was not synced");
    }

    /**
     * Snippets of every stored message in the mailbox, in the provider's default order; the cursor
     * is closed even when reading fails.
     */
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

    /**
     * Sorting by ascending timeStamp makes the first row the oldest; null is returned when the
     * mailbox holds no messages.
     */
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
}
