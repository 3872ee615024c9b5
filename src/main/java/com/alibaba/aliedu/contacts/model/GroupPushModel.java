/*
 * JSON model that sets whether a group's messages are pushed for an account, turning a boolean
 * into a numeric messagePush code.
 */
package com.alibaba.aliedu.contacts.model;

public class GroupPushModel extends BaseJsonModel{

    public String aliasAccount;
    public String teamId;
    public int messagePush;

    public static final int MESSAGE_PUSH = 1;
    public static final int MESSAGE_NOT_PUSH = 2;

    public GroupPushModel(String aliasAccount, String teamId, boolean push) {
        this.aliasAccount = aliasAccount;
        this.teamId = teamId;
        // true maps to MESSAGE_PUSH (1) and false to MESSAGE_NOT_PUSH (2), so messagePush is never
        // 0 when built here.
        this.messagePush = push ? MESSAGE_PUSH : MESSAGE_NOT_PUSH;
    }
}
