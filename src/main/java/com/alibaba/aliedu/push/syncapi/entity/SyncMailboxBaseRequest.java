/*
 * Per-folder sync parameters that the items-sync request entities place in their folders list for
 * serialization. Constructors fill different subsets of fields, and setters change any field
 * without checks. Any field that is not set stays null for strings and 0 for ints.
 */
package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 包含mailbox的请求
 */
public class SyncMailboxBaseRequest {

    private String syncKey;
    private String folderId;
    private int folderType;
    private int filterType;

    private int windowSize;

    private String filterAccount;

    private String oldestItemId;

    private int support;

    private int summarySize;

    /**
     * Set only through setAliasUserId; no constructor takes it, and the request Builder has no
     * matching field.
     */
    private String aliasUserId;

    // constructor
    public SyncMailboxBaseRequest() {

    }

    /**
     * Delegates with syncKey set to the string "0", so new SyncMailboxBaseRequest(5) gives syncKey
     * "0", folderType 5, windowSize 0 and a null folderId.
     */
    public SyncMailboxBaseRequest(int folderType) {
        this("0", folderType);
    }

    /**
     * Works like the one-argument form and then sets windowSize: (5, 20) gives syncKey "0",
     * folderType 5 and windowSize 20.
     */
    public SyncMailboxBaseRequest(int folderType, int windowSize) {
        this("0", folderType);
        this.windowSize = windowSize;
    }

    public SyncMailboxBaseRequest(String syncKey, int folderType) {
        this.syncKey = syncKey;
        this.folderType = folderType;
    }

    public SyncMailboxBaseRequest(String syncKey, int folderType, int windowSize) {
        this.syncKey = syncKey;
        this.folderType = folderType;
        this.windowSize = windowSize;
    }

    /**
     * Both leading parameters are strings, folderId before syncKey, so swapped arguments compile
     * and silently store each value in the other field.
     */
    public SyncMailboxBaseRequest(String folderId, String syncKey, int folderType, int windowSize) {

        this.folderId = folderId;
        this.syncKey = syncKey;
        this.folderType = folderType;
        this.windowSize = windowSize;
    }

    /**
     * The parameter order is folderType then filterType, both int, so swapping them compiles;
     * filterType is set only by this constructor or its setter.
     */
    public SyncMailboxBaseRequest(String folderId, String syncKey, int folderType, int filterType, int windowSize) {

        this.folderId = folderId;
        this.syncKey = syncKey;
        this.filterType = filterType;
        this.folderType = folderType;
        this.windowSize = windowSize;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public int getFolderType() {
        return folderType;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * LoadMoreMailsRequestEntity calls this with 9 on the request it wraps, overwriting any
     * earlier filterType.
     */
    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public String getFilterAccount() {
        return filterAccount;
    }

    public void setFilterAccount(String filterAccount) {
        this.filterAccount = filterAccount;
    }

    public String getOldestItemId() {
        return oldestItemId;
    }

    public void setOldestItemId(String oldestItemId) {
        this.oldestItemId = oldestItemId;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public int getSupport() {
        return support;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    /**
     * @return the summarySize
     */
    public int getSummarySize() {
        return summarySize;
    }

    /**
     * @param summarySize
     *            the summarySize to set
     */
    public void setSummarySize(int summarySize) {
        this.summarySize = summarySize;
    }

    public String getAliasUserId() {
        return aliasUserId;
    }

    public void setAliasUserId(String aliasUserId) {
        this.aliasUserId = aliasUserId;
    }
}
