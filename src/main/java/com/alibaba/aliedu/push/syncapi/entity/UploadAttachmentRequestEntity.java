/*
 * Request for uploading an attachment. Its only behaviour is to point the base URI at the
 * attachment endpoint from ApiEndpoints.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

public class UploadAttachmentRequestEntity extends BaseRequestJsonEntity {

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getAttachmentUrl();
    }
}
