/*
 * Maps a contact detail reply through BaseJsonParser.toObject into the envelope fields plus data,
 * which Gson leaves null when absent; the contact is reached as getData().getCompanyContact().
 */
package com.alibaba.aliedu.push.syncapi.parser;

import com.alibaba.aliedu.push.syncapi.entity.contact.ContactCompanyInfo;

/**
 * 联系人详情的返回：{resultCode, data:{companyContact}}。
 */
public class ContactDetailParser extends BaseJsonParser {

    public Data data;

    public static ContactDetailParser toObject(String json) {
        return toObject(json, ContactDetailParser.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public ContactCompanyInfo companyContact;

        public ContactCompanyInfo getCompanyContact() {
            return companyContact;
        }
    }
}
