/*
 * String keys for intent extras, matched by exact value, so the sender and the reader must both
 * use these constants rather than retyped text; INVALID_ID, -1, marks an absent id.
 */
package com.alibaba.aliedu.activity;

public class IntentExtraKeys {
    public static final String ACCOUNT_ID = "ACCOUNT_ID";
    public static final String MAILBOX_ID = "MAILBOX_ID";
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String QUERY_STRING = "QUERY_STRING";
    public static final String QUERY_PARAMS = "QUERY_PARAMS";
    public static final String TYPE_CHAT = "TYPE_CHAT";
    public static final String NOTIFICATION_TYPE = "NOTICFICATION_TYPE";
    public static final String EMAIL_ROLE = "EAMIL_ROLE";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String QUERY_SELECTIONS = "QUERY_SELECTIONS";
    public static final long INVALID_ID = -1;
}
