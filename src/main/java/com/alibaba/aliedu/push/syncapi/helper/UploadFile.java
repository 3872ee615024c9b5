package com.alibaba.aliedu.push.syncapi.helper;

import java.io.InputStream;

/**
 * A file part of a multipart request: its content, the file name sent with it and its content
 * type (null for application/octet-stream).
 */
public class UploadFile {
    public final InputStream inputStream;
    public final String fileName;
    public final String contentType;

    public UploadFile(InputStream inputStream, String fileName, String contentType) {
        this.inputStream = inputStream;
        this.fileName = fileName;
        this.contentType = contentType;
    }
}
