/*
 * Collects the chats in a load-more sync response, converting each into a Mail. Deleted and
 * changed items are ignored, so only getAddedItems carries data. A response counts as valid
 * whenever its status is not 11.
 */
package com.alibaba.aliedu.push.syncapi.entity.chat;

import com.alibaba.aliedu.modle.Chat;
import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreChatsResponseEntity extends SyncBaseResponseEntity {

    List<Mail> addedMails = new ArrayList<Mail>();
    public String messageOldestServerId;

    @Override
    public void addAddedItem(Item item) {
        // Items of any other type are dropped without notice.
        if (item instanceof Chat) {
            addedMails.add(change2Mail((Chat) item));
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

    /**
     * Copies fields one by one, with the chat's plain body becoming the Mail summary. A null chat
     * yields null, but addAddedItem never passes null because instanceof is false for null.
     */
    public Mail change2Mail(Chat chat) {
        if (chat == null) {
            return null;
        }
        Mail mail = new Mail();
        mail.itemId = chat.itemId;
        mail.action = chat.action;
        mail.summary = chat.bodyPlain;
        mail.to = chat.to;
        mail.from = chat.from;
        mail.read = chat.read;
        mail.subject = chat.subject;
        mail.bodyHTML = chat.bodyHtml;
        mail.url = chat.url;
        mail.attachList = chat.attachList;
        mail.messageId = chat.messageId;
        mail.localId = chat.localId;
        mail.date = chat.date;
        mail.contentType = chat.contentType;
        mail.messageType = chat.messageType;
        return mail;
    }

    @Override
    public boolean isValideResponse() {
        return 11 != this.status;
    }
}
