/*
 * Holds one group row as a mutable bean. Each of the eighteen fields has a plain getter and
 * setter, and no method checks, converts or copies a value, so whatever the caller sets is read
 * back unchanged. CONTENT_URI addresses the groups table by appending the segment "groups" to the
 * provider's base URI.
 */
package com.alibaba.aliedu.contacts.model;

import android.net.Uri;

import com.alibaba.aliedu.contacts.provider.ContactsProvider;

/**
 * One row of the contacts provider's groups table: a school's class, teacher or family group, or
 * a custom group chat (group_type 1 teacher, 2 class, 3 family, 4 custom chat).
 */
public class Group {

    /**
     * Built once, when the class is first loaded, from ContactsProvider.CONTENT_URI. Rows of this
     * table are reached through this URI rather than the provider's base URI.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups");

    private long id; // _id
    private long accountId; // group_account_id
    private String domainId; // group_domain_id
    private String groupTitle; // title
    private int groupType; // group_type
    private long joinDate; // group_create_time
    private String mailList; // group_mail_name
    private String masterId; // group_master_member_id
    private int memeberCount; // group_member_count
    private String source; // group_source_id, the group's id on the server
    private String sync1; // member sync key
    private String sync2;
    private String sync3;
    private String sync4;
    private boolean messageNotify; // group_message_notify
    private boolean contact; // group_is_custom: saved to the contacts
    private boolean deleted;
    private boolean groupIsJoin; // group_visible

    /**
     * Leaves every field at its Java default: ids, counts, type and join date are 0, strings are
     * null and flags are false. A fresh Group therefore reads as not deleted, not joined, not a
     * contact and with notifications off.
     */
    public Group() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public int getGroupType() {
        return groupType;
    }

    /**
     * Any int is stored as given, including values outside the four types the class comment lists.
     */
    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public long getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(long joinDate) {
        this.joinDate = joinDate;
    }

    public String getMailList() {
        return mailList;
    }

    public void setMailList(String mailList) {
        this.mailList = mailList;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public int getMemeberCount() {
        return memeberCount;
    }

    /**
     * Stored as given; nothing here derives the count from members or keeps it non-negative.
     */
    public void setMemeberCount(int memeberCount) {
        this.memeberCount = memeberCount;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSync1() {
        return sync1;
    }

    /**
     * sync1 to sync4 are opaque strings to this class: nothing here reads or parses them, and null
     * is accepted.
     */
    public void setSync1(String sync1) {
        this.sync1 = sync1;
    }

    public String getSync2() {
        return sync2;
    }

    public void setSync2(String sync2) {
        this.sync2 = sync2;
    }

    public String getSync3() {
        return sync3;
    }

    public void setSync3(String sync3) {
        this.sync3 = sync3;
    }

    public String getSync4() {
        return sync4;
    }

    public void setSync4(String sync4) {
        this.sync4 = sync4;
    }

    public boolean isMessageNotify() {
        return messageNotify;
    }

    public void setMessageNotify(boolean messageNotify) {
        this.messageNotify = messageNotify;
    }

    public boolean isContact() {
        return contact;
    }

    public void setContact(boolean contact) {
        this.contact = contact;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Only changes this object's flag; the setter itself does not touch the provider's row.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isGroupIsJoin() {
        return groupIsJoin;
    }

    /**
     * The getter's name isGroupIsJoin comes from the isX pattern applied to the field name
     * groupIsJoin.
     */
    public void setGroupIsJoin(boolean groupIsJoin) {
        this.groupIsJoin = groupIsJoin;
    }
}
