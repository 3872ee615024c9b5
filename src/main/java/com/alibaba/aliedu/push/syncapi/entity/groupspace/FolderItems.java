/*
 * Parse target for folder items returned by the server: it adds a FolderItem list to
 * SyncBaseMailItems, and that list is null until set.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.SyncBaseMailItems;

import java.util.ArrayList;

/**
 * 服务器端返回的folder信息的解析类
 * 
 */
public class FolderItems extends SyncBaseMailItems {
    private ArrayList<FolderItem> items;

    public ArrayList<FolderItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<FolderItem> items) {
        this.items = items;
    }
}
