package com.alibaba.aliedu.push.adapter;

import com.alibaba.aliedu.push.AbstractSyncService;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.push.MailboxRequest;

/**
 * Carries out a MailboxRequest taken off a sync service's queue: the named mailbox is synced by
 * its own service, which MailPushService starts (or, when it is running, sends round again).
 */
public class MailboxSyncTask {
    private final AbstractSyncService service;
    private final MailboxRequest request;

    public MailboxSyncTask(AbstractSyncService _service, MailboxRequest _request) {
        service = _service;
        request = _request;
    }

    public void execute() {
        service.log("sync requested for mailbox ", request.mailboxId);
        MailPushService.requestSync(request.mailboxId, 0);
    }
}
