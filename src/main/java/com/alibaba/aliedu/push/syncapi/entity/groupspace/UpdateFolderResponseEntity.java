/*
 * Collects the outcome of a folder update into two lists, one for successes and one for failures,
 * filled through the base class's add hooks. Both lists start null and are created on the first
 * add. A response with no items of one kind therefore returns null from that getter, not an empty
 * list.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateItem;

import java.util.ArrayList;

public class UpdateFolderResponseEntity extends UpdateBaseResponseEntity {

    private ArrayList<UpdateFolderItem> updateSuccessList;
    private ArrayList<UpdateFolderItem> updateFailList;

    @Override
    public void addSucceededUpdateItem(UpdateItem item) {
        if(updateSuccessList == null) {
            updateSuccessList = new ArrayList<>();
        }
        // The cast requires callers to pass an UpdateFolderItem; any other UpdateItem subtype
        // throws ClassCastException here, and the same holds for the failure list below.
        updateSuccessList.add((UpdateFolderItem) item);
    }

    @Override
    public void addFailedUpdateItem(UpdateItem item) {
        if(updateFailList == null) {
            updateFailList = new ArrayList<>();
        }
        updateFailList.add((UpdateFolderItem) item);
    }

    public ArrayList<UpdateFolderItem> getUpdateSuccessList() {
        return updateSuccessList;
    }

    public void setUpdateSuccessList(ArrayList<UpdateFolderItem> updateSuccessList) {
        this.updateSuccessList = updateSuccessList;
    }

    public ArrayList<UpdateFolderItem> getUpdateFailList() {
        return updateFailList;
    }

    public void setUpdateFailList(ArrayList<UpdateFolderItem> updateFailList) {
        this.updateFailList = updateFailList;
    }
}
