/*
 * A stand-in for FileManager of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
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
