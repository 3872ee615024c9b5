/*
 * Adds to the inherited status the single server id of the uploaded picture, exposed through a
 * getter and setter pair.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.BaseResponseEntity;

/**
 * 上传头像的结果：fileId of the stored picture.
 */
public class AvatarUploadResponseEntity extends BaseResponseEntity {
    private String fileId;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
