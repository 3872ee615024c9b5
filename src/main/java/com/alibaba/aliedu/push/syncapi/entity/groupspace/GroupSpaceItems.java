/*
 * Parse holder for album items together with the sync key, folder type and more flag that came
 * with them. It extends nothing, and each field holds its Java default (null, 0 or false) until
 * its setter runs.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import java.util.ArrayList;

/**
 * 服务器端返回的album信息的解析类
 * 
 */
public class GroupSpaceItems {
    private ArrayList<AlbumItem> items;
    private String syncKey;
    private int folderType;
    private boolean more;

    public ArrayList<AlbumItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<AlbumItem> items) {
        this.items = items;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public int getFolderType() {
        return folderType;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }
}
