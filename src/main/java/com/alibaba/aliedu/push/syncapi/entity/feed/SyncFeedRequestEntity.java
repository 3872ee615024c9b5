/*
 * Sync request for feed items: the constructor puts one folder request into the folders list, and
 * getBaseUri sends the request to the items-sync endpoint.
 */
package com.alibaba.aliedu.push.syncapi.entity.feed;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class SyncFeedRequestEntity extends BaseRequestJsonEntity {
    private List<SyncMailboxBaseRequest> folders;

    public SyncFeedRequestEntity(SyncMailboxBaseRequest item) {
        super();
        addFolder(item);
    }

    /**
     * Creates the list on first add. Only the constructor calls this private method, so the list
     * always holds exactly one entry, which may be null if null was passed in.
     */
    private void addFolder(SyncMailboxBaseRequest item){
        if(folders == null){
            folders = new ArrayList<SyncMailboxBaseRequest>();
        }

        folders.add(item);
    }
    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsSyncUrl();
    }
}
