/*
 * Sync request for album folders, sent to the items-sync endpoint; the constructor seeds the
 * folders list with one entry.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class SyncAlbumFolderRequestEntity extends BaseRequestJsonEntity {
    private List<SyncMailboxBaseRequest> folders = new ArrayList<SyncMailboxBaseRequest>();

    /**
     * The list is initialized where it is declared, so it already exists when this add runs;
     * setFolders can later replace it wholesale.
     */
    public SyncAlbumFolderRequestEntity(SyncMailboxBaseRequest folder) {
        super();
        folders.add(folder);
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
