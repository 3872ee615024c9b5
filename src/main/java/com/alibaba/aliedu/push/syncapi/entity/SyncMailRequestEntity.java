/*
 * Items-sync request posted to ApiEndpoints.getItemsSyncUrl, wrapping one folder request in a
 * private folders list that Gson still serializes. Unlike the load-more request, it sends the
 * folder request's filterType unchanged.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取邮箱邮件列表 返回值为JSON类型
 */
public class SyncMailRequestEntity extends BaseRequestJsonEntity {

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getItemsSyncUrl();
    }

    private List<SyncMailboxBaseRequest> folders;

    public SyncMailRequestEntity(SyncMailboxBaseRequest request) {
        addFolder(request);
    }

    private void addFolder(SyncMailboxBaseRequest request) {
        if (null == folders) {
            folders = new ArrayList<SyncMailboxBaseRequest>();
        }
        folders.add(request);
    }

}
