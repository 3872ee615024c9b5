package com.alibaba.aliedu.push;

/**
 * An adapter request about one mailbox; the mailbox is loaded from it when the adapter has none
 * yet.
 */
public class MailboxSyncTask extends SyncRequest {
    public final long mailboxId;

    public MailboxSyncTask(long _mailboxId) {
        super(0);
        mailboxId = _mailboxId;
    }
}
