package com.alibaba.aliedu.service;

import android.content.Context;
import android.content.Intent;

import com.alibaba.aliedu.push.MailPushService;
import com.android.emailcommon.provider.Account;

/**
 * Starts and stops the mail sync of the signed-in accounts, which MailPushService carries out, and
 * prepares a newly set up account for it.
 */
public class MailService {

    /**
     * Prepares a saved account for syncing: with email, it gets its push mailbox, so that the
     * push engine (and Welcome, which looks the mailbox up at launch) finds it at once. The app
     * syncs no calendar, so calendar asks for nothing. callback, when given, runs when this is
     * done.
     */
    public static void setupAccount(Context context, Account account, boolean email,
            boolean calendar, Runnable callback) {
        if (email && account != null && account.isSaved()) {
            MailPushService.addPushMailbox(context, account.mId);
        }
        if (callback != null) {
            callback.run();
        }
    }

    public static void start(Context context) {
        context.startService(new Intent(context, MailPushService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MailPushService.class));
    }

    /**
     * The accounts have changed: the push engine looks at the accounts and their mailboxes
     * again.
     */
    public static void onAccountsChanged(Context context) {
        MailPushService.kick("accounts changed");
    }
}
