/*
 * Gathers the FolderItem entries of a sync response into added, changed and deleted lists through
 * the three add*Item overrides. Items of any other type are ignored, null included because
 * instanceof is false for null. The lists start empty, so the getters return null only if a setter
 * passed null.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.ArrayList;

public class SyncAlbumFolderResponseEntity extends SyncBaseResponseEntity {
    private ArrayList<FolderItem> addItems = new ArrayList<FolderItem>();
    private ArrayList<FolderItem> updateItems = new ArrayList<FolderItem>();
    private ArrayList<FolderItem> deleteItems = new ArrayList<FolderItem>();

    @Override
    public void addAddedItem(Item addItem) {
        if(addItem instanceof FolderItem){
            addItems.add((FolderItem)addItem);
        }
    }

    @Override
    public void addDeletedItem(Item deleteItem) {
        if(deleteItem instanceof FolderItem){
            deleteItems.add((FolderItem)deleteItem);
        }
    }

    @Override
    public void addChangedItem(Item changeItem) {
        // Changed items are stored in updateItems, whose name differs from the name of this
        // callback.
        if(changeItem instanceof FolderItem){
            updateItems.add((FolderItem)changeItem);
        }
    }

    public ArrayList<FolderItem> getDeleteItems() {
        return deleteItems;
    }

    public void setDeleteItems(ArrayList<FolderItem> deleteItems) {
        this.deleteItems = deleteItems;
    }

    public ArrayList<FolderItem> getAddItems() {
        return addItems;
    }

    public void setAddItems(ArrayList<FolderItem> addItems) {
        this.addItems = addItems;
    }

    public ArrayList<FolderItem> getUpdateItems() {
        return updateItems;
    }

    public void setUpdateItems(ArrayList<FolderItem> updateItems) {
        this.updateItems = updateItems;
    }
}
