package com.alibaba.aliedu.service;

import android.content.Context;
import android.content.Intent;

import com.alibaba.aliedu.push.MailPushService;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.service.IEmailServiceCallback;

/**
 * Access to the app's sync service (MailPushService) for the screens and receivers.
 */
public class EmailServiceUtils {

    /**
     * Starts the sync service if it is not running.
     */
    public static void startSyncService(Context context) {
        context.startService(new Intent(context, MailPushService.class));
    }

    /**
     * Starts the services an account needs once it is set up: the sync service, which then
     * starts the account's push.
     */
    public static void startServices(Context context) {
        startSyncService(context);
        MailPushService.kick("account set up");
    }

    /**
     * Lets a running sync service take up changed accounts.
     */
    public static void refreshServices(Context context) {
        MailPushService.kick("refresh");
    }

    /**
     * The sync service for a client; callback, when given, receives the sync status reports.
     * setSyncEnabled(mailboxId, ...) has the mailbox synced now (SendMessageHelper asks for the
     * outbox this way to get pending messages sent), starting the service if need be; the flag
     * is not looked at.
     */
    public static IEmailService getService(final Context context, IEmailServiceCallback callback) {
        MailPushService.addCallback(callback);
        return new IEmailService.Stub() {
            @Override
            public void setSyncEnabled(long mailboxId, boolean enabled) {
                context.startService(new Intent(context, MailPushService.class)
                        .putExtra("mailbox", mailboxId));
            }
        };
    }
}
