package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.push.syncapi.converter.MailConverter;
import com.alibaba.aliedu.push.syncapi.entity.AliAddress;
import com.alibaba.aliedu.push.syncapi.entity.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知及通知的回复。Read by Gson from the items of a notice sync reply (folder type 30) and of a
 * reply load, and sent in the "mails" list of an items update (UpdateRequestNotice). A reply
 * carries the notice's itemId in referItemId; mask lists the parent/student pairs the notice was
 * sent to.
 */
public class Notice extends Item {
    public String itemId;
    public String messageId;
    public String referItemId;
    public AliAddress from;
    public List<AliAddress> to;
    public String subject;
    public String bodyPlain;
    public Boolean read;
    public Long date;
    public int contentType;
    public int messageType;
    public Boolean isHide;
    public Integer noticeReplyCount;
    public List<Attach> attachList;
    public List<NoticeAddress> mask;

    public Notice() {
    }

    /**
     * A notice or reply of the local outbox to send; localId is the local message id.
     */
    public Notice(int action, ShortMessage message) {
        this.action = action;
        this.localId = message.mId;
        this.from = new AliAddress(message.mFromEmail, message.mFromName);
        this.to = MailConverter.parseAddresses(message.mToList);
        this.subject = message.mSubject;
        this.bodyPlain = message.mSnippet;
        this.date = message.mTimeStamp;
        this.contentType = message.mContentType;
        this.messageType = message.mMessageType;
        if (message.mReferItemId != null && message.mReferItemId.length() > 0) {
            this.referItemId = message.mReferItemId;
        }
        if (message.mAttachments != null && !message.mAttachments.isEmpty()) {
            this.attachList = new ArrayList<Attach>();
            for (ShortMessageAttachment att : message.mAttachments) {
                this.attachList.add(new Attach(att));
            }
        }
    }

    public Notice(int action, ShortMessage message, List<NoticeAddress> mask) {
        this(action, message);
        if (mask != null && !mask.isEmpty()) {
            this.mask = mask;
        }
    }
}
