package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.helper.SyncApiHelper;

import org.apache.http.HttpResponse;

public class DownloadAttachmentResponseEntity extends BaseResponseEntity {
    // we will fill this entity with response entity, caller will consume it's entity
    public HttpResponse response;

    /**
     * The caller owns reading this response before close is called.
     */
    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    /**
     * Consumes the held response. Call it only after the caller has finished reading the entity.
     */
    public void close() {
        SyncApiHelper.consumeResponse(response);
    }
}
