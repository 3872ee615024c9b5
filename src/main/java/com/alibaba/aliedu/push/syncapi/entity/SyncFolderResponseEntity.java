/*
 * Sorts folder sync results into added, deleted and changed lists through the inherited callbacks
 * and ignores any item that is not a Folder. The read, favorite and move callbacks keep the base
 * no-op.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取邮箱Folder列表返回参数 返回值为JSON类型
 */
public class SyncFolderResponseEntity extends SyncBaseResponseEntity {

    List<Folder> addedFolders = new ArrayList<Folder>();

    List<Folder> deletedFolders = new ArrayList<Folder>();

    List<Folder> changeFolders = new ArrayList<Folder>();

    @Override
    public void addAddedItem(Item item) {
        // Other Item types fail the instanceof test and are dropped silently, so a Mail passed
        // here is not recorded anywhere.
        if (item instanceof Folder) {
            addedFolders.add((Folder) item);
        }
    }

    @Override
    public void addDeletedItem(Item item) {
        if (item instanceof Folder) {
            deletedFolders.add((Folder) item);
        }
    }

    @Override
    public void addChangedItem(Item item) {
        if (item instanceof Folder) {
            changeFolders.add((Folder) item);
        }
    }

    public List<Folder> getAddedFolders() {
        return addedFolders;
    }

    /**
     * Replaces the list, so later addAddedItem calls append to the new one; passing null makes the
     * next add throw NullPointerException.
     */
    public void setAddedFolders(List<Folder> addedFolders) {
        this.addedFolders = addedFolders;
    }

    public List<Folder> getDeletedFolders() {
        return deletedFolders;
    }

    public void setDeletedFolders(List<Folder> deletedFolders) {
        this.deletedFolders = deletedFolders;
    }

    public List<Folder> getChangeFolders() {
        return changeFolders;
    }

    public void setChangeFolders(List<Folder> changeFolders) {
        this.changeFolders = changeFolders;
    }

    @Override
    public boolean isValideResponse() {
        // The reply is invalid when syncKey is null or empty, or when status equals 11, whatever
        // the other fields hold.
        if (TextUtils.isEmpty(syncKey) || status == 11) {
            return false;
        }
        return true;
    }

}
