/*
 * One photo or file inside an album message, exposed by getters only: its server fileId, name and
 * size.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

/**
 * 群空间相册中的一个文件（同步返回）。
 */
public class SpaceFile {
    private String fileId;
    private String fileName;
    private long size;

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
