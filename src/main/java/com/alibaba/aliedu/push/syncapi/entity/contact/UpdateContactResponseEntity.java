/*
 * Records the per-item results of a contact update, sorting succeeded and failed items into two
 * lists that are created on first use. Either getter therefore returns null if no item with that
 * outcome arrived. Order update items are discarded, and sent items go to the base class
 * unchanged.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateItem;

import java.util.ArrayList;

public class UpdateContactResponseEntity extends UpdateBaseResponseEntity {

    private ArrayList<UpdateContactItem> successUpdateItems;
    private ArrayList<UpdateContactItem> failUpdateItems;

    @Override
    public void addOrderUpdateItem(UpdateItem updateItem) {

    }

    @Override
    public void addFailedUpdateItem(UpdateItem updateItem) {
        if (failUpdateItems == null) {
            failUpdateItems = new ArrayList<UpdateContactItem>();
        }
        // The cast requires an UpdateContactItem; any other UpdateItem type throws
        // ClassCastException.
        failUpdateItems.add((UpdateContactItem) updateItem);
    }

    @Override
    public void addSucceededUpdateItem(UpdateItem updateItem) {
        if (successUpdateItems == null) {
            successUpdateItems = new ArrayList<UpdateContactItem>();
        }
        // The same cast rule applies to succeeded items.
        successUpdateItems.add((UpdateContactItem) updateItem);
    }

    @Override
    public void addSendItem(UpdateItem updateItem) {
        super.addSendItem(updateItem);
    }

    public ArrayList<UpdateContactItem> getFailUpdateItems() {
        return failUpdateItems;
    }

    public void setFailUpdateItems(ArrayList<UpdateContactItem> failUpdateItems) {
        this.failUpdateItems = failUpdateItems;
    }

    public ArrayList<UpdateContactItem> getSuccessUpdateItems() {
        return successUpdateItems;
    }

    public void setSuccessUpdateItems(ArrayList<UpdateContactItem> successUpdateItems) {
        this.successUpdateItems = successUpdateItems;
    }

}
