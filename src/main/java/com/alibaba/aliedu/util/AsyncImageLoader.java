/*
 * Icons are fetched on a pool of three threads shared by all instances. They are kept in a static
 * map of soft references that is read and written only under the map's own lock. A download result
 * is cached first and then given to the callback on the main thread, so the next loadDrawable for
 * that url returns it at once. A failed download caches nothing and calls nothing, so a later call
 * tries again.
 */
package com.alibaba.aliedu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按url异步加载图标（应用中心、发现页）。loadDrawable先查内存缓存：有则直接返回；没有则返回null，
 * 在后台下载，下载成功后在主线程回调ImageCallback。缓存为软引用，所有实例共用。
 */
public class AsyncImageLoader {

    public interface ImageCallback {
        void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl);
    }

    private static final Map<String, SoftReference<Drawable>> imageCache =
            new HashMap<String, SoftReference<Drawable>>();
    /**
     * At most three downloads run at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AsyncImageLoader(Context context) {
        // Holding the application context keeps the caller's activity from outliving it through
        // this loader; the fallback covers a null application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Drawable loadDrawable(final ImageView imageView, final String imageUrl, final ImageCallback callback) {
        // A null or empty url starts no download and never reaches the callback.
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        synchronized (imageCache) {
            SoftReference<Drawable> ref = imageCache.get(imageUrl);
            // A soft reference whose drawable was reclaimed counts as a miss, so the icon is
            // downloaded again.
            if (ref != null && ref.get() != null) {
                return ref.get();
            }
        }
        // On a miss the caller gets null now and the drawable only through callback; with no
        // callback, the download still fills the cache.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = download(imageUrl);
                if (drawable == null) {
                    return;
                }
                synchronized (imageCache) {
                    imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                }
                if (callback != null) {
                    // The handler is bound to the main looper, so the callback can touch views;
                    // imageView is handed back as given, not set here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.imageLoaded(imageView, drawable, imageUrl);
                        }
                    });
                }
            }
        });
        return null;
    }

    private Drawable download(String imageUrl) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any response code other than 200 gives null without reading the body.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it can't decode, which counts as a failed
            // download.
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            LogUtil.log("AsyncImageLoader", "load " + imageUrl + " failed: " + e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
