package com.alibaba.fastjson;

import com.google.gson.Gson;

/**
 * Stand-in for the maker's JSON library: only the call the app makes (reading a ping frame into a
 * map or into its data classes), handed on to gson.
 */
public abstract class JSON {

    private static final Gson GSON = new Gson();

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }
}
