/*
 * Request that lists album photo items for the items-update endpoint. The list starts empty, so
 * callers can append with addFolder without any setup.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

import java.util.ArrayList;

public class DeleteAlbumRequestEntity extends BaseRequestJsonEntity {
    private ArrayList<AlbumRequestItem> teamAlbumPhotos = new ArrayList<AlbumRequestItem>();

    /**
     * Appends a photo item, not a folder. After setTeamAlbumPhotos it appends to the list that
     * replaced the old one, and after setTeamAlbumPhotos(null) it throws NullPointerException.
     */
    public void addFolder(AlbumRequestItem item) {
        teamAlbumPhotos.add(item);
    }

    public ArrayList<AlbumRequestItem> getTeamAlbumPhotos() {
        return teamAlbumPhotos;
    }

    public void setTeamAlbumPhotos(ArrayList<AlbumRequestItem> teamAlbumPhotos) {
        this.teamAlbumPhotos = teamAlbumPhotos;
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsUpdateUrl();
    }

}
