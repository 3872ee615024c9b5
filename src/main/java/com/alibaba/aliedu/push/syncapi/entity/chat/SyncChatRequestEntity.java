/*
 * Builds a request for the items sync endpoint carrying a single mailbox request in its folder
 * list. Unlike the load-more request, it leaves that request's filter type as given.
 */
package com.alibaba.aliedu.push.syncapi.entity.chat;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class SyncChatRequestEntity extends BaseRequestJsonEntity {

    public SyncChatRequestEntity(SyncMailboxBaseRequest request) {
        addFolder(request);
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsSyncUrl();
    }

    /**
     * Creates the list on first use; the constructor is its only caller.
     */
    private void addFolder(SyncMailboxBaseRequest request) {
        if (this.folders == null) {
            this.folders = new ArrayList<SyncMailboxBaseRequest>();
        }
        folders.add(request);
    }

    private List<SyncMailboxBaseRequest> folders;
}
