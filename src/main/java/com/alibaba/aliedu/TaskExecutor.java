package com.alibaba.aliedu;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker threads of the chat image loader: a fixed pool, so that at most getPoolSize() loads
 * run at once and the rest wait in line.
 */
public class TaskExecutor {

    private static final int POOL_SIZE = 4;

    private static TaskExecutor sInstance;

    private final ExecutorService mExecutor;

    private TaskExecutor() {
        final AtomicInteger count = new AtomicInteger();
        mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TaskExecutor #" + count.incrementAndGet());
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
    }

    public static synchronized TaskExecutor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TaskExecutor();
        }
        return sInstance;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }

    public int getPoolSize() {
        return POOL_SIZE;
    }
}
