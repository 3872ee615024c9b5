/*
 * A name and value pair, both public strings, sent with a contact.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

/**
 * 联系人更新请求中的扩展字段（名称、值）。
 */
public class ContactRequestItemExtend {
    public String name;
    public String value;
}
