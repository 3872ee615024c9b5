package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.push.syncapi.converter.MailConverter;
import com.alibaba.aliedu.push.syncapi.entity.AliAddress;
import com.alibaba.aliedu.push.syncapi.entity.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息。Read by Gson from the items of a chat sync reply (folder type 31), and sent in the
 * "mails" list of an items update (UpdateRequestChat). Boxed fields stay null, and so out of the
 * JSON, when unset.
 */
public class Chat extends Item {
    public String itemId;
    public String messageId;
    public AliAddress from;
    public List<AliAddress> to;
    public String subject;
    public String bodyPlain;
    public String bodyHtml;
    public String url;
    public Boolean read;
    public Long date;
    public Integer contentType;
    public Integer messageType;
    public List<Attach> attachList;

    public Chat() {
    }

    /**
     * A message of the local outbox to send: localId is the local message id, so the reply can be
     * matched to it; the uploaded attachments go with their temp locations.
     */
    public Chat(int action, ShortMessage message) {
        this.action = action;
        this.localId = message.mId;
        this.from = new AliAddress(message.mFromEmail, message.mFromName);
        this.to = MailConverter.parseAddresses(message.mToList);
        this.subject = message.mSubject;
        this.bodyPlain = message.mSnippet;
        this.date = message.mTimeStamp;
        this.contentType = message.mContentType;
        this.messageType = message.mMessageType;
        if (message.mAttachments != null && !message.mAttachments.isEmpty()) {
            this.attachList = new ArrayList<Attach>();
            for (ShortMessageAttachment att : message.mAttachments) {
                this.attachList.add(new Attach(att));
            }
        }
    }
}
