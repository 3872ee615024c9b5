/*
 * Turns a voip status reply into this object through the inherited toObject(json, class), with the
 * status itself kept in the nested Data.
 */
package com.alibaba.aliedu.push.syncapi.parser;

/**
 * voip状态的返回：{resultCode, data:{status}}。
 */
public class VoipStatusParser extends BaseJsonParser {

    public Data data;

    public static VoipStatusParser toObject(String json) {
        return toObject(json, VoipStatusParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public int status;

        public int getStatus() {
            return status;
        }
    }
}
