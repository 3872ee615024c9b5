/*
 * Splits a group space sync response into six lists: added, updated and deleted entries for both
 * FileItem and AlbumItem. It also holds separate sync state for the file side and the album side.
 * The overridden add*Item callbacks route each item by its runtime type, while each capitalised
 * Add* method accepts only one type. All six lists start empty, and items of neither type are
 * dropped without error.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.Item;
import com.alibaba.aliedu.push.syncapi.entity.SyncBaseResponseEntity;

import java.util.ArrayList;

public class SyncGroupSpaceResponseEntity extends SyncBaseResponseEntity {
    /**
     * File and album sync state are kept apart, each with its own key and more flag; both stay
     * null until set.
     */
    private SyncSpaceInfo fileSyncInfo;
    private SyncSpaceInfo albumSyncInfo;
    private ArrayList<FileItem> addFileItems = new ArrayList<FileItem>();
    private ArrayList<FileItem> updateFileItems = new ArrayList<FileItem>();
    private ArrayList<FileItem> deleteFileItems = new ArrayList<FileItem>();
    private ArrayList<AlbumItem> addAlbumItems = new ArrayList<AlbumItem>();
    private ArrayList<AlbumItem> updateAlbumItems = new ArrayList<AlbumItem>();
    private ArrayList<AlbumItem> deleteAlbumItems = new ArrayList<AlbumItem>();

    public SyncSpaceInfo getFileSyncInfo() {
        return fileSyncInfo;
    }

    public void setFileSyncInfo(SyncSpaceInfo fileSyncInfo) {
        this.fileSyncInfo = fileSyncInfo;
    }

    public SyncSpaceInfo getAlbumSyncInfo() {
        return albumSyncInfo;
    }

    public void setAlbumSyncInfo(SyncSpaceInfo albumSyncInfo) {
        this.albumSyncInfo = albumSyncInfo;
    }

    /**
     * Routes by runtime type: a FileItem goes to addFileItems, an AlbumItem goes to addAlbumItems,
     * and anything else, null included, is skipped.
     */
    @Override
    public void addAddedItem(Item addItem) {
        if (addItem instanceof FileItem) {
            addFileItems.add((FileItem) addItem);
        } else if (addItem instanceof AlbumItem) {
            addAlbumItems.add((AlbumItem) addItem);
        }
    }

    /**
     * Narrower form of addAddedItem that takes only album items; a FileItem passed here is ignored
     * rather than sent to the file list.
     */
    public void AddAddAlbumItem(Item addItem) {
        if (addItem instanceof AlbumItem) {
            addAlbumItems.add((AlbumItem) addItem);
        }
    }

    /**
     * Takes only file items; an AlbumItem passed here is ignored.
     */
    public void AddAddFileItem(Item addItem) {
        if (addItem instanceof FileItem) {
            addFileItems.add((FileItem) addItem);
        }
    }

    /**
     * Same type routing as addAddedItem, but into the two delete lists.
     */
    @Override
    public void addDeletedItem(Item deleteItem) {
        if (deleteItem instanceof FileItem) {
            deleteFileItems.add((FileItem) deleteItem);
        } else if (deleteItem instanceof AlbumItem) {
            deleteAlbumItems.add((AlbumItem) deleteItem);
        }
    }

    /**
     * Album-only delete; other types are ignored.
     */
    public void AddDeleteAlbumItem(Item deleteItem) {
        if (deleteItem instanceof AlbumItem) {
            deleteAlbumItems.add((AlbumItem) deleteItem);
        }
    }

    /**
     * File-only delete; other types are ignored.
     */
    public void AddDeleteFileItem(Item deleteItem) {
        if (deleteItem instanceof FileItem) {
            deleteFileItems.add((FileItem) deleteItem);
        }
    }

    /**
     * Changed items go into the update list for their type.
     */
    @Override
    public void addChangedItem(Item changeItem) {
        if (changeItem instanceof FileItem) {
            updateFileItems.add((FileItem) changeItem);
        } else if (changeItem instanceof AlbumItem) {
            updateAlbumItems.add((AlbumItem) changeItem);
        }
    }

    /**
     * Album-only update; other types are ignored.
     */
    public void AddUpdateAlbumItem(Item changeItem) {
        if (changeItem instanceof AlbumItem) {
            updateAlbumItems.add((AlbumItem) changeItem);
        }
    }

    /**
     * File-only update; other types are ignored.
     */
    public void AddUpdateFileItem(Item changeItem) {
        if (changeItem instanceof FileItem) {
            updateFileItems.add((FileItem) changeItem);
        }
    }

    /**
     * The getters return the live lists, so a caller's changes and later add calls affect the same
     * list.
     */
    public ArrayList<FileItem> getAddFileItems() {
        return addFileItems;
    }

    public void setAddFileItems(ArrayList<FileItem> addFileItems) {
        this.addFileItems = addFileItems;
    }

    public ArrayList<FileItem> getUpdateFileItems() {
        return updateFileItems;
    }

    public void setUpdateFileItems(ArrayList<FileItem> updateFileItems) {
        this.updateFileItems = updateFileItems;
    }

    public ArrayList<FileItem> getDeleteFileItems() {
        return deleteFileItems;
    }

    public void setDeleteFileItems(ArrayList<FileItem> deleteFileItems) {
        this.deleteFileItems = deleteFileItems;
    }

    public ArrayList<AlbumItem> getAddAlbumItems() {
        return addAlbumItems;
    }

    public void setAddAlbumItems(ArrayList<AlbumItem> addAlbumItems) {
        this.addAlbumItems = addAlbumItems;
    }

    public ArrayList<AlbumItem> getUpdateAlbumItems() {
        return updateAlbumItems;
    }

    public void setUpdateAlbumItems(ArrayList<AlbumItem> updateAlbumItems) {
        this.updateAlbumItems = updateAlbumItems;
    }

    public ArrayList<AlbumItem> getDeleteAlbumItems() {
        return deleteAlbumItems;
    }

    public void setDeleteAlbumItems(ArrayList<AlbumItem> deleteAlbumItems) {
        this.deleteAlbumItems = deleteAlbumItems;
    }
}
