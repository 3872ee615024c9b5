/*
 * Collects only newly added Mail items from a sync reply and drops deletions, changes and any
 * non-Mail item. The reply counts as valid only when syncKey is non-empty and status is not 11.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreMailsResponseEntity extends SyncBaseResponseEntity {
    public String messageOldestServerId;
    List<Mail> addedMails = new ArrayList<Mail>();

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

    @Override
    public boolean isValideResponse() {
        return !TextUtils.isEmpty(syncKey) && status != 11;
    }
}
