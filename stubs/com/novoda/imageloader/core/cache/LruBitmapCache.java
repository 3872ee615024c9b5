/*
 * A stand-in for LruBitmapCache of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.novoda.imageloader.core.bitmap.shape.Shape;
import com.novoda.imageloader.core.util.UrlKeyUtil;

/**
 * Memory cache holding at most an eighth of the app's memory class in bitmap bytes; the least
 * recently used bitmaps are dropped first. Bitmaps pass through the shape when they are put.
 */
public class LruBitmapCache implements CacheManager {

    private static final int MEMORY_FRACTION = 8;

    private final LruCache<String, Bitmap> cache;
    private final Shape shape;

    public LruBitmapCache(Context context, Shape shape) {
        this.shape = shape;
        int memoryClass = 16;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getMemoryClass() > 0) {
            memoryClass = am.getMemoryClass();
        }
        int maxBytes = memoryClass * 1024 * 1024 / MEMORY_FRACTION;
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    @Override
    public Bitmap get(String url, String key, int width, int height) {
        String name = UrlKeyUtil.getKey(url, key, width, height);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Bitmap bitmap = cache.get(name);
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(name);
            return null;
        }
        return bitmap;
    }

    @Override
    public void put(String url, String key, Bitmap bitmap, int width, int height) {
        String name = UrlKeyUtil.getKey(url, key, width, height);
        if (TextUtils.isEmpty(name) || bitmap == null) {
            return;
        }
        Bitmap shaped = shape != null ? shape.shapeProcess(bitmap) : bitmap;
        if (shaped != null) {
            cache.put(name, shaped);
        }
    }

    @Override
    public void remove(String url, String key, int width, int height) {
        String name = UrlKeyUtil.getKey(url, key, width, height);
        if (!TextUtils.isEmpty(name)) {
            cache.remove(name);
        }
    }

    @Override
    public void clean() {
        cache.evictAll();
    }
}
