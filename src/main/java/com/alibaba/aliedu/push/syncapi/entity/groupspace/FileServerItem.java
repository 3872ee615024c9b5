/*
 * A single private fileId with a getter and no setter.
 */
package com.alibaba.aliedu.push.syncapi.entity.groupspace;

/**
 * 相册更新返回中的一个文件：服务端的fileId，与请求中的文件按顺序对应。
 */
public class FileServerItem {
    private String fileId;

    public String getFileId() {
        return fileId;
    }
}
