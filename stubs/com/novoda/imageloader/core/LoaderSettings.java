/*
 * A stand-in for LoaderSettings of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core;

import android.content.Context;

import com.novoda.imageloader.core.bitmap.BitmapUtil;
import com.novoda.imageloader.core.bitmap.shape.Shape;
import com.novoda.imageloader.core.bitmap.shape.ShapeSquare;
import com.novoda.imageloader.core.cache.CacheManager;
import com.novoda.imageloader.core.cache.LruBitmapCache;
import com.novoda.imageloader.core.file.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the loader works with: the memory cache, the file cache and its directory (the app's cache
 * directory, sub-directory "images") and size limit, the shape applied before saving, and the
 * avatar sizes the app shows (20, 40 and 60 dp in pixels). Built by SettingsBuilder; the file
 * manager is set afterwards because it reads the built settings.
 */
public class LoaderSettings {

    /** Avatar edges the app shows, in dp. */
    private static final int[] PHOTO_SIZES_DP = {20, 40, 60};

    private static final long DEFAULT_FILE_CACHE_SIZE = 20L * 1024 * 1024;

    private Context context;
    private CacheManager cacheManager;
    private FileManager fileManager;
    private Shape fileShape;
    private File cacheDir;
    private long fileCacheSize = DEFAULT_FILE_CACHE_SIZE;
    private boolean cleanOnSetup = true;
    private final BitmapUtil bitmapUtil = new BitmapUtil();
    private final List<Integer> photoSizeList = new ArrayList<Integer>();

    private LoaderSettings() {
    }

    public Context getContext() {
        return context;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public Shape getFileShape() {
        return fileShape;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public long getFileCacheSize() {
        return fileCacheSize;
    }

    public boolean isCleanOnSetup() {
        return cleanOnSetup;
    }

    public BitmapUtil getBitmapUtil() {
        return bitmapUtil;
    }

    /**
     * The avatar edges in pixels, e.g. 40, 80 and 120 at density 2.
     */
    public List<Integer> getPhotoSizeList() {
        return photoSizeList;
    }

    public static class SettingsBuilder {
        private CacheManager cacheManager;
        private Shape shape;

        public SettingsBuilder() {
        }

        public SettingsBuilder withCacheManager(CacheManager cacheManager) {
            this.cacheManager = cacheManager;
            return this;
        }

        public SettingsBuilder withShape(Shape shape) {
            this.shape = shape;
            return this;
        }

        /**
         * Without a cache manager or shape, an LRU memory cache and the unchanged (square) shape
         * are used.
         */
        public LoaderSettings build(Context context) {
            LoaderSettings settings = new LoaderSettings();
            settings.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            settings.fileShape = shape != null ? shape : new ShapeSquare();
            settings.cacheManager = cacheManager != null ? cacheManager
                    : new LruBitmapCache(context, settings.fileShape);
            File dir = new File(context.getCacheDir(), "images");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            settings.cacheDir = dir;
            float density = context.getResources().getDisplayMetrics().density;
            for (int dp : PHOTO_SIZES_DP) {
                // truncated as the callers compute their pixel sizes
                settings.photoSizeList.add((int) (dp * density));
            }
            return settings;
        }
    }
}
