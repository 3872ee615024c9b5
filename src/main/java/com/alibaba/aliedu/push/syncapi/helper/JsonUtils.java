package com.alibaba.aliedu.push.syncapi.helper;

import com.google.gson.Gson;

import java.util.Map;

/**
 * JSON helpers of the sync API.
 */
public class JsonUtils {

    public static String toJson(Map<String, String> map) {
        return new Gson().toJson(map);
    }
}
