package com.alibaba.aliedu.push;

/**
 * Loads the full body of a message whose sync brought only a summary; fetchKey is its server
 * item id (SyncAdapter.processRequest(long, String)).
 */
public class FetchRequest extends PushCallback {
    public final String fetchKey;

    public FetchRequest(long _messageId, String _fetchKey) {
        super(_messageId);
        fetchKey = _fetchKey;
    }
}
