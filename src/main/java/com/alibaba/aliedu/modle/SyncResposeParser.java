package com.alibaba.aliedu.modle;

/**
 * Turns a raw JSON response string into a result of type T.
 */
public interface SyncResposeParser<T> {
    public T parseJsonData(String builder);
}
