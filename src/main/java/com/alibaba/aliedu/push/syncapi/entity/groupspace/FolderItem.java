/*
 * One album folder from group space sync, with getters but no setters: itemId identifies the
 * folder, name is its title, and creatorId and creatorName record who made it.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.Item;

/**
 * 群空间的一个相册目录（同步返回，folder type 38）。date is epoch milliseconds.
 */
public class FolderItem extends Item {
    private String itemId;
    private String name;
    private String creatorId;
    private String creatorName;
    private long date;

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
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
}
