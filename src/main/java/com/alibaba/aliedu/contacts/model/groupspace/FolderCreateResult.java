package com.alibaba.aliedu.contacts.model.groupspace;

/**
 * Outcome of creating an album folder: the server's result code (200 when created) and the new
 * folder's server id, set only on success.
 */
public class FolderCreateResult {
    private int resultCode;
    private String folderId;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
}
