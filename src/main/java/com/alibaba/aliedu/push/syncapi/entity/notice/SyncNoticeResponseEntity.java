/*
 * Sorts the items of a notice sync reply into seven lists: added, deleted, changed, hidden, read,
 * favorite and moved, each filled by its own add hook. Every hook accepts only Notice items and
 * converts them to Mail with change2Mail before storing them, so other Item types are dropped. The
 * lists are created in the constructor and stay non-null unless a setter assigns null.
 * isValideResponse requires a non-empty sync key and a status other than 11.
 */
package com.alibaba.aliedu.push.syncapi.entity.notice;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.modle.Notice;
import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SyncNoticeResponseEntity extends SyncBaseResponseEntity {

    public String messageOldestServerId;
    List<Mail> addedMails,deletedMails,changeMails,hidedMails,changeReadMails, changeFavoriteMails, moveMails;
    public SyncNoticeResponseEntity() {
        addedMails = new ArrayList<Mail>();
        deletedMails = new ArrayList<Mail>();
        hidedMails = new ArrayList<Mail>();
        changeMails = new ArrayList<Mail>();
        changeReadMails = new ArrayList<Mail>();
        changeFavoriteMails = new ArrayList<Mail>();
        moveMails = new ArrayList<Mail>();
    }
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

    public List<Mail> getHidedMails() {
        return hidedMails;
    }

    public void setHidedMails(List<Mail> hidedMails) {
        this.hidedMails = hidedMails;
    }

    @Override
    public void addAddedItem(Item item) {
        if (item instanceof Notice) {
            addedMails.add(change2Mail((Notice) item));
        }
    }
    public void addHidedItem(Item item) {
        if (item instanceof Notice) {
            hidedMails.add(change2Mail((Notice) item));
        }
    }

    @Override
    public void addDeletedItem(Item item) {
        if (item instanceof Notice) {
            deletedMails.add(change2Mail((Notice) item));
        }
    }

    @Override
    public void addChangedItem(Item item) {
        if (item instanceof Notice) {
            changeMails.add(change2Mail((Notice) item));
        }
    }

    @Override
    public void addFavoriteItem(Item item) {
        if (item instanceof Notice) {
            changeFavoriteMails.add(change2Mail((Notice) item));
        }
    }

    @Override
    public void addReadItem(Item item) {
        if (item instanceof Notice) {
            changeReadMails.add(change2Mail((Notice) item));
        }
    }

    @Override
    public void addMoveChangeItem(Item item) {
        if (item instanceof Notice) {
            moveMails.add(change2Mail((Notice) item));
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
     * Builds a Mail from a Notice, copying most fields directly, with bodyPlain becoming summary.
     * contentType is not copied as-is but picked from messageType. mask is serialized to JSON only
     * when it is present.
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
        mail.isHide = notice.isHide;
        mail.noticeReplyCount = notice.noticeReplyCount;
        mail.messageType = notice.messageType;
        // content type is derived from the message type; otherwise 0 falls back to 1
        if(notice.messageType == 1){
            mail.contentType = 3;
        }else if(notice.messageType == 2){
            mail.contentType = 1;
        }else{
            mail.contentType = notice.contentType != 0 ? notice.contentType : 1;
        }
        // Logs at debug level on every conversion, so a sync of many notices writes one log line
        // per notice.
        Log.d("notice"," notice contentType =" + mail.contentType+"  messageType = "+mail.messageType);
        mail.referItemId = notice.referItemId;
        // A null or empty mask leaves mail.mask unset, so it keeps the Mail default; a non-empty
        // one is stored as its Gson JSON string.
        if(notice.mask!= null && !notice.mask.isEmpty()){
            Gson gson = new Gson();
            mail.mask = gson.toJson(notice.mask);
        }
        return mail;
    }

    @Override
    public boolean isValideResponse() {
        // Both conditions must hold, so a reply is invalid if it has status 11 or a null or empty
        // syncKey. TextUtils.isEmpty covers both null and the empty string.
        return !TextUtils.isEmpty(syncKey) && status != 11;
    }
}
