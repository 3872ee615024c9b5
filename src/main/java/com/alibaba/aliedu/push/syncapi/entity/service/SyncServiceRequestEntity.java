/*
 * Request for a service sync. It is built with exactly one folder, which is kept in a list created
 * on first use. Its base URI comes from ApiEndpoints.
 */
package com.alibaba.aliedu.push.syncapi.entity.service;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class SyncServiceRequestEntity extends BaseRequestJsonEntity {
    private List<SyncMailboxBaseRequest> folders;


    public SyncServiceRequestEntity(SyncMailboxBaseRequest folder) {
        addFolder(folder);
    }

    private void addFolder(SyncMailboxBaseRequest folder) {
        // The list is created lazily, but the constructor always adds one folder, so it is never
        // null after construction.
        if (folders == null) {
            folders = new ArrayList<SyncMailboxBaseRequest>();
        }
        folders.add(folder);
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getServiceSyncBaseUri();
    }


}
