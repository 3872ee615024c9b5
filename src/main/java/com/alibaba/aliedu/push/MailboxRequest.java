package com.alibaba.aliedu.push;

/**
 * Asks for a sync of another mailbox of the same account, from within a running sync
 * (push.adapter.MailboxSyncTask).
 */
public class MailboxRequest extends PushCallback {
    public final long mailboxId;

    public MailboxRequest(long _mailboxId) {
        super(0);
        mailboxId = _mailboxId;
    }
}
