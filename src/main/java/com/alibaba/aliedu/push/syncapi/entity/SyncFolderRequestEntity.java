/*
 * Folder-list request: toJson writes its syncKey field, and getBaseUri points at
 * ApiEndpoints.getFoldersSyncUrl.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

/**
 * 获取邮箱Folder列表 返回值为JSON类型
 */
public class SyncFolderRequestEntity extends BaseRequestJsonEntity {

    public String syncKey;

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getFoldersSyncUrl();
    }

}
