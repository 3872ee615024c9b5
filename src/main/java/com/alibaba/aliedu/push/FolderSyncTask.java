package com.alibaba.aliedu.push;

/**
 * Loads the items filed under one server folder of a mailbox: for the notice mailbox (82) the
 * folder is a notice's server id and the items are its replies (NoticeSyncAdapter2.runSync).
 */
public class FolderSyncTask extends MailboxSyncTask {
    public final String folderId;

    public FolderSyncTask(long _mailboxId, String _folderId) {
        super(_mailboxId);
        folderId = _folderId;
    }
}
