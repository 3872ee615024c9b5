/*
 * Gathers the replies returned for a notice, converting each added Notice into a Mail through
 * change2Mail. Deleted and changed items are ignored, and added items that are not a Notice are
 * dropped. isValideResponse rejects only status 11 and does not check the sync key.
 */
package com.alibaba.aliedu.push.syncapi.entity.notice;

import com.alibaba.aliedu.modle.Notice;
import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.ArrayList;
import java.util.List;

public class LoadNoticeReplyResponseEntity extends SyncBaseResponseEntity {
    public String messageOldestServerId;
    List<Mail> addedMails;

    public LoadNoticeReplyResponseEntity() {
        addedMails = new ArrayList<Mail>();
    }

    @Override
    public void addAddedItem(Item item) {
        if (item instanceof Notice) {
            addedMails.add(change2Mail((Notice) item));
        }
    }

    @Override
    public void addDeletedItem(Item item) {
    }

    @Override
    public void addChangedItem(Item item) {
    }

    public List<Mail> getAddedItems() {
        return addedMails;
    }

    @Override
    public boolean isValideResponse() {
        return 11 != status;
    }

    /**
     * Copies the fields one by one, with bodyPlain becoming summary and contentType kept
     * unchanged. Unlike the conversion in SyncNoticeResponseEntity, it does no contentType mapping
     * and does not copy mask. A null notice gives null, though addAddedItem never passes one,
     * because instanceof is false for null.
     */
    public Mail change2Mail(Notice notice){
        if(notice == null){
            return null;
        }
        Mail mail = new Mail();
        mail.itemId = notice.itemId;
        mail.action = notice.action;
        mail.summary = notice.bodyPlain;
        mail.to = notice.to;
        mail.from = notice.from;
        mail.read = notice.read;
        mail.attachList = notice.attachList;
        mail.messageId = notice.messageId;
        mail.localId = notice.localId;
        mail.date = notice.date;
        mail.contentType = notice.contentType;
        mail.messageType = notice.messageType;
        mail.referItemId = notice.referItemId;
        mail.isHide = notice.isHide;
        mail.noticeReplyCount = notice.noticeReplyCount;
        return mail;
    }

}
