package com.alibaba.aliedu;

import android.content.Context;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A small thread pool per screen for image loads; release(context) stops the loads of a screen
 * that is going away.
 */
public class ImageLoader2 {

    private static final int POOL_SIZE = 3;

    private static final WeakHashMap<Context, ImageLoader2> sLoaders = new WeakHashMap<Context, ImageLoader2>();

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(POOL_SIZE);

    public static ImageLoader2 getInstance(Context context) {
        synchronized (sLoaders) {
            ImageLoader2 loader = sLoaders.get(context);
            if (loader == null) {
                loader = new ImageLoader2();
                sLoaders.put(context, loader);
            }
            return loader;
        }
    }

    /**
     * Drops the pool of this context; queued loads are discarded, running ones interrupted.
     */
    public static void release(Context context) {
        ImageLoader2 loader;
        synchronized (sLoaders) {
            loader = sLoaders.remove(context);
        }
        if (loader != null) {
            loader.mExecutor.shutdownNow();
        }
    }

    public void execute(Runnable task) {
        if (!mExecutor.isShutdown()) {
            mExecutor.execute(task);
        }
    }

    public Future<?> submit(Runnable task) {
        if (mExecutor.isShutdown()) {
            return null;
        }
        return mExecutor.submit(task);
    }
}
