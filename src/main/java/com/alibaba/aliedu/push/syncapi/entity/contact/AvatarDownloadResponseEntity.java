/*
 * Holds the result of an avatar download: the raw picture bytes and the ETag naming that version,
 * alongside the status inherited from BaseResponseEntity.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

import com.alibaba.aliedu.push.syncapi.entity.BaseResponseEntity;

/**
 * 下载头像的结果：图片字节与其ETag（status 4 means the cached picture is current).
 */
public class AvatarDownloadResponseEntity extends BaseResponseEntity {
    private String eTag;
    private byte[] bytes;

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
