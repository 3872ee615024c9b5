package com.alibaba.aliedu.push;

/**
 * A request queued on one mailbox's sync service (AbstractSyncService.enqueueRequest). The sync
 * loop takes requests off the queue in order and hands each to the adapter by its class; the
 * subclasses carry what each kind of request needs.
 */
public class PushCallback {
    /** The local message the request is about, or 0 when it is about no single message. */
    public final long messageId;

    public PushCallback(long _messageId) {
        messageId = _messageId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[messageId=" + messageId + "]";
    }
}
