/*
 * Collects a feed sync response into three Mail lists. The overridden add*Item callbacks keep only
 * Feed instances, convert each one to a Mail through change2Mail, and append it to the added,
 * deleted or changed list. isValideResponse rejects a response that has no syncKey or that carries
 * status 11.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import android.text.TextUtils;

import com.alibaba.aliedu.modle.Feed;
import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SyncFeedResponseEntity extends SyncBaseResponseEntity {
    List<Mail> addedMails = new ArrayList<Mail>();
    List<Mail> deletedMails = new ArrayList<Mail>();
    List<Mail> changeMails = new ArrayList<Mail>();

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


    /**
     * Non-Feed items, null included because instanceof is false for null, are dropped without
     * error; the deleted and changed callbacks filter the same way.
     */
    @Override
    public void addAddedItem(Item addItem) {
        if(addItem instanceof Feed){
            addedMails.add(change2Mail((Feed)addItem));
        }
    }

    @Override
    public void addDeletedItem(Item deleteItem) {
        if(deleteItem instanceof Feed){
            deletedMails.add(change2Mail((Feed)deleteItem));
        }
    }

    @Override
    public void addChangedItem(Item changeItem) {
        if(changeItem instanceof Feed){
            changeMails.add(change2Mail((Feed)changeItem));
        }
    }

    /**
     * Builds a new Mail by copying the feed's fields one by one. The feed's plain body becomes the
     * summary, and its body object is serialized to JSON and stored with setBodyJson. A null feed
     * returns null, but the add callbacks never pass null, since their instanceof check fails on
     * it.
     */
    public Mail change2Mail(Feed feed){
        if(feed == null){
            return null;
        }
        Mail mail = new Mail();

        mail.itemId = feed.getItemId();
        mail.action = feed.action;
        mail.summary = feed.getBodyPlain();
        mail.from = feed.getFrom();
        mail.read = feed.isRead();
        mail.attachList = feed.getAttachList();
        mail.messageId = feed.getMessageId();
        mail.localId = feed.localId;
        mail.date = feed.getDate();
        mail.contentType = feed.getContentType();
        mail.messageType = feed.getMessageType();
        // Gson serializes a null body object to the text "null", not to a Java null.
        Object obj = feed.getBodyObject();
        String json = getBodyObject(obj);
        mail.setBodyJson(json);
        return mail;
    }

    @Override
    public boolean isValideResponse() {
        // TextUtils.isEmpty treats both a null and an empty syncKey as missing. For example,
        // syncKey "abc" with status 11 still returns false, while syncKey "abc" with status 0
        // returns true.
        if(TextUtils.isEmpty(syncKey) || status == 11){
            return false;
        }
        return true;
    }

    /**
     * A new Gson instance is built for every conversion.
     */
    private String getBodyObject(Object obj){
        return new Gson().toJson(obj);
    }
}
