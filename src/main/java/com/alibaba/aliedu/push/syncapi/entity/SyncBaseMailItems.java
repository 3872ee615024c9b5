package com.alibaba.aliedu.push.syncapi.entity;

/**
 * 用于记录最近一次syncBaseMail的一些信息
 * 
 */
public class SyncBaseMailItems {
    /**
     * Plain holder with public fields. The setters do no checking, so null or empty values are
     * stored as given.
     */
    public String syncKey;// 同步时的syncKey
    public String folderId;// 同步邮件的目标文件夹
    public int folderType;// 同步邮件的目标文件夹类型
    public boolean more;
    public String oldestItemId;
    /**
     * Set to false explicitly, so a new instance is not a full sync until setForceFullSync(true)
     * is called.
     */
    public boolean forceFullSync = false;// 是否为全量同步

    /**
     * @return the syncKey
     */
    public String getSyncKey() {
        // Returns the field as stored, which may be null on a fresh instance.
        return syncKey;
    }

    /**
     * @param syncKey
     *            the syncKey to set
     */
    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    /**
     * @return the folderId
     */
    public String getFolderId() {
        return folderId;
    }

    /**
     * @param folderId
     *            the folderId to set
     */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * @return the folderType
     */
    public int getFolderType() {
        return folderType;
    }

    /**
     * No validation here, unlike the builder's setFolderType, which calls checkType first.
     */
    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    /**
     * @return the more
     */
    public boolean getMore() {
        return more;
    }

    /**
     * @param more
     *            the more to set
     */
    public void setMore(boolean more) {
        this.more = more;
    }

    /**
     * @return the oldestItemId
     */
    public String getOldestItemId() {
        return oldestItemId;
    }

    /**
     * @param oldestItemId
     *            the oldestItemId to set
     */
    public void setOldestItemId(String oldestItemId) {
        this.oldestItemId = oldestItemId;
    }

    /**
     * 是否为全量同步
     * 
     * @return the forceFullSync
     */
    public boolean getForceFullSync() {
        return forceFullSync;
    }

    /**
     * 设置全量同步标志
     * 
     * @param forceFullSync
     *            the forceFullSync to set
     */
    public void setForceFullSync(boolean forceFullSync) {
        this.forceFullSync = forceFullSync;
    }
}
