/*
 * Request for syncing one notice folder against the items sync URL. Unlike the load-more and reply
 * requests, it stores the folder request without touching its filter type. Whatever filter the
 * caller set is kept.
 */
package com.alibaba.aliedu.push.syncapi.entity.notice;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class SyncNoticeRequestEntity extends BaseRequestJsonEntity {

    private List<SyncMailboxBaseRequest> folders;
    public SyncNoticeRequestEntity(SyncMailboxBaseRequest baseRequestParam){
        addFolder(baseRequestParam);
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsSyncUrl();
    }

    private void addFolder(SyncMailboxBaseRequest baseRequestParam) {
        if(folders == null) {
            folders = new ArrayList<SyncMailboxBaseRequest>();
        }

        folders.add(baseRequestParam);
    }
}
