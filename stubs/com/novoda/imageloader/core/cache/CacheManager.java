/*
 * A stand-in for CacheManager of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core.cache;

import android.graphics.Bitmap;

/**
 * Memory cache of decoded bitmaps. An entry is named by the request's url and key (the key wins
 * when it is not empty, see UrlKeyUtil) and the size it was decoded at, so one image cached at
 * two sizes is two entries.
 */
public interface CacheManager {

    Bitmap get(String url, String key, int width, int height);

    void put(String url, String key, Bitmap bitmap, int width, int height);

    void remove(String url, String key, int width, int height);

    void clean();
}
