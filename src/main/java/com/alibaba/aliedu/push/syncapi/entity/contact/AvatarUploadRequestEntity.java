/*
 * Adds no fields of its own; getBaseUri alone directs the upload to the avatar endpoint from
 * ApiEndpoints.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;

/**
 * 上传头像的请求；图片作为multipart的"avatar"部分发送。
 */
public class AvatarUploadRequestEntity extends BaseRequestJsonEntity {

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getAvatarUrl();
    }
}
