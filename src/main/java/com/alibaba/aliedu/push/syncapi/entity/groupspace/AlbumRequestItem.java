package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.push.syncapi.entity.Item;

import java.util.ArrayList;

/**
 * 相册更新的请求项：action 1 上传照片（新相册消息），3 删除照片。teamId is the group, folderId the
 * album folder; localId is the local album message, so the reply can be matched to it.
 */
public class AlbumRequestItem extends Item {
    private String itemId;
    private String teamId;
    private String folderId;
    private String folderName;
    private String desc;
    private String creatorId;
    private String creatorName;
    private ArrayList<FileRequestItem> files;

    /**
     * New photos in a folder of a group.
     */
    public AlbumRequestItem(String folderId, String folderName, String creatorId,
            String creatorName, String teamId) {
        this.action = 1;
        this.folderId = folderId;
        this.folderName = folderName;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.teamId = teamId;
    }

    /**
     * An album message saved locally, sent again with the given action.
     */
    public AlbumRequestItem(AlbumMessage message, int action) {
        this(message.getFolderServerId(), message.getFolderName(), message.getCreatorId(),
                message.getCreatorName(), message.getGroupServerId());
        this.action = action;
        this.itemId = message.getServerId();
        this.desc = message.getDesc();
        this.localId = message.getId();
    }

    /**
     * Photos to delete from an album message of a group.
     */
    public AlbumRequestItem(String teamId, String itemId, String creatorId) {
        this.action = 3;
        this.teamId = teamId;
        this.itemId = itemId;
        this.creatorId = creatorId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTeamId() {
        return teamId;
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

    public ArrayList<FileRequestItem> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<FileRequestItem> files) {
        this.files = files;
    }
}
