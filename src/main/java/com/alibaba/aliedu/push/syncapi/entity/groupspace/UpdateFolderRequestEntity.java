/*
 * Folder update request for the items-update endpoint; it holds folder request items appended
 * through addFolder into a list that starts empty.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

import java.util.ArrayList;

public class UpdateFolderRequestEntity extends BaseRequestJsonEntity {
    private ArrayList<FolderRequestItem> teamAlbumFolders = new ArrayList<FolderRequestItem>();

    public void addFolder(FolderRequestItem item) {
        teamAlbumFolders.add(item);
    }

    /**
     * The getter and setter are named for photo folders but read and write the teamAlbumFolders
     * field.
     */
    public ArrayList<FolderRequestItem> getTeamPhotoFolders() {
        return teamAlbumFolders;
    }

    public void setTeamPhotoFolders(ArrayList<FolderRequestItem> teamPhotoFolders) {
        this.teamAlbumFolders = teamPhotoFolders;
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsUpdateUrl();
    }

}
