package com.alibaba.aliedu.service;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.alibaba.aliedu.push.MailPushService;
import com.android.emailcommon.provider.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The system broadcasts the manifest's receiver takes: boot and storage-ok start the mail
 * service once an account is set up, storage-low stops it; without an account boot starts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailBroadcastProcessorServiceTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void bootAndStorageBroadcastsStartAndStopTheMailService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // no account yet: boot starts nothing
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED).getNextStartedService());

        Account account = new Account();
        account.mDisplayName = "王老师";
        account.mEmailAddress = "wanglaoshi@hope-school.example";
        account.getOrCreateHostAuthRecv(context).mLogin = "13800000001";
        account.getOrCreateHostAuthSend(context);
        account.save(context);

        Intent started = broadcast(Intent.ACTION_BOOT_COMPLETED).getNextStartedService();
        assertNotNull("boot did not start the mail service", started);
        assertEquals(MailPushService.class.getName(), started.getComponent().getClassName());

        Intent stopped = broadcast(Intent.ACTION_DEVICE_STORAGE_LOW).getNextStoppedService();
        assertNotNull("low storage did not stop the mail service", stopped);
        assertEquals(MailPushService.class.getName(), stopped.getComponent().getClassName());

        started = broadcast(Intent.ACTION_DEVICE_STORAGE_OK).getNextStartedService();
        assertNotNull(started);
        assertEquals(MailPushService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Sends the system broadcast to the manifest's receiver and runs the processor service the
     * receiver starts with it; the application's started and stopped services are left for the
     * caller.
     */
    private static ShadowApplication broadcast(String action) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        context.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        Intent forwarded = app.getNextStartedService();
        assertNotNull(action + " did not reach the receiver", forwarded);
        assertEquals(EmailBroadcastProcessorService.class.getName(), forwarded.getComponent().getClassName());
        EmailBroadcastProcessorService service = Robolectric.buildService(EmailBroadcastProcessorService.class,
                forwarded).create().startCommand(0, 1).get();
        // the intent is handled on the service's own worker thread, which stops the service
        for (int i = 0; i < 200 && !Shadows.shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return app;
    }
}
