/*
 * Receives system broadcasts that the receiver forwards and handles them one at a time on the
 * IntentService worker thread, so no broadcast work runs on the receiver's main thread. Each
 * broadcast arrives wrapped in an intent with the internal receiver action and is dispatched by
 * its original action. Boot runs the one-time initialization, starts mail sync and refreshes
 * services. Low storage stops MailService and restored storage starts it again, and account
 * changes notify MailService and refresh services. The one-time initialization keeps an init level
 * in AppSettings so that each upgrade step runs once per install.
 */
package com.alibaba.aliedu.service;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.aliedu.AppSettings;
import com.alibaba.aliedu.Email;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

public class EmailBroadcastProcessorService extends IntentService {
    private final static String secretCode = "36245";
    private final static String secretCodeAction = "android.provider.Telephony.SECRET_CODE";
    private final static String broadcastReceiverAction = "broadcast_receiver";

    /**
     * Wraps the received broadcast as EXTRA_INTENT under the internal action; onHandleIntent
     * unwraps only intents that carry that action.
     */
    public static void enqueueBroadcast(Context context, Intent intent) {
        Intent i = new Intent(context,EmailBroadcastProcessorService.class);
        i.setAction(broadcastReceiverAction);
        i.putExtra(Intent.EXTRA_INTENT, intent);
        context.startService(i);
    }

    public EmailBroadcastProcessorService() {
        super(EmailBroadcastProcessorService.class.getName());
        // With redelivery on, an intent whose handling was cut short because the process was
        // killed is delivered again once the service restarts.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (broadcastReceiverAction.equals(intent.getAction())) {
            // This is the original broadcast, and its action, not the wrapper's, selects the
            // branch below.
            Intent receiverdIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            String action = receiverdIntent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                handleBootCompleted();
            } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
                MailService.stop(this);
            } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                startMailServiceIfEnabled();
            } else if (secretCodeAction.equals(action)
                    && secretCode.equals(receiverdIntent.getData().getHost())) {
                // Secret code: nothing to do
            } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
                handleAccountsChanged();
            }
        } else if (devicePolicyAction.equals(intent.getAction())) {
            // The message code is read but not acted upon
            intent.getIntExtra(messageCodeExtra, -1);
        }
    }

    /**
     * MailService starts only when syncAccountComponents returns true; otherwise this does
     * nothing.
     */
    private void startMailServiceIfEnabled() {
        if (Email.syncAccountComponents(this)) {
            MailService.start(this);
        }
    }

    /**
     * Initialization runs before the mail service starts, so IMAP account flags are already
     * upgraded when sync begins.
     */
    private void handleBootCompleted() {

        // One-time initialization.
        runOneTimeInit();

        startMailServiceIfEnabled();

        EmailServiceUtils.refreshServices(this);
    }

    /**
     * Perform a one-time initialization.
     */
    private void runOneTimeInit() {
        // Levels are ordered, and each step runs only when the stored level is below its own
        // number; the highest level reached is stored once at the end. Example: stored 0 runs both
        // steps and stores 2; stored 1 runs only the IMAP upgrade and stores 2; stored 2 runs
        // nothing and writes nothing.
        final int INIT_LEVEL = 1;  // Current init level
        final int UPGRADE_IMAP_FLAGS = 2;

        AppSettings prefs = AppSettings.getInstance(this);
        int currentInitLevel = prefs.getInitLevel();

        // Level to store once initialization is done
        int tentativeLevel = currentInitLevel;

        if (currentInitLevel < INIT_LEVEL) {
            Log.i("Email", "Onetime initialization: " + INIT_LEVEL);
            tentativeLevel = INIT_LEVEL;
        }

        // Update the flags of all IMAP accounts.
        if (currentInitLevel < UPGRADE_IMAP_FLAGS) {
            Log.i("Email", "Onetime initialization: " + UPGRADE_IMAP_FLAGS);
            upgradeImapFlags(this);
            tentativeLevel = UPGRADE_IMAP_FLAGS;
        }

        // Writing only on change avoids a preference write on every boot once all steps are done.
        if (tentativeLevel != currentInitLevel) {
            prefs.setInitLevel(tentativeLevel);
            Log.i("Email", "Onetime initialization: completed.");
        }
    }

    /**
     * Walks every account row and skips rows whose HostAuth, looked up by the id in column 6, has
     * a protocol other than "imap". For the rest it rewrites the flags value read from column 8
     * and updates that account by its id from column 0.
     */
    static void upgradeImapFlags(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Account.CONTENT_URI, Account.CONTENT_PROJECTION,
                null, null, null);
        try {
            while (c.moveToNext()) {
                // Find IMAP accounts
                HostAuth ha = HostAuth.restoreWithId(context, c.getLong(6));
                if (!"imap".equals(ha.mProtocol)) {
                    continue;
                }

                // Clear bits 0x4 and 0x8 of the account flags, then set 0x8
                int flags = c.getInt(8);
                // Example: flags 0x5 becomes 0x1 after the mask and 0x9 after setting 8; flags 0xC
                // becomes 0x8.
                flags = flags &~ 0xc;
                flags = flags | 8;

                ContentValues values = new ContentValues();
                values.put("flags", flags);
                long id = c.getLong(0);
                resolver.update(ContentUris.withAppendedId(Account.CONTENT_URI, id), values, null, null);
            }
        } finally {
            // The cursor is closed even if a lookup or update throws partway through the loop.
            c.close();
        }
    }

    private void setComponentEnabled(Class<?> componentClass, boolean enabled) {
        final ComponentName componentName = new ComponentName(this, componentClass.getName());
        final PackageManager p = getPackageManager();
        final int enabledState = (enabled)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        p.setComponentEnabledSetting(componentName, enabledState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Called when the set of system accounts has changed.
     */
    private void handleAccountsChanged() {
        Log.i("Email", "System accounts updated.");
        MailService.onAccountsChanged(this);
        EmailServiceUtils.refreshServices(this);
    }

    // Intent Action/Extra strings
    private static final String devicePolicyAction = "com.alibaba.aliedu.devicepolicy";
    private static final String messageCodeExtra = "message_code";
}
