package com.alibaba.aliedu.modle;

/**
 * One folder of an items sync request (SyncRequestFolder): a read list (type 32) by its sync key,
 * or an older page of chats (31) or notices (30) before oldestItemId.
 */
public class Folder {
    public String folderId;
    public int folderType;
    public String syncKey;
    public String oldestItemId;
    public int windowSize;
    /** 9 asks for the page before oldestItemId */
    public int filterType;

    public Folder(String folderId, int folderType, String syncKey) {
        this.folderId = folderId;
        this.folderType = folderType;
        this.syncKey = syncKey;
    }

    public Folder(String folderId, int folderType, String oldestItemId, int windowSize, int filterType) {
        this.folderId = folderId;
        this.folderType = folderType;
        this.oldestItemId = oldestItemId;
        this.windowSize = windowSize;
        this.filterType = filterType;
    }
}
