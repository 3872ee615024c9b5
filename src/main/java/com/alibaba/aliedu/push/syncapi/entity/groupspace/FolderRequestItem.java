/*
 * Asks the server to create an album folder in a group. The constructor fixes action 1 on the
 * inherited Item field and records the group id, folder name and creator. With no setters, each
 * request item is built once with all four values.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.Item;

/**
 * 新建相册目录的请求项（action 1）。
 */
public class FolderRequestItem extends Item {
    private String teamId;
    private String name;
    private String creatorId;
    private String creatorName;

    public FolderRequestItem(String teamId, String name, String creatorId, String creatorName) {
        this.action = 1;
        this.teamId = teamId;
        this.name = name;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
    }

    public String getTeamId() {
        return teamId;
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
}
