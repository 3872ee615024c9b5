package com.alibaba.aliedu.push;

/**
 * Loads one attachment of a message (SyncAdapter.loadAttachment).
 */
public class AttachmentRequest extends PushCallback {
    public final long attachmentId;

    public AttachmentRequest(long _messageId, long _attachmentId) {
        super(_messageId);
        attachmentId = _attachmentId;
    }
}
