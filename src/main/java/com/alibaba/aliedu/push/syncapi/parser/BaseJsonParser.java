package com.alibaba.aliedu.push.syncapi.parser;

import com.google.gson.Gson;

/**
 * Base of the reply parsers. Every reply has the envelope
 * {"resultCode":200,"resultMsg":"...","data":{...}}; a subclass declares its own data field and
 * is filled by Gson from the whole reply.
 */
public class BaseJsonParser {

    public int resultCode;
    public String resultMsg;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    /**
     * Maps the reply text onto a new instance of clazz. Gson throws JsonSyntaxException on text
     * that is not JSON of that shape, and returns null for empty text.
     */
    public static <T> T toObject(String json, Class<T> clazz) {
        Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }
}
