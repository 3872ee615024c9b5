/*
 * Maps a contact sync reply onto this class through BaseJsonParser.toObject, leaving each folder's
 * ContactItems for the caller to walk; unlike the SyncBaseParser subclasses it has no parse step
 * that fills a response entity.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.contact.ContactItems;

import java.util.List;

/**
 * 联系人同步的返回：{resultCode, data:{folders:[ContactItems]}}。
 */
public class SyncContactParser extends BaseJsonParser {

    public Data data;

    public static SyncContactParser toObject(String json) {
        return toObject(json, SyncContactParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<ContactItems> folders;

        public List<ContactItems> getFolders() {
            return folders;
        }
    }
}
