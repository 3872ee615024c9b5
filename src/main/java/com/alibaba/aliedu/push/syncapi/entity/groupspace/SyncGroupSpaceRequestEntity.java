/*
 * Sync request for group space data, sent to the items-sync endpoint. The folder list starts
 * empty, and callers fill it through addFolder.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class SyncGroupSpaceRequestEntity extends BaseRequestJsonEntity {
    private List<SyncMailboxBaseRequest> folders = new ArrayList<SyncMailboxBaseRequest>();

    /**
     * Duplicates are not checked: each call appends, so adding the same folder twice sends it
     * twice.
     */
    public void addFolder(SyncMailboxBaseRequest item) {
        folders.add(item);
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsSyncUrl();
    }

    public List<SyncMailboxBaseRequest> getFolders() {
        return folders;
    }

    public void setFolders(List<SyncMailboxBaseRequest> folders) {
        this.folders = folders;
    }
}
