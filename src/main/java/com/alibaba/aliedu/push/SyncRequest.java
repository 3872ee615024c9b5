package com.alibaba.aliedu.push;

/**
 * A request the mailbox's adapter carries out itself (SyncAdapter.processRequest): loading older
 * chats, loading the replies of a notice.
 */
public class SyncRequest extends PushCallback {

    public SyncRequest(long _messageId) {
        super(_messageId);
    }
}
