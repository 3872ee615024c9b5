/*
 * Builds the request body for a ping. The caller sets the URI, token, ping type and mailbox id,
 * and adds folders with their sync keys. toJson serializes only the folder list with Gson.
 * getBaseUri comes from ApiEndpoints. Each new instance takes a connection sequence number from a
 * static counter that all instances share, so two requests built one after the other get
 * consecutive numbers.
 */
package com.alibaba.aliedu.push.syncapi.entity.ping;

import com.alibaba.aliedu.push.syncapi.config.ApiEndpoints;
import com.alibaba.aliedu.push.syncapi.entity.BaseRequestJsonEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PingRequestEntity extends BaseRequestJsonEntity {
    /**
     * Defaults to 1 unless setMailBoxID is called.
     */
    private long mailBoxID = 1L;
    private String pingUri;
    private String accessToken;
    /**
     * Starts empty, so addSyncFolder works without a prior setSyncFolders. setSyncFolders replaces
     * the list object itself rather than copying into it.
     */
    private List<SyncFolderInfo> syncFolders = new ArrayList<SyncFolderInfo>();
    private String pingType;
    /**
     * Shared by all instances; holds the next number to hand out.
     */
    private static int connSeq = 1;
    /**
     * Fixed when the constructor runs; it changes only if setConnectionSeq is called again.
     */
    private int connectionSeq;

    public PingRequestEntity() {
        setConnectionSeq();
    }

    public String getPingUri() {
        return pingUri;
    }

    public void setPingUri(String mPingUri) {
        this.pingUri = mPingUri;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String mAccessToken) {
        this.accessToken = mAccessToken;
    }

    @Override
    public String getBaseUri() {
        return ApiEndpoints.getPingBaseUri();
    }

    public List<SyncFolderInfo> getSyncFolders() {
        return syncFolders;
    }

    public void addSyncFolder(SyncFolderInfo folder) {
        this.syncFolders.add(folder);
    }

    public void setSyncFolders(List<SyncFolderInfo> syncFolders) {
        this.syncFolders = syncFolders;
    }


    @Override
    public String toJson() {
        // The body is only the JSON array of folders; the URI, token, type and mailbox id are not
        // in it. For example, one folder ("1", "inbox", "k") gives an array with one object
        // holding folderId "1", folderType "inbox" and syncKey "k".
        Gson gson = new Gson();
        return gson.toJson(syncFolders);
    }

    public static class SyncFolderInfo {
        public String folderId;
        public String folderType;
        public String syncKey;

        public SyncFolderInfo(String id, String type, String key) {
            folderId = id;
            folderType = type;
            this.syncKey = key;
        }
    }

    public String getPingType() {
        return pingType;
    }

    public void setPingType(String pingType) {
        this.pingType = pingType;
    }

    @Override
    public String toString() {
        String str = "PingRequestEntity    Uri:" + pingUri + "\n token:" + accessToken + "\n pingType:" + pingType + "\n folderLength:" + syncFolders.size() + "\n connSeq:" + connectionSeq;
        for (SyncFolderInfo folderInfo : syncFolders) {
            str += "\n id:" + folderInfo.folderId + " folderType:"
                    + folderInfo.folderType + " synckey:" + folderInfo.syncKey;
        }
        return str;
    }

    public long getMailBoxID() {
        return mailBoxID;
    }

    public void setMailBoxID(long mailBoxID) {
        this.mailBoxID = mailBoxID;
    }

    public int getConnectionSeq() {
        return connectionSeq;
    }

    public void setConnectionSeq() {
        // Once the counter reaches MAX_VALUE - 1 it resets to 1 before it is handed out. Numbers
        // therefore run 1 .. MAX_VALUE - 2, and the post-increment never overflows.
        if (connSeq == Integer.MAX_VALUE - 1) {
            connSeq = 1;
        }
        this.connectionSeq = connSeq++;
    }

}
