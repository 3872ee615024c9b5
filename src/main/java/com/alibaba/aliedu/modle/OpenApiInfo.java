/*
 * Collects the open API's request paths, query parameter names, JSON keys and numeric codes in one
 * place. The three static getters each join a path constant to a host read from ApiUrls at call
 * time, so the host can vary while the path stays fixed. OpenApiUtil sends its sync and load-more
 * requests to getApiSyncItems.
 */
package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.connect.ApiUrls;

public class OpenApiInfo {
    /**
     * Attachments go to the content host, while the update and sync paths go to the API host.
     */
    public static String getApiAttachment() {
        return ApiUrls.getContentHost() + ATTACHMENT;
    }
    
    public static String getApiUpdateItems() {
        return ApiUrls.getApiHost() + UPDATE_ITMES;
    }
    public static String getApiSyncItems() {
        return ApiUrls.getApiHost() + SYNC_ITMES;
    }
    /**
     * Names of query parameters sent with a request; PARAM_AUTHKEY is sent as appkey.
     */
    public static final String PARAM_APPVER = "appver";  
    public static final String PARAM_APPNAME = "appname";  
    public static final String PARAM_AUTHTYPE = "authtype";  
    public static final String PARAM_AUTHKEY= "appkey";  
    public static final String PARAM_ACCESSTOKEN = "accesstoken";  

    public static final String PARAM_DATA= "data";  
    public static final String PARAM_ATTACHMENT= "attachment";  
    public static final String PARAM_AVATAR= "avatar";  

    // envelope attribute
    public static final String RESULT_CODE = "resultCode";

    public static final String ERROR_CODE = "errorCode";
    
    public static final String ITEM_ID = "itemId";
    
    public static final String MESSAGE_ID = "messageId";

    public static final String TO = "to";

    public static final String FROM = "from";

    public static final String CONTENT_TYPE = "contentType";

    /**
     * Values of the contentType field: 1 for text and 2 for a picture.
     */
    public static final int CONTENT_TYPE_TEXT = 1;
    
    public static final int CONTENT_TYPE_PIC = 2;

    public static final String BODY_PLAIN = "bodyPlain";

    public static final String ATTACH_LIST = "attachList";

    public static final String ID = "id";

    public static final String NAME = "name";

    public static final String ADDRESS = "address";

    public static final String DATE = "date";

    public static final String ALIAS = "alias";

    public static final String READ = "read";
    
    public static final String MORE = "more";

    /**
     * RESPONSE_RESULTCODE, RESPONSE__ITME_ID, RESPONSE_ALIASACCOUNT and RESPONSE_MESSAGE_ID hold
     * the same strings as RESULT_CODE, ITEM_ID, ALIAS_ACCOUNT and MESSAGE_ID. Changing the text of
     * one without its twin makes the two constants read different fields.
     */
    public static final String RESPONSE_RESULTCODE = "resultCode";

    public static final String RESPONSE_RESULTMSG = "resultMsg";

    public static final String RESPONSE_TEMP_LOACTAION = "tempLocation";

    public static final String RESPONSE__ITME_ID = "itemId";

    public static final String RESPONSE_ALIASACCOUNT = "aliasAccount";

    public static final String RESPONSE_MESSAGE_ID = "messageId";

    // request api paths
    public static final String SYNC_ITMES = "/v1/items/sync";
    
    /**
     * Each path begins with a slash and is appended to the host with no separator, so a host that
     * ends in a slash would give a double slash.
     */
    public static final String UPDATE_ITMES = "/v1/items/update";
    
    public static final String ATTACHMENT = "/v1/attachment";
    
    // update request api
    public static final String ACTION = "action";

    /**
     * Values of the action field in an update request, numbered 1 to 6 from adding an item to
     * setting the favourite flag.
     */
    public static final int ACTION_ADD = 1;
    
    public static final int ACTION_MODIFY = 2;
    
    public static final int ACTION_REMOVE = 3;

    public static final int ACTION_MOVE = 4;

    public static final int ACTION_SET_READ_FLAG = 5;
    
    public static final int ACTION_SET_FAVARITE_FLAG = 6;

    public static final String MAILS = "mails";

    public static final String ALIAS_ACCOUNT = "aliasAccount";
    
    // sync notification
    public static final String FOLDER_ID = "folderId";

    public static final String FILTER_TYPE = "filterType";

    public static final String ITEMS = "items";
    
    public static final String MESSAGE_TYPE = "messageType";
    
    public static final String OLDEST_ITEM_ID = "oldestItemId";
    // sync folders
    public static final String FOLDER_TYPE = "folderType";
    
    public static final String SIZE = "size";
    
    public static final String SUMMARY_SIZE = "summarySize";
    
    public static final String FOLDERS = "folders";
    
    /**
     * DATA has the same text as PARAM_DATA.
     */
    public static final String DATA = "data";
    
    public static final String SYNC_KEY = "syncKey";
    
    public static final String WINDOW_SIZE = "windowSize";
    
    public static final String NOTICE_MASK = "mask";
    
    public static final String NOTICE_PARNET = "parent";
    
    public static final String NOTICE_STUDENT = "student";
    
    public static final String HEIGHT = "height";
    
    public static final String WIDTH = "width";
    
    /**
     * Thirty seconds in milliseconds; SECOND below is one second in the same unit.
     */
    public static final int COMMAND_TIMEOUT = 30 * 1000 ;

    public static final int SECOND = 1 * 1000;
}
