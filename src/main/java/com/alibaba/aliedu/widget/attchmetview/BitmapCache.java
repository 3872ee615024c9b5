/*
 * Process-wide, synchronized map from string keys to softly held bitmaps, shared by every caller
 * through static methods. Entries are never removed individually; only clear empties the map.
 */
package com.alibaba.aliedu.widget.attchmetview;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
    /**
     * Soft references let the collector reclaim bitmaps under memory pressure; the key then stays
     * mapped to a cleared reference and get returns null.
     */
    private static Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    public static void put(String key, Bitmap bitmap) {
        synchronized (BitmapCache.class) {
            if (key != null) {
                SoftReference<Bitmap> reference = new SoftReference<Bitmap>(bitmap);
                cache.put(key, reference);
            }
        }
    }

    public static Bitmap get(String key) {
        synchronized (BitmapCache.class) {
            if (key != null) {
                SoftReference<Bitmap> reference = cache.get(key);
                if (reference != null) {
                    // Null both when the bitmap was reclaimed and when null was stored, so callers
                    // treat either as a miss.
                    return reference.get();
                }
            }
            return null;
        }
    }

    public static void clear() {
        synchronized (BitmapCache.class) {
            cache.clear();
        }
    }
}
