/*
 * Holds shared constants for the push sync protocol: JSON field names for requests and responses,
 * numeric codes, calendar method, class, participation and role strings, page and batch sizes, and
 * client keys. It extends ApiEndpoints, so the endpoint members are reachable through this class
 * as well. Several names share one value: MESSAGE_ID_KEY and MESSAGE_ID_ALT_KEY, ITEM_ID_KEY and
 * SERVER_ITEM_ID_KEY, RESULT_CODE_ID and RESULT_CODE_KEY, and the two aliasAccount keys. Either
 * name of such a pair therefore reads or writes the same field.
 */
package com.alibaba.aliedu.push.protocol;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;

/**
 * Symbolic constants for Push protocol
 */
public class SyncProtocolConstants extends ApiEndpoints {

    /**
     * the name of mail reference id
     */
    public final static String MESSAGE_ID_KEY = "messageId";
    public final static String TEMP_LOCATION_KEY = "tempLocation";

    /**
     * Same string as SERVER_ITEM_ID_KEY.
     */
    public final static String ITEM_ID_KEY = "itemId";
    public final static String MESSAGE_TYPE_KEY = "messageType";
    public final static String ADDRESS_KEY = "address";
    public final static String TO_KEY = "to";
    public final static String ALIAS_KEY = "alias";
    public final static String DATE_KEY = "date";
    public final static String FROM_KEY = "from";
    /**
     * Same value as MESSAGE_ID_KEY, so both refer to the same field.
     */
    public final static String MESSAGE_ID_ALT_KEY = "messageId";
    public final static String READ_KEY = "read";
    public final static String ATTACH_LIST_KEY = "attachList";
    public final static String ID_KEY = "id";
    public final static String NAME_KEY = "name";
    public final static String SIZE_KEY = "size";
    public final static String HEIGHT_KEY = "height";
    public final static String WIDTH_KEY = "width";
    public final static String BODY_PLAIN_KEY = "bodyPlain";
    public final static String CONTENT_TYPE_KEY = "contentType";
    /**
     * Same string as ALIAS_ACCOUNT_KEY.
     */
    public final static String ALIAS_ACCOUNT_NAME_KEY = "aliasAccount";
    public final static String ACTION_KEY = "action";
    public final static String ITEMS_KEY = "items";
    public final static String MORE_KEY = "more";
    public final static String DATA_KEY = "data";
    public final static String PAYLOAD_KEY = "payload";
    public final static String FOLDERS_KEY = "folders";

    //debug switch
    public final static boolean DEBUG_ENABLED = false;

    public static final int CODE_31 = 31;
    public static final int CODE_41 = 41;
    public static final int CODE_42 = 42;
    public static final int CODE_43 = 43;

    /**
     * The digits in these names do not match their values: CODE_18 is 1 and CODE_92 is 9, so
     * compare by name, not by the digits.
     */
    public static final int CODE_02 = 0;
    public static final int CODE_18 = 1;
    public static final int CODE_22 = 2;
    public static final int CODE_32 = 3;
    public static final int CODE_44 = 4;
    public static final int CODE_52 = 5;
    public static final int CODE_62 = 6;
    public static final int CODE_72 = 7;
    public static final int CODE_92 = 9;
    public static final int CODE_102 = 10;

    /**
     * These repeat the values 0 to 3 of the series above, so codes from the two series compare
     * equal.
     */
    public static final int CODE_0_ALT = 0;
    public static final int CODE_1_ALT = 1;
    public static final int CODE_2_ALT = 2;
    public static final int CODE_3_ALT = 3;

    /**
     * Calendar method strings, followed by class and participation status strings, all compared as
     * exact uppercase text.
     */
    public static final String METHOD_REQUEST = "REQUEST";
    public static final String METHOD_PUBLISH = "PUBLISH";
    public static final String METHOD_REPLY = "REPLY";
    public static final String METHOD_CANCEL = "CANCEL";

    public static final String CLASS_PUBLIC = "PUBLIC";
    public static final String CLASS_PRIVATE = "PRIVATE";
    public static final String PARTSTAT_ACCEPTED = "ACCEPTED";
    public static final String PARTSTAT_DECLINE = "DECLINE";

    /**
     * Field names for sync requests and responses; a changed value changes the wire format.
     */
    public static final String MAILS_KEY = "mails";
    public static final String SYNC_KEY_KEY = "syncKey";
    public static final String FOLDER_ID_KEY = "folderId";
    public static final String FILTER_TYPE_KEY = "filterType";
    public static final String OLDEST_ITEM_ID_KEY = "oldestItemId";
    public static final String WINDOW_SIZE_KEY = "windowSize";
    public static final String SUMMARY_SIZE_KEY = "summarySize";
    public static final String RESULT_CODE_ID = "resultCode";
    public static final String FOLDER_TYPE_KEY = "folderType";
    public static final String ERROR_CODE_KEY = "errorCode";

    /**
     * Equals the literal 1 that FeedSyncAdapter checks against the update status and the sync
     * result code.
     */
    public static final int STATUS_OK = 1;
    public static final int SYNC_TYPE_FEED = 2;

    /**
     * Same value as SYNC_TYPE_FEED, so the two sync types are indistinguishable by value.
     */
    public static final int SYNC_TYPE_MAIL = 2;
    public static final int CODE_3_B = 3;
    public static final int CODE_4_B = 4;
    public static final int CODE_5_B = 5;
    public static final int CODE_6_B = 6;
    public static final int CODE_8 = 8;
    public static final int CODE_9_B = 9;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_30 = 30;
    /**
     * Page sizes go from 15 to 20 to MAX_PAGE_SIZE 100.
     */
    public static final int SMALL_PAGE_SIZE = 15;
    public static final String PARTSTAT_TENTATIVE = "TENTATIVE";
    public static final String PARTSTAT_NEEDS_ACTION = "NEEDS-ACTION";
    public static final String PARTSTAT_DELEGATED = "DELEGATED";
    public static final String ROLE_REQ_PARTICIPANT = "REQ-PARTICIPANT";
    public static final String ROLE_OPS_PARTICIPANT = "OPS-PARTICIPANT";
    public static final int PAGE_SIZE = 20;
    /**
     * Both equal 50, the chunk size pushReadStatus in FeedSyncAdapter writes as a literal.
     */
    public static final int MAX_BATCH_SIZE = 50;
    public static final int MAX_MAILS_PER_REQUEST = 50;

    public static final String VOIP_TYPE = "voip";

    public static final String APP_NAME_KEY = "appname";
    public static final String BODY_KEY = "body";
    public static final String TYPE_KEY2 = "type";

    public static final int MAX_PAGE_SIZE = 100;
    public static final String USER_KEY = "u";
    public static final String VERSION_KEY = "v";
    public static final String CLIENT_KEY = "c";
    public static final String ACCOUNT_KEY2 = "account";
    public static final String TITLE_KEY = "title";
    public static final String VIDEO_KEY = "video";
    public static final String CALLER_KEY = "caller";
    public static final String UUID_KEY = "uuid";
    public static final String CLIENT_PLATFORM = "alimail_android";
    public static final String ALIAS_ACCOUNT_KEY = "aliasAccount";
    public static final String MASK_KEY = "mask";
    public static final String PARENT_KEY = "parent";
    public static final String STUDENT_KEY = "student";

    /**
     * Same string as RESULT_CODE_ID.
     */
    public static final String RESULT_CODE_KEY = "resultCode";
    public static final String RESULT_MSG_KEY = "resultMsg";

    /**
     * Same string as ITEM_ID_KEY.
     */
    public static final String SERVER_ITEM_ID_KEY = "itemId";

}
