/*
 * When the alarm broadcast arrives, a background thread reads two provider tables, deleted and
 * updated, limited by MailPushService's sync selection. Rows whose syncServerId equals their
 * messageId are queued for deletion, and every other row adds its mailbox id to a deduplicated
 * list. After both tables are read, all deletions are applied in one batch, then one sync is
 * requested per listed mailbox. If either query returns a null cursor, processing stops and only
 * an error is logged.
 */
package com.alibaba.aliedu.push;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.provider.ProviderUnavailableException;

import java.util.ArrayList;

/**
 * Alarm receiver for app-level sync requests.
 */
public class EmailSyncAlarmReceiver extends BroadcastReceiver {

    /**
     * Order matters: the reads below take mailboxKey from index 0, syncServerId from 1 and
     * messageId from 2.
     */
    final String[] syncProjection = new String[] {"mailboxKey", "syncServerId", "messageId"};
    /**
     * Each delete binds one server id, so every row in that table sharing the id is removed.
     */
    String serverIdSelection = "syncServerId=?";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Queries and batch writes run on a new thread, so onReceive returns as soon as start() is
        // called.
        Thread updateMailThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d("SyncedMessageObserver", "EmailSyncAlarmReceiver :onReceive : ");
                processSyncedMessages(context);
            }
        });
        updateMailThread.start();
    }

    /**
     * Deletes entries whose server id equals their message id and requests a
     * sync of the mailboxes of all other entries.
     */
    private void processSyncedMessages(Context context) {
        // The contains check keeps mailbox ids in first-seen order without repeats; rows in
        // mailboxes 5, 7 and 5 give [5, 7], so two syncs are requested.
        ArrayList<Long> mailboxIds = new ArrayList<Long>();
        ArrayList<String> originalIds = new ArrayList<String>();
        // Deletes from both tables build up here and are applied together after both cursors are
        // read.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver resolver = context.getContentResolver();

        String syncAccountSelection = MailPushService.getSyncSelection();
        try {
            Cursor c = resolver.query(EmailMessage.DELETED_CONTENT_URI, syncProjection, syncAccountSelection,
                    null, null);
            // The exception is caught at the end of the method, so nothing is deleted and no sync
            // is requested.
            if (c == null) {
                throw new ProviderUnavailableException();
            }
            try {
                while (c.moveToNext()) {
                    long mailboxId = c.getLong(0);
                    String serverId = c.getString(1);
                    String messageId = c.getString(2);
                    // For example, serverId "a" with messageId "a" queues a delete, while "a" with
                    // "b" queues that row's mailbox for sync instead.
                    if (!serverId.equals(messageId)) {
                        if (!mailboxIds.contains(mailboxId)) {
                            mailboxIds.add(mailboxId);
                        }
                    } else {
                        // delete this entry
                        ops.add(ContentProviderOperation.newDelete(EmailMessage.DELETED_CONTENT_URI)
                                .withSelection(serverIdSelection, new String[] {
                                        serverId
                                }).build());
                    }
                }
            } finally {
                c.close();
            }
            // Process the second table the same way
            c = resolver.query(EmailMessage.UPDATED_CONTENT_URI, syncProjection, syncAccountSelection,
                    null, null);
            // Failing here drops the deletes already collected from the first table, because the
            // batch is never applied.
            if (c == null) {
                throw new ProviderUnavailableException();
            }
            try {
                while (c.moveToNext()) {
                    long mailboxId = c.getLong(0);
                    String serverId = c.getString(1);
                    String messageId = c.getString(2);
                    if (!serverId.equals(messageId)) {
                        if (!mailboxIds.contains(mailboxId)) {
                            mailboxIds.add(mailboxId);
                        }
                    } else {
                        // delete this entry
                        ops.add(ContentProviderOperation.newDelete(EmailMessage.UPDATED_CONTENT_URI)
                                .withSelection(serverIdSelection, new String[] {
                                        serverId
                                }).build());
                    }
                }
            } finally {
                c.close();
            }

            // The batch runs against the app's resolver under the provider authority. A failure is
            // only printed, and the sync requests below still go out.
            if (ops.size() > 0) {
                Context app = Email.instance;
                try {
                    app.getContentResolver().applyBatch("com.alibaba.aliedu.provider", ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }

            // Syncs are requested only after the deletes have been attempted.
            for (Long id : mailboxIds) {
                MailPushService.requestSync(id, 0);
            }
        } catch (ProviderUnavailableException e) {
            Log.e("EmailSyncAlarmReceiver", "EmailProvider unavailable; aborting alarm receiver");
        }
    }

}
