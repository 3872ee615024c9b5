/*
 * Four public string fields filled from a contact detail reply.
 */
package com.alibaba.aliedu.push.syncapi.entity.contact;

/**
 * 联系人详情中的单位信息。
 */
public class ContactCompanyInfo {
    public String email;
    public String name;
    public String department;
    public String mobile;
}
