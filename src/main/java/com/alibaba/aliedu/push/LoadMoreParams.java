package com.alibaba.aliedu.push;

/**
 * Loads a page of older chats (ChatSyncAdapter.loadMore): count and oldestItemId go into the
 * request as the server expects them, as text.
 */
public class LoadMoreParams extends SyncRequest {
    public final long mailboxId;
    public final String count;
    public final String oldestItemId;

    public LoadMoreParams(long _mailboxId, String _count, String _oldestItemId) {
        super(0);
        mailboxId = _mailboxId;
        count = _count;
        oldestItemId = _oldestItemId;
    }
}
