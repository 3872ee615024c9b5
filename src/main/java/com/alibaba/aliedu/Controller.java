package com.alibaba.aliedu;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.service.MailService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.GANServiceProxy;
import com.android.emailcommon.utility.AttachmentUris;

/**
 * What the screens ask of the mail side as a whole: start the push, refresh, fetch the replies
 * of a notice, delete the account, log out. The work itself is done by MailPushService and the
 * email provider.
 */
public class Controller {

    private static final String TAG = "Controller";

    /** The mailbox type of notices, whose replies are fetched per notice. */
    private static final int NOTICE_MAILBOX_TYPE = 82;

    private static Controller sInstance;

    private final Context mContext;

    /** Set while an account is being deleted; the launcher waits for it to clear. */
    private volatile boolean mDeletingAccount = false;

    private Controller(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
    }

    public static synchronized Controller getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Controller(context);
        }
        return sInstance;
    }

    /**
     * Starts the push of the mailbox's account with the sync settings of its login; a null
     * mailbox (no account set up) starts nothing.
     */
    public void startMailPush(Mailbox mailbox) {
        if (mailbox == null) {
            Log.d(TAG, "startMailPush: no push mailbox");
            return;
        }
        Account account = Account.restoreAccountWithId(mContext, mailbox.mAccountKey);
        if (account == null) {
            return;
        }
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(mContext);
        MailPushService.create(hostAuth.shouldUseSsl(), hostAuth.mPort).start(mContext, hostAuth);
    }

    /**
     * Syncs every mailbox of the signed-in account now.
     */
    public void refresh() {
        MailPushService.requestSync();
    }

    /**
     * Asks for the replies to the notice with this server id. The notice mailbox's sync service
     * loads a notice's replies when it is handed a FolderSyncTask for it (NoticeSyncAdapter2
     * runSync); MailPushService has no call yet to queue one on that service, so for now the
     * notice mailbox is synced at once instead.
     */
    public void fetchReplyMessages(String noticeServerId) {
        long accountId = Account.getDefaultAccountId(mContext);
        if (accountId == -1) {
            return;
        }
        long mailboxId = Mailbox.findMailboxOfType(mContext, accountId, NOTICE_MAILBOX_TYPE);
        if (mailboxId == -1) {
            return;
        }
        Log.d(TAG, "fetch replies of " + noticeServerId);
        MailPushService.requestSync(mailboxId, 0);
    }

    public boolean isDeletingAccount() {
        return mDeletingAccount;
    }

    public void setDeletingAccount(boolean deleting) {
        mDeletingAccount = deleting;
    }

    /**
     * Deletes the account with everything it holds: its syncs are stopped, the attachment files
     * of its mailboxes removed, and its row deleted (the provider deletes its logins, mailboxes
     * and their messages with it), then its other messages, contacts and conversations. Runs on
     * the caller's thread; isDeletingAccount is true meanwhile.
     */
    public void deleteAccount(long accountId) {
        if (accountId == -1) {
            return;
        }
        setDeletingAccount(true);
        try {
            MailPushService.clearAccountData(accountId);
            Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                    Mailbox.ID_PROJECTION, "accountKey=?",
                    new String[] {Long.toString(accountId)}, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        AttachmentUris.deleteAllMailboxAttachmentFiles(mContext, accountId,
                                c.getLong(0));
                    }
                } finally {
                    c.close();
                }
            }
            mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(Account.CONTENT_URI, accountId), null, null);
            // sent messages are kept outside its mailboxes; its roles, contacts and conversations go too
            mContext.getContentResolver().delete(EmailContent.EmailMessage.CONTENT_URI, "accountKey=?",
                    new String[] {Long.toString(accountId)});
            ContactController.getInstance(mContext).reset();
            ModelManager.getInstance(mContext).rebuild();
            MailService.onAccountsChanged(mContext);
            if (!Email.syncAccountComponents(mContext)) {
                MailService.stop(mContext);
            }
        } finally {
            setDeletingAccount(false);
        }
    }

    /**
     * Signs the current account out: the push stops and its tokens are forgotten, so the server
     * is not reached with them again until the next login. The account's data stays.
     */
    public void logout() {
        MailService.stop(mContext);
        Account account = Account.getDefaultAccount(mContext);
        if (account == null) {
            return;
        }
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(mContext);
        if (hostAuth.isSaved()) {
            ContentValues values = new ContentValues();
            values.putNull("accessToken");
            values.putNull("refreshToken");
            hostAuth.update(mContext, values);
        }
    }

    /**
     * Whether the account checks through the GAN service are off: they are when the app carries
     * no service answering GANServiceProxy's action.
     */
    public boolean isGanDisabled() {
        Intent intent = new Intent(GANServiceProxy.GAN_SERVICE_INTENT_ACTION);
        intent.setPackage(mContext.getPackageName());
        return mContext.getPackageManager().resolveService(intent, 0) == null;
    }
}
