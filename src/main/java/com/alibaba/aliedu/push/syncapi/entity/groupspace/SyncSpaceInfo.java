/*
 * Sync state for one stream: the constructor sets the key, the more flag and the folder type, and
 * because there are no setters these values never change afterward.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

/**
 * 同步状态信息：syncKey、是否还有更多及folderType
 * 
 */
public class SyncSpaceInfo {
    private String syncKey;
    private boolean more;
    private int folderType;

    public SyncSpaceInfo(String syncKey, boolean more, int folderType) {
        this.syncKey = syncKey;
        this.more = more;
        this.folderType = folderType;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public boolean isMore() {
        return more;
    }

    public int getFolderType() {
        return folderType;
    }
}
