/*
 * Builds a request for the items sync endpoint that wraps one mailbox request, setting that
 * request's filter type to 9 before adding it to the folder list.
 */
package com.alibaba.aliedu.push.syncapi.entity.chat;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreChatsRequestEntity extends BaseRequestJsonEntity {

    public LoadMoreChatsRequestEntity(SyncMailboxBaseRequest request) {
        // This changes the caller's own request object, so any other holder of that instance also
        // sees filter type 9.
        request.setFilterType(9);
        addFolder(request);
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsSyncUrl();
    }

    private void addFolder(SyncMailboxBaseRequest request) {
        // The list is created on first use, and the constructor is the only caller.
        if (this.folders == null) {
            this.folders = new ArrayList<SyncMailboxBaseRequest>();
        }
        folders.add(request);
    }

    private List<SyncMailboxBaseRequest> folders;
}
