/*
 * Maps the search reply onto this class through BaseJsonParser.toObject; the matches are read as
 * getData().getContactList(), where data or the list is null rather than empty when the reply
 * omits it.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.contact.SearchContactItem;

import java.util.List;

/**
 * 联系人搜索的返回：{resultCode, data:{contactList:[SearchContactItem]}}。
 */
public class SearchContactParser extends BaseJsonParser {

    public Data data;

    public static SearchContactParser toObject(String json) {
        return toObject(json, SearchContactParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<SearchContactItem> contactList;

        public List<SearchContactItem> getContactList() {
            return contactList;
        }
    }
}
