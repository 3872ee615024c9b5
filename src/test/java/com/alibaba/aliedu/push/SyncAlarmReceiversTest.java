package com.alibaba.aliedu.push;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.alibaba.aliedu.localserver.LocalServer;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    private LocalServer server;
    private ServiceController<MailPushService> service;
    private Account account;
    private final AppTestSupport.SyncListener listener = new AppTestSupport.SyncListener();

    @Before
    public void setUp() {
        server = LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // 王老师 is signed in; the server takes the login name in place of a token
        account = AppTestSupport.signInWang(context);
        service = AppTestSupport.startPush(listener);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    @Test
    public void syncAlarmSyncsTheMailboxWithALocalChange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long chatId = AppTestSupport.waitForMailbox(context, account.mId, 81);
        assertEquals(chatId, listener.nextSynced(chatId, 20));
        // the chat mailbox now waits for push, so only a request syncs it again
        ContentValues cv = new ContentValues();
        cv.put("syncInterval", -3);
        context.getContentResolver().update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, chatId),
                cv, null, null);
        Thread.sleep(1000);
        listener.synced.clear();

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
        assertEquals(chatId, listener.nextSynced(chatId, 15));
    }

    @Test
    public void watchdogAlarmRestartsThePushMailboxSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long pushId = AppTestSupport.waitForMailbox(context, account.mId, 68);
        // the push mailbox's ping is open and its watchdog set
        assertNotNull(listener.listStatus.poll(20, TimeUnit.SECONDS));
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
        listener.listStatus.clear();

        // the alarm goes off: its broadcast reaches the receiver
        watchdog.operation.send();
        // the stopped push sync is started afresh (after the engine's short restart hold, on
        // the test's clock) and reports the account's folder list again
        Long again = null;
        for (int i = 0; i < 150 && again == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            again = listener.listStatus.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the push mailbox did not sync again", again);
        assertEquals(account.mId, again.longValue());
    }
}
