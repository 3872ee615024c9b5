/*
 * Attachment download request whose four public fields are serialized by the inherited toJson and
 * sent to ApiEndpoints.getAttachmentUrl; the three-argument constructor leaves fileType null,
 * which a default Gson omits.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

public class DownloadAttachmentRequestEntity extends BaseRequestJsonEntity {
    public String mailId;
    public String fileId;
    public String fileName;
    public String fileType;

    public DownloadAttachmentRequestEntity() {
    }

    public DownloadAttachmentRequestEntity(String mailId, String fileId, String fileName) {
        this.mailId = mailId;
        this.fileId = fileId;
        this.fileName = fileName;
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getAttachmentUrl();
    }
}
