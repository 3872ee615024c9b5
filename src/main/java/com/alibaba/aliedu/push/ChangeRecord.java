package com.alibaba.aliedu.push;

/**
 * A message found in another mailbox than the one it was synced into: the sync loop moves it on
 * the server as well (EasSyncService.moveMessage).
 */
public class ChangeRecord extends PushCallback {
    /** The mailbox the message now lives in. */
    public final long mailboxId;

    public ChangeRecord(long _messageId, long _mailboxId) {
        super(_messageId);
        mailboxId = _mailboxId;
    }
}
