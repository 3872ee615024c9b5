/*
 * Maps an avatar upload reply onto this class through BaseJsonParser.toObject; data stays null
 * when the reply carries no data object, so check it before reading fileId.
 */
package com.alibaba.aliedu.push.syncapi.parser;

/**
 * 头像上传的返回：{resultCode, data:{fileId}}。
 */
public class AvatarUploadParser extends BaseJsonParser {

    public Data data;

    public static AvatarUploadParser toObject(String json) {
        return toObject(json, AvatarUploadParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public String fileId;

        public String getFileId() {
            return fileId;
        }
    }
}
