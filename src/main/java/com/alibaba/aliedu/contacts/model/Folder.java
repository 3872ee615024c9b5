/*
 * Sync state for one folder request, held in public fields: the sync key, the folder type or id,
 * the window size and the filter settings.
 */
package com.alibaba.aliedu.contacts.model;

import android.text.TextUtils;

public class Folder {

    public static final String FOLDER_DOMAIN_ID = "1";
    
    /**
     * Codes for the folderType field.
     */
    public static final int FOLDER_TYPE_DOMAIN = 41;
    public static final int FOLDER_TYPE_TEAM = 42;
    public static final int FOLDER_TYPE_MEMBER = 43;

    public String syncKey;
    
    public int windowSize;

    public int folderType;

    public int summarySize;
    
    public String folderId;

    /**
     * 服务器上最早的条目id
     */
    public String oldestItemId;
    
    public int support;

    /**
     * 过滤类型
     */
    public int filterType;
    
    /**
     * 过滤账号
     */
    public String filterAccount;
    /**
     * Constructors that take the type first start with sync key "0" and leave folderId null;
     * windowSize is 0 unless given.
     */
    public Folder(int folderType) {
        this("0", folderType);
    }
    
    public Folder(int folderType, int windowSize) {
        this("0", folderType);
        this.windowSize = windowSize;
    }

    public Folder(String syncKey, int folderType) {
        super();
        this.syncKey = syncKey;
        this.folderType = folderType;
    }

    public Folder(String syncKey, int folderType, int windowSize) {
        super();
        this.syncKey = syncKey;
        this.folderType = folderType;
        this.windowSize = windowSize;
    }
    
    /**
     * Here the first String is the folder id, while in Folder(String, int) it is the sync key, so
     * adding or dropping the last argument changes what the first one means.
     */
    public Folder(String folderId, int folderType, String syncKey) {
        this(folderId, folderType, syncKey, null);
    }
    public Folder(String folderId, int folderType, String syncKey,String filterAccount) {
        this.syncKey = syncKey;
        this.folderType = folderType;
        this.folderId = folderId;
        // A null or empty filter account leaves the field null.
        if (!TextUtils.isEmpty(filterAccount)){
        	this.filterAccount = filterAccount;
        }
    }

}
