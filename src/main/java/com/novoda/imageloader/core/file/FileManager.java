package com.novoda.imageloader.core.file;

import android.graphics.Bitmap;

import java.io.File;

/**
 * File cache of decoded images, one file per request and size.
 */
public interface FileManager {

    /**
     * The cache file of the image at that size; it may not exist yet.
     */
    File getFile(String url, String key, int width, int height);

    /**
     * Writes the bitmap to the path (normally a getFile path).
     */
    void saveBitmap(String path, Bitmap bitmap, int width, int height);
}
