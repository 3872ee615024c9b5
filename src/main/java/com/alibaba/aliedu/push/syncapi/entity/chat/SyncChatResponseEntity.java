/*
 * Sorts the chats in a sync response into six Mail lists by kind of change: added, deleted,
 * changed, read, favorite and moved. Each add callback accepts only Chat items, converts them with
 * change2Mail and appends the result to its own list; other item types are dropped. Setters
 * replace whole lists rather than merging. A response is valid only when it has a non-empty sync
 * key and a status other than 11.
 */
package com.alibaba.aliedu.push.syncapi.entity.chat;

import android.text.TextUtils;

import com.alibaba.aliedu.modle.Chat;
import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.ArrayList;
import java.util.List;

public class SyncChatResponseEntity extends SyncBaseResponseEntity {

    List<Mail> addedMails = new ArrayList<Mail>();
    List<Mail> deletedMails = new ArrayList<Mail>();
    List<Mail> changeMails = new ArrayList<Mail>();
    /**
     * Filled by addReadItem and kept apart from changeMails, which only addChangedItem fills.
     */
    List<Mail> changeReadMails = new ArrayList<Mail>();
    List<Mail> changeFavoriteMails = new ArrayList<Mail>();
    /**
     * Moved chats land here rather than in changeMails.
     */
    List<Mail> moveMails = new ArrayList<Mail>();
    public String messageOldestServerId;

    public List<Mail> getAddedMails() {
        return addedMails;
    }

    public void setAddedMails(List<Mail> addedMails) {
        this.addedMails = addedMails;
    }

    public List<Mail> getDeletedMails() {
        return deletedMails;
    }

    public void setDeletedMails(List<Mail> deletedMails) {
        this.deletedMails = deletedMails;
    }

    public List<Mail> getChangeMails() {
        return changeMails;
    }

    public void setChangeMails(List<Mail> changeMails) {
        this.changeMails = changeMails;
    }


    @Override
    public void addAddedItem(Item item) {
        if (item instanceof Chat) {
            addedMails.add(change2Mail((Chat) item));
        }
    }

    @Override
    public void addDeletedItem(Item item) {
        // The Mail built for a deleted chat carries the same full field copy as an added one, not
        // just its id.
        if (item instanceof Chat) {
            deletedMails.add(change2Mail((Chat) item));
        }
    }

    @Override
    public void addChangedItem(Item item) {
        if (item instanceof Chat) {
            changeMails.add(change2Mail((Chat) item));
        }
    }

    @Override
    public void addFavoriteItem(Item item) {
        if (item instanceof Chat) {
            changeFavoriteMails.add(change2Mail((Chat) item));
        }
    }

    @Override
    public void addReadItem(Item item) {
        if (item instanceof Chat) {
            changeReadMails.add(change2Mail((Chat) item));
        }
    }

    @Override
    public void addMoveChangeItem(Item item) {
        if (item instanceof Chat) {
            moveMails.add(change2Mail((Chat) item));
        }
    }

    public List<Mail> getChangeReadMails() {
        return changeReadMails;
    }

    public void setChangeReadMails(List<Mail> changeReadMails) {
        this.changeReadMails = changeReadMails;
    }

    public List<Mail> getChangeFavoriteMails() {
        return changeFavoriteMails;
    }

    public void setChangeFavoriteMails(List<Mail> changeFavoriteMails) {
        this.changeFavoriteMails = changeFavoriteMails;
    }

    public List<Mail> getMoveMails() {
        return moveMails;
    }

    public void setMoveMails(List<Mail> moveMails) {
        this.moveMails = moveMails;
    }

    /**
     * Same field copy as in the load-more response: the plain body becomes the summary. A null
     * chat gives null, which the add callbacks never pass because instanceof rejects null.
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
        mail.attachList = chat.attachList;
        mail.messageId = chat.messageId;
        mail.localId = chat.localId;
        mail.date = chat.date;
        mail.contentType = chat.contentType;
        mail.messageType = chat.messageType;
        mail.bodyHTML = chat.bodyHtml;
        mail.url = chat.url;
        mail.subject = chat.subject;
        return mail;
    }

    @Override
    public boolean isValideResponse() {
        // Both checks must pass. A null or empty sync key fails through TextUtils.isEmpty, and
        // status 11 fails even when a key is present.
        return !TextUtils.isEmpty(syncKey) && 11 != this.status;
    }
}
