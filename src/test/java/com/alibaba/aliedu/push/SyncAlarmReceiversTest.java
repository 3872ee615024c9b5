package com.alibaba.aliedu.push;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.service.MailService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;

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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sync alarm receivers with the push engine running against the local server: the sync
 * alarm syncs the mailbox a local change waits in, and a mailbox's watchdog alarm restarts the
 * push mailbox's sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAlarmReceiversTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();
    private static final String PHONE = "13800000001";

    private LocalServer server;
    private ServiceController<MailPushService> service;
    private Account account;
    private final LinkedBlockingQueue<Long> syncedMailboxes = new LinkedBlockingQueue<Long>();
    private final LinkedBlockingQueue<Long> listStatus = new LinkedBlockingQueue<Long>();

    @Before
    public void setUp() {
        server = LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // 王老师 is signed in; the server takes the login name in place of a token
        account = new Account();
        account.mDisplayName = "王老师";
        account.mEmailAddress = "wanglaoshi@hope-school.example";
        account.mIsDefault = true;
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        hostAuth.mLogin = PHONE;
        hostAuth.ab = PHONE;
        account.getOrCreateHostAuthSend(context);
        account.save(context);
        MailService.setupAccount(context, account, true, false, null);
        MailPushService.addCallback(new StatusListener());
        service = Robolectric.buildService(MailPushService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    @Test
    public void syncAlarmSyncsTheMailboxWithALocalChange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long chatId = waitForMailbox(context, 81);
        assertEquals(chatId, nextSynced(chatId, 20));
        // the chat mailbox now waits for push, so only a request syncs it again
        ContentValues cv = new ContentValues();
        cv.put("syncInterval", -3);
        context.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, chatId),
                cv, null, null);
        Thread.sleep(1000);
        syncedMailboxes.clear();

        // a chat of the mailbox read here: its original row waits in the updated table
        EmailContent.EmailMessage chat = new EmailContent.EmailMessage();
        chat.mAccountKey = account.mId;
        chat.mMailboxKey = chatId;
        chat.mServerId = "item-1";
        chat.mMessageId = "message-1";
        chat.mMessageType = 3;
        chat.save(context);
        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        context.getContentResolver().update(
                ContentUris.withAppendedId(EmailContent.EmailMessage.UPDATE_URI, chat.mId), read, null, null);

        context.sendBroadcast(new Intent(context, EmailSyncAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(chatId, nextSynced(chatId, 15));
    }

    @Test
    public void watchdogAlarmRestartsThePushMailboxSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long pushId = waitForMailbox(context, 68);
        // the push mailbox's ping is open and its watchdog set
        assertNotNull(listStatus.poll(20, TimeUnit.SECONDS));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = Shadows.shadowOf(am);
        ShadowAlarmManager.ScheduledAlarm watchdog = null;
        for (int i = 0; i < 200 && watchdog == null; i++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
                if (intent.getLongExtra("mailbox", -1) == pushId) {
                    watchdog = alarm;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("no watchdog alarm for the push mailbox", watchdog);
        Thread.sleep(500);
        listStatus.clear();

        // the alarm goes off: its broadcast reaches the receiver
        watchdog.operation.send();
        // the stopped push sync is started afresh (after the engine's short restart hold, on
        // the test's clock) and reports the account's folder list again
        Long again = null;
        for (int i = 0; i < 150 && again == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            again = listStatus.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the push mailbox did not sync again", again);
        assertEquals(account.mId, again.longValue());
    }

    private long waitForMailbox(Context context, int type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            long id = Mailbox.findMailboxOfType(context, account.mId, type);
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

    /** Collects the mailboxes whose sync ended well (status 0) and the folder-list reports. */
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
            listStatus.offer(accountId);
        }
    }
}
