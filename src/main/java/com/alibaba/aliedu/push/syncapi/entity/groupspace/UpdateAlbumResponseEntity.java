/*
 * Album update response that files each reported item as a success or a failure. Both lists are
 * created on first use, so a list is null when no item of that kind arrived.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.UpdateBaseResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateItem;

import java.util.ArrayList;

/**
 * 相册更新响应的解析类
 * 
 */
public class UpdateAlbumResponseEntity extends UpdateBaseResponseEntity {
    private ArrayList<UpdateAlbumItem> updateSuccessList;
    private ArrayList<UpdateAlbumItem> updateFailList;

    public ArrayList<UpdateAlbumItem> getUpdateSuccessList() {
        return updateSuccessList;
    }

    public void setUpdateSuccessList(ArrayList<UpdateAlbumItem> updateSuccessList) {
        this.updateSuccessList = updateSuccessList;
    }

    public ArrayList<UpdateAlbumItem> getUpdateFailList() {
        return updateFailList;
    }

    public void setUpdateFailList(ArrayList<UpdateAlbumItem> updateFailList) {
        this.updateFailList = updateFailList;
    }

    /**
     * The cast to UpdateAlbumItem throws ClassCastException for any other UpdateItem subtype. This
     * class does not override addMovedItem.
     */
    @Override
    public void addSucceededUpdateItem(UpdateItem updateItem) {
        if(updateSuccessList == null){
            updateSuccessList = new ArrayList<UpdateAlbumItem>();
        }
        updateSuccessList.add((UpdateAlbumItem)updateItem);
    }

    /**
     * Creates the failure list on first use, then appends the item.
     */
    @Override
    public void addFailedUpdateItem(UpdateItem updateItem) {
        if(updateFailList == null){
            updateFailList = new ArrayList<UpdateAlbumItem>();
        }
        updateFailList.add((UpdateAlbumItem)updateItem);
    }
}
