package com.alibaba.aliedu.push.syncapi.parser;

/**
 * 附件上传的返回：{resultCode, data:{tempLocation}}；tempLocation is sent back in the attachList of the items update.
 */
public class UploadAttachmentParser extends BaseJsonParser {

    public Data data;

    public static UploadAttachmentParser toObject(String json) {
        return toObject(json, UploadAttachmentParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public String tempLocation;

        public String getTempLocation() {
            return tempLocation;
        }
    }
}
