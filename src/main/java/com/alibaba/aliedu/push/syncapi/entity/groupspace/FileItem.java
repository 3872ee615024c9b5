/*
 * One shared file from group space sync, read through getters only: itemId names the entry, fileId
 * the stored file, and fileName and size describe it.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.push.syncapi.entity.Item;

/**
 * 群空间的一个共享文件（同步返回，folder type 36）。
 */
public class FileItem extends Item {
    private String itemId;
    private String fileId;
    private String fileName;
    private long size;

    public String getItemId() {
        return itemId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }
}
