/*
 * Collects the result of a service sync. The add methods inherited from the sync response accept
 * generic items, keep only Service instances, and convert each into a Mail before putting it into
 * the added, deleted or changed list. A response is valid only when it carries a non-empty syncKey
 * and its status is not 11.
 */
package com.alibaba.aliedu.push.syncapi.entity.service;

import android.text.TextUtils;

import com.alibaba.aliedu.modle.model.Service;
import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SyncServiceResponseEntity extends SyncBaseResponseEntity {
    /**
     * All three lists start empty; the setters replace the list objects.
     */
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

    public void setChangeMails(List<Mail> changeMail) {
        this.changeMails = changeMail;
    }

    @Override
    public void addAddedItem(Item item) {
        // Items that are not Service instances are dropped without notice; the same holds for the
        // deleted and changed methods below.
        if (item instanceof Service)
            addedMails.add(change2Mail((Service) item));
    }

    @Override
    public void addDeletedItem(Item item) {

        if (item instanceof Service)
            deletedMails.add(change2Mail((Service) item));
    }

    @Override
    public void addChangedItem(Item item) {
        if (item instanceof Service)
            changeMails.add(change2Mail((Service) item));
    }

    /**
     * Copies the shared fields one by one; a null service gives null. Mail fields not listed here
     * keep their defaults.
     */
    public Mail change2Mail(Service service) {
        if (service == null)
            return null;
        Mail result = new Mail();
        result.itemId = service.getItemId();
        result.action = service.action;
        result.to = service.getTo();
        result.from = service.getFrom();
        result.read = service.isRead();
        result.messageId = service.getMessageId();
        result.localId = service.localId;
        result.date = service.getDate();
        result.messageType = service.getMessageType();
        result.bodyHTML = service.getBodyHtml();
        return result;
    }

    @Override
    public boolean isValideResponse() {
        // TextUtils.isEmpty treats null and "" alike. For example, syncKey "" is invalid at any
        // status, syncKey "abc" with status 11 is invalid, and syncKey "abc" with status 1 is
        // valid.
        return !TextUtils.isEmpty(syncKey) && (this.status != 11);
    }

    private String getBodyObject(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }
}
