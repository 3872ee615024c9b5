package com.alibaba.aliedu.push.syncapi.entity.groupspace;

import com.alibaba.aliedu.contacts.model.groupspace.AlbumFile;

/**
 * 相册请求中的一个文件：上传后得到的fileId、文件名和大小。localUrl is the local copy and is not
 * sent.
 */
public class FileRequestItem {
    private String fileId;
    private String fileName;
    private long size;
    private transient String localUrl;

    public FileRequestItem(String fileId, String fileName, long size) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.size = size;
    }

    /**
     * A file of an album saved locally before its upload.
     */
    public FileRequestItem(AlbumFile file) {
        this(file.getFileId(), file.getFileName(), file.getSize());
        this.localUrl = file.getLocalThumbnailUrl();
    }

    /**
     * An uploaded file, named by its id only (e.g. to delete it).
     */
    public FileRequestItem(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }
}
