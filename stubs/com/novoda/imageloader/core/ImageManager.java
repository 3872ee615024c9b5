/*
 * A stand-in for ImageManager of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core;

import android.content.Context;

import com.novoda.imageloader.core.cache.CacheManager;
import com.novoda.imageloader.core.file.FileManager;
import com.novoda.imageloader.core.loader.Loader;

/**
 * Entry point of the image loader: the loader, the memory and file caches of the settings, and
 * the listener the loader's getBitmap calls answer (the last one set; set it right before the
 * call, on the same thread).
 */
public class ImageManager {

    private final LoaderSettings loaderSettings;
    private final Loader loader;
    private volatile OnBitmapLoadedListener onBitmapLoadedListener;

    public ImageManager(Context context, LoaderSettings loaderSettings) {
        this.loaderSettings = loaderSettings;
        this.loader = new Loader(this, loaderSettings);
    }

    public Loader getLoader() {
        return loader;
    }

    public CacheManager getCacheManager() {
        return loaderSettings.getCacheManager();
    }

    public FileManager getFileManager() {
        return loaderSettings.getFileManager();
    }

    public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
        this.onBitmapLoadedListener = listener;
    }

    public OnBitmapLoadedListener getOnBitmapLoadedListener() {
        return onBitmapLoadedListener;
    }
}
