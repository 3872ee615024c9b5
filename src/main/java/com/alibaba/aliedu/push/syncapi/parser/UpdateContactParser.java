/*
 * Maps the contact update reply through BaseJsonParser.toObject; getData().getContacts() gives the
 * per-contact results, and data or the list is null when the reply leaves it out.
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.contact.UpdateContactItem;

import java.util.List;

/**
 * 联系人更新的返回：{resultCode, data:{contacts:[UpdateContactItem]}}，in request order.
 */
public class UpdateContactParser extends BaseJsonParser {

    public Data data;

    public static UpdateContactParser toObject(String json) {
        return toObject(json, UpdateContactParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<UpdateContactItem> contacts;

        public List<UpdateContactItem> getContacts() {
            return contacts;
        }
    }
}
