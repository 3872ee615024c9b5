/*
 * Request for loading the replies to a notice, sent to the items sync URL. Like the load-more
 * request, the constructor changes the given folder request by setting its filter type to 9. It
 * then stores that request as the only entry in folders.
 */
package com.alibaba.aliedu.push.syncapi.entity.notice;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;

import java.util.ArrayList;
import java.util.List;

public class LoadNoticeReplyRequestEntity extends BaseRequestJsonEntity {

    private List<SyncMailboxBaseRequest> folders;
    public LoadNoticeReplyRequestEntity(SyncMailboxBaseRequest folderRequest){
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
