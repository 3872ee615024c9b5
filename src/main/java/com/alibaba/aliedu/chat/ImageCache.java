/*
 * Two-level bitmap cache, one instance per Context. A size-bounded LruCache holds strong
 * references up to an eighth of the heap currently allocated, counted in bitmap bytes. Any bitmap
 * it drops moves into a small access-ordered map of soft references, capped at 10 entries, whose
 * bitmaps the GC may reclaim. Lookups try the LRU first and then the soft map, and each level is
 * guarded by its own monitor. Instances live in a WeakHashMap keyed by Context, and release clears
 * a context's cache and removes it from the map.
 */
package com.alibaba.aliedu.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageCache {
    protected static final String TAG = "ImageCache";
    private static final int DEFAULT_CAPACITY = 20;
    private static final int MAX_SOFT_ENTRIES = 10; // max entries in softCache
    private static final boolean LOGGING_ENABLED = true;
    /**
     * With weak keys, an instance can disappear once its Context is collected, even if release is
     * never called.
     */
    private static WeakHashMap<Context, ImageCache> instances = new WeakHashMap<Context, ImageCache>();
    private LruCache<String, Bitmap> memoryCache;
    /**
     * With access order true, get counts as use, so the entry dropped is the least recently used.
     * Putting an 11th entry removes the oldest and keeps 10.
     */
    private HashMap<String, SoftReference<Bitmap>> softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(0, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(
                Map.Entry<String, SoftReference<Bitmap>> eldest) {
                Log.d(TAG, eldest.getKey() + " = " + eldest.getValue());
                return size() > MAX_SOFT_ENTRIES;
            }
    };

    private ImageCache() {

        Runtime.getRuntime();
        // The budget uses totalMemory, the heap currently allocated, not maxMemory; for example,
        // 64 MB allocated gives an 8 MB cache.
        final long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (LOGGING_ENABLED)
            Log.d(TAG, "Total memory = " + totalMemory/1024/1024 + ", freeMemory = " + freeMemory/1024/1024 + ", maxMemory = " + maxMemory/1024/1024);

        // Use 1/8th of the total memory for this memory cache.
        final long cacheSize = totalMemory/8;

        // sizeOf returns bytes, so the int-cast budget is a byte count too.
        memoryCache = new LruCache<String, Bitmap>((int) cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key,
                                        Bitmap oldValue, Bitmap newValue) {
                onEntryEvicted(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                int size = 0;
                if (bitmap != null) {
                    Log.d(TAG, "bitmap size = " + bitmap.getRowBytes() * bitmap.getHeight() *1.0f/1024.0f/1024.0f+"MB");
                    // Bytes are row bytes times height. For example, a 100x100 ARGB_8888 bitmap
                    // with 400-byte rows takes 400 * 100 = 40000 bytes.
                    size =  bitmap.getRowBytes() * bitmap.getHeight();
                }
                return size;
            }

            // The evicted flag is not checked, so bitmaps that are evicted, replaced by put,
            // removed by removeBitmap or dropped by evictAll all land in softCache.
            protected void onEntryEvicted(boolean evicted, String key, Bitmap oldValue,
                                  Bitmap newValue) {

                if (oldValue != null && softCache != null) {
                    // Store the removed bitmap in softCache for possible reuse
                    synchronized (softCache) {
                        softCache.put(key, new SoftReference<Bitmap>(oldValue));
                    }
                }
            }};
    }

    /**
     * One cache per Context key; the first call for a context creates it, and later calls return
     * the same instance.
     */
    public static ImageCache getInstance(Context context) {
        // Returns already created instance of this class
        // for specified context if exists
        // otherwise creates new instance and returns it
        synchronized (instances) {
            ImageCache cache = instances.get(context);
            if (!instances.containsKey(context)) {
                Log.d(TAG,"new Context");
                cache = new ImageCache();
                instances.put(context, cache);
            }
            return cache;
        }
    }

    /**
     * Adds this bitmap to the cache.
     *
     * @param bitmap
     *            The newly downloaded bitmap.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        // Null bitmaps are ignored, so a failed decode never evicts anything.
        if (bitmap != null) {
            synchronized (memoryCache) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * Retrieves the cached bitmap by bitmap key
     */
    public Bitmap getBitmap(String key) {
        Bitmap result = null;
        // A null key returns early because LruCache rejects null keys with an exception.
        if (key == null) {
            return null;
        }
        // First try the hard reference cache
        result = getFromMemory(key);
        if (result != null)
            return result;
        else
            return getFromSoft(key);
    }

    private Bitmap getFromMemory(String key) {
        synchronized (memoryCache) {
            return memoryCache.get(key);
        }
    }

    private Bitmap getFromSoft(String key) {
        synchronized (softCache) {
            SoftReference<Bitmap> reference = softCache.get(key);
            if (reference != null) {
                Bitmap bitmap = reference.get();
                if (bitmap == null) {
                    // Soft reference has been Garbage Collected
                    softCache.remove(key);
                } else {
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * The removal callback moves the bitmap into softCache, so getBitmap may still return it
     * afterwards until the GC clears it.
     */
    public void removeBitmap(String key) {
        synchronized (memoryCache) {
            memoryCache.remove(key);
        }
    }

    /**
     * Clears both levels before forgetting the context; a context with no cache is simply removed.
     */
    public static void release(Context context) {
        synchronized (instances) {
            ImageCache cache = instances.get(context);
            if (cache != null) {
                cache.clearAll();
            }
            instances.remove(context);
        }
    }

    /**
     * True when either level holds a live bitmap. The LRU get also marks the entry as recently
     * used.
     */
    public boolean containsBitmap(String key) {
        boolean result = false;
        synchronized (memoryCache) {
            if (memoryCache.get(key) != null)
                result = true;
        }
        synchronized (softCache) {
            SoftReference<Bitmap> reference = softCache.get(key);
            if (reference != null) {
                Bitmap bitmap = reference.get();
                result |= bitmap != null;
            }
        }
        return result;
    }

    public void clearAll() {
        synchronized (memoryCache) {
            memoryCache.evictAll();
        }
        // softCache is cleared after evictAll because evictAll itself pushes every bitmap into
        // softCache through the removal callback.
        synchronized (softCache) {
            softCache.clear();
        }
    }
}
