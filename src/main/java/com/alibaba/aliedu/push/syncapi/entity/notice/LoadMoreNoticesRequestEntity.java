/*
 * Request for loading older notices from one folder, sent to the items sync URL from ApiEndpoints.
 * The constructor sets the folder's filter type to 9 before storing it. The caller's
 * SyncMailboxBaseRequest object is changed as a side effect.
 */
package com.alibaba.aliedu.push.syncapi.entity.notice;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class LoadMoreNoticesRequestEntity extends BaseRequestJsonEntity {

    private List<SyncMailboxBaseRequest> folders;
    public LoadMoreNoticesRequestEntity(SyncMailboxBaseRequest folderRequest){
        folderRequest.setFilterType(9);
        addFolder(folderRequest);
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
