/*
 * Maps the detail reply onto this class through BaseJsonParser.toObject; desc is reached as
 * getData().getDesc(), and data is null when the reply has none.
 */
package com.alibaba.aliedu.push.syncapi.parser;

/**
 * 公众号详情的返回：{resultCode, data:{desc}}。
 */
public class FeedDetailParser extends BaseJsonParser {

    public Data data;

    public static FeedDetailParser toObject(String json) {
        return toObject(json, FeedDetailParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public String desc;

        public String getDesc() {
            return desc;
        }
    }
}
