/*
 * Items-sync request posted to ApiEndpoints.getItemsSyncUrl that wraps exactly one folder request
 * in the folders list, which the inherited toJson serializes.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreMailsRequestEntity extends BaseRequestJsonEntity {
    private List<SyncMailboxBaseRequest> folders;

    public LoadMoreMailsRequestEntity(SyncMailboxBaseRequest request) {
        // Sets filterType to 9 on the caller's own object, so the passed request stays changed
        // after this constructor returns.
        request.setFilterType(9);
        addFolder(request);
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsSyncUrl();
    }

    private void addFolder(SyncMailboxBaseRequest request) {
        if (null == folders) {
            folders = new ArrayList<SyncMailboxBaseRequest>();
        }
        folders.add(request);
    }
}
