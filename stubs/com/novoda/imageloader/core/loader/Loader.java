/*
 * A stand-in for Loader of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.OnBitmapLoadedListener;
import com.novoda.imageloader.core.cache.CacheManager;
import com.novoda.imageloader.core.loader.util.BitmapRetriever;
import com.novoda.imageloader.core.model.ImageTag;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread: the memory cache first (answered at once), then the file
 * cache, then the source (BitmapRetriever). Loaded bitmaps go into the memory cache. Views and
 * listeners are answered on the main thread.
 */
public class Loader {

    private static final int POOL_SIZE = 4;

    private final ImageManager imageManager;
    private final LoaderSettings loaderSettings;
    private final ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Loader(ImageManager imageManager, LoaderSettings loaderSettings) {
        this.imageManager = imageManager;
        this.loaderSettings = loaderSettings;
    }

    /**
     * Loads the image the view's ImageTag asks for into the view. A view without an ImageTag is
     * left alone. While loading the tag's default image shows, and the error image when there is
     * no image. A view given another tag meanwhile (a recycled row) keeps its new one.
     */
    public void load(ImageView imageView) {
        Object viewTag = imageView.getTag();
        if (!(viewTag instanceof ImageTag)) {
            return;
        }
        final ImageTag tag = (ImageTag) viewTag;
        CacheManager cache = loaderSettings.getCacheManager();
        Bitmap cached = cache.get(tag.getUrl(), tag.getKey(), tag.getWidth(), tag.getHeight());
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (tag.getDefaultResId() != 0) {
            imageView.setImageResource(tag.getDefaultResId());
        }
        final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imageView);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = retrieve(tag.getUrl(), tag.getKey(), tag.getWidth(),
                        tag.getHeight(), tag.isSaveThumbnail());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = viewRef.get();
                        if (view == null || view.getTag() != tag) {
                            return;
                        }
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                            animate(view, tag.getAnimation());
                        } else if (tag.getErrorResId() != 0) {
                            view.setImageResource(tag.getErrorResId());
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the image named by the key alone (a url, a local path or a JSON thumbnail request)
     * at width x height, for the listener last set on the ImageManager.
     */
    public void getBitmap(String key, int width, int height) {
        request(key, null, width, height, imageManager.getOnBitmapLoadedListener());
    }

    /**
     * Loads url and key (e.g. a host and an account's email) at size x size, for the listener
     * last set on the ImageManager.
     */
    public void getBitmap(String url, String key, int size) {
        request(url, key, size, size, imageManager.getOnBitmapLoadedListener());
    }

    private void request(final String url, final String key, final int width, final int height,
            final OnBitmapLoadedListener listener) {
        Bitmap cached = loaderSettings.getCacheManager().get(url, key, width, height);
        if (cached != null) {
            deliver(listener, cached);
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                deliver(listener, retrieve(url, key, width, height, false));
            }
        });
    }

    private void deliver(final OnBitmapLoadedListener listener, final Bitmap bitmap) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBitmapLoaded(bitmap);
            }
        });
    }

    /**
     * On a pool thread: file cache or source, then into the memory cache.
     */
    private Bitmap retrieve(String url, String key, int width, int height, boolean saveThumbnail) {
        File file = loaderSettings.getFileManager() != null
                ? loaderSettings.getFileManager().getFile(url, key, width, height) : null;
        BitmapRetriever retriever = new BitmapRetriever(url, key, file, width, height, 0, true,
                true, loaderSettings, null);
        retriever.setSaveLocalThumbnail(saveThumbnail);
        Bitmap bitmap = retriever.getBitmap();
        if (bitmap != null) {
            loaderSettings.getCacheManager().put(url, key, bitmap, width, height);
        }
        return bitmap;
    }

    private void animate(ImageView view, int animation) {
        if (animation <= 0) {
            return;
        }
        try {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animation));
        } catch (Resources.NotFoundException e) {
            // not an anim resource: shown without animation
        }
    }
}
