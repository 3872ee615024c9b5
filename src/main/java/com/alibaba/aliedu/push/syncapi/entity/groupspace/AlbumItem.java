/*
 * Read-only view of one album message from group space sync, with getters but no setters or
 * constructor arguments. files lists the photos as SpaceFile entries. Until set, every reference
 * field is null and date is 0.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.Item;

import java.util.ArrayList;

/**
 * 群空间的一条相册消息（同步返回，folder type 37）：所在目录、描述、上传者与照片。date is epoch
 * milliseconds.
 */
public class AlbumItem extends Item {
    private String itemId;
    private String folderId;
    private String folderName;
    private String desc;
    private String creatorId;
    private String creatorName;
    private long date;
    private ArrayList<SpaceFile> files;

    public String getItemId() {
        return itemId;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getDesc() {
        return desc;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public long getDate() {
        return date;
    }

    public ArrayList<SpaceFile> getFiles() {
        return files;
    }
}
