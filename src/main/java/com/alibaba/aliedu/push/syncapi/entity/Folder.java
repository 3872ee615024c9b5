package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 文件夹同步返回的一项。type is the server folder type (PushSyncTask maps it to a mailbox type).
 */
public class Folder extends Item {
    public String name;
    public String folderId;
    public int type;
    public String parentId;

    public String getName() {
        return name;
    }

    public String getFolderId() {
        return folderId;
    }

    public int getType() {
        return type;
    }

    public String getParentId() {
        return parentId;
    }
}
