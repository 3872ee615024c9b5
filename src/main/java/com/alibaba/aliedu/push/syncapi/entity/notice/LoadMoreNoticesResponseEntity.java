/*
 * Collects the items of a load-more reply. Only added items that are Mail instances are kept. Any
 * other Item type is dropped silently, and so are all deleted and changed items, because those
 * hooks are empty.
 */
package com.alibaba.aliedu.push.syncapi.entity.notice;

import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreNoticesResponseEntity extends SyncBaseResponseEntity {
    public String messageOldestServerId;
    List<Mail> addedMails;

    public LoadMoreNoticesResponseEntity() {
        addedMails = new ArrayList<Mail>();
    }

    @Override
    public void addAddedItem(Item item) {
        if (item instanceof Mail) {
            addedMails.add((Mail) item);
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

}
