/*
 * Serializable value that holds a chat entry's type, count and name, plus a group type and member
 * count that are filled in later through setters.
 */
package com.alibaba.aliedu.activity.contacts;

import java.io.Serializable;

public class ContactEntry implements Serializable {
    /**
     * A fixed serial id keeps stored or passed instances readable as long as the field layout
     * stays the same.
     */
    private static final long serialVersionUID = -3559116350075562633L;

    public static final int TYPE_GROUP = 2;
    public static final int TYPE_SINGLE = 1;

    private int type;       // 类型，1 单聊， 2 群聊
    private int count;
    private String name;

    /**
     * The constructor does not set groupType or memberCount, so both stay 0 until their setters
     * run.
     */
    private int groupType;
    private int memberCount;

    public ContactEntry(int type, int count, String name) {
        this.type = type;
        this.count = count;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }
}
