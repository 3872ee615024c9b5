/*
 * Builds an album update request for the items-update endpoint, collecting photo request items in
 * a list that starts empty.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

import java.util.ArrayList;

public class UpdateAlbumRequestEntity extends BaseRequestJsonEntity {
    private ArrayList<AlbumRequestItem> teamAlbumPhotos = new ArrayList<AlbumRequestItem>();

    /**
     * Appends one photo item per call, so the list keeps the order in which the calls were made.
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
