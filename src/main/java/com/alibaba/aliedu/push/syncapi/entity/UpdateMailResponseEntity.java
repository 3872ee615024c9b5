/*
 * Collects the per-item results of a mail update into separate lists: succeeded, failed, sent,
 * drafts, moved and feed-read. Items arrive through the UpdateBaseResponseEntity callbacks that
 * this class overrides. The success, failure, send, draft and move callbacks keep an item only
 * when it is an UpdateMailItem and silently drop other UpdateItem types. Getters return the live
 * lists, and setters replace them outright.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import java.util.ArrayList;
import java.util.List;

public class UpdateMailResponseEntity extends UpdateBaseResponseEntity {
    /**
     * Every list starts empty rather than null, so a getter returns null only after its setter was
     * given null.
     */
    List<UpdateMailItem> successUpdateItems = new ArrayList<UpdateMailItem>();
    List<UpdateMailItem> failedUpdateItems = new ArrayList<UpdateMailItem>();
    List<UpdateMailItem> sendMailItems = new ArrayList<UpdateMailItem>();
    List<UpdateMailItem> draftMailItems = new ArrayList<UpdateMailItem>();
    List<UpdateMailItem> movedMailItems = new ArrayList<UpdateMailItem>();
    List<UpdateMailItem> feedReadItems = new ArrayList<UpdateMailItem>();

    @Override
    public void addSucceededUpdateItem(UpdateItem item) {
        if (item instanceof UpdateMailItem) {
            successUpdateItems.add((UpdateMailItem) item);
        }
    }

    @Override
    public void addFailedUpdateItem(UpdateItem item) {
        if (item instanceof UpdateMailItem) {
            failedUpdateItems.add((UpdateMailItem)item);
        }
    }

    @Override
    public void addSendItem(UpdateItem item) {
        if (item instanceof UpdateMailItem) {
            sendMailItems.add((UpdateMailItem) item);
        }
    }

    /**
     * This is the same list the add callback appends to, so changes a caller makes here alter this
     * response's contents.
     */
    public List<UpdateMailItem> getSuccessUpdateItems() {
        return successUpdateItems;
    }

    public void setSuccessUpdateItems(List<UpdateMailItem> successUpdateItems) {
        this.successUpdateItems = successUpdateItems;
    }

    public List<UpdateMailItem> getFailedUpdateItems() {
        return failedUpdateItems;
    }

    public void setFailedUpdateItems(List<UpdateMailItem> failedUpdateItems) {
        this.failedUpdateItems = failedUpdateItems;
    }

    public List<UpdateMailItem> getSendMailItems() {
        return sendMailItems;
    }

    public void setSendMailItems(List<UpdateMailItem> sendMailItems) {
        this.sendMailItems = sendMailItems;
    }

    public List<UpdateMailItem> getDraftMailItems() {
        return draftMailItems;
    }

    public void setDraftMailItems(List<UpdateMailItem> draftMailItems) {
        this.draftMailItems = draftMailItems;
    }

    @Override
    public void addOrderUpdateItem(UpdateItem item) {
    }

    @Override
    public void addOrUpdateDraftUpdate(UpdateItem item) {
        if (item instanceof UpdateMailItem) {
            draftMailItems.add((UpdateMailItem) item);
        }
    }
    
    @Override
    public void addMovedItem (UpdateItem item) {
        if (item instanceof UpdateMailItem) {
            movedMailItems.add((UpdateMailItem) item);
        }
    }

    public List<UpdateMailItem> getMovedMailItems() {
        return movedMailItems;
    }

    /**
     * Replaces the list that getMovedMailItems returns and that addMovedItem appends to, so later
     * moved items go into the new list.
     */
    public void setMoveMailItems(List<UpdateMailItem> item) {
        this.movedMailItems = item;
    }

    public void addFeedItem(UpdateMailItem item) {

    }
    
    /**
     * Fills the list returned by getFeedReadItems. That list has no setter and starts empty.
     */
    @Override
    public void addFeedReadItem(UpdateItem item) {
        feedReadItems.add((UpdateMailItem)item);
    }
    
    public List<UpdateMailItem> getFeedReadItems() {
        return feedReadItems;
    }
}
