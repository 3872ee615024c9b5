/*
 * Starts either the platform AsyncTask or the email-common AsyncTask on the shared thread pool or
 * on the serial executor. From API level 11 each method reads the executor from a static field of
 * the task class by name and calls executeOnExecutor through ReflectUtils; below that it falls
 * back to plain execute. All four methods first turn an empty argument list into null.
 */
package com.alibaba.aliedu.util;

import android.os.AsyncTask;
import android.os.Build;

import com.android.shared.reflect.ReflectUtils;

import java.util.concurrent.Executor;

/**
 * aliedu AsyncTask兼容类;
 * 根据不同的情形，可选择使用串行或者线程池执行。
 * 
 *
 */
public class AsyncTaskCompat {
	/**
	 * API levels compared with Build.VERSION.SDK_INT; level 11 decides between the executor path
	 * and plain execute in every method below.
	 */
	public static final int SDK_HONEYCOMB = 11;
	public static final int SDK_ICE_CREAM_SANDWICH = 14;
	public static final int SDK_JELLY_BEAN = 16;

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= SDK_JELLY_BEAN;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= SDK_HONEYCOMB;
    }
    
    /**
     * 将任务添加到线程池中
     * @param task
     * @param args
     */
    @SuppressWarnings("unchecked")
	public static void executeOnThreadPool(AsyncTask task, Object... args) {
        // Empty varargs become null, so the task receives null params rather than a zero-length
        // array on both paths.
        if (args.length == 0) {
            args = null;
        }
        if (isHoneycombOrLater()) {
            // The field and the method are resolved by name at run time, so the signature passed
            // must stay exactly (Executor, Object[]) to match executeOnExecutor.
            Executor executor = (Executor) ReflectUtils.getStaticField("android.os.AsyncTask", "THREAD_POOL_EXECUTOR");
            ReflectUtils.invokeMethod(AsyncTask.class, task, "executeOnExecutor", 
            		new Class[]{Executor.class, Object[].class}, new Object[]{executor, args});
            
        } else {
            // Below API 11 there is no executor choice here; execute runs the task however the
            // platform schedules it.
            task.execute(args);
        }
    }
    
    @SuppressWarnings("unchecked")
	public static void executeOnThreadPool(com.android.emailcommon.utility.AsyncTask task, Object... args) {
        if (args.length == 0) {
            args = null;
        }
        if (isHoneycombOrLater()) {
            // Same dispatch as the platform overload, but the pool is read from the email-common
            // task class instead.
            Executor executor = (Executor) ReflectUtils.getStaticField("com.android.emailcommon.utility.AsyncTask", "THREAD_POOL_EXECUTOR");
            ReflectUtils.invokeMethod(com.android.emailcommon.utility.AsyncTask.class, task, "executeOnExecutor", 
            		new Class[]{Executor.class, Object[].class}, new Object[]{executor, args});
        } else {
            task.execute(args);
        }
    }

    @SuppressWarnings("unchecked")
	public static void executeSerial(com.android.emailcommon.utility.AsyncTask task, Object... args) {
        if (args.length == 0) {
            args = null;
        }
        if (isHoneycombOrLater()) {
            // Only the field name differs from the thread-pool overload: SERIAL_EXECUTOR is read
            // instead of THREAD_POOL_EXECUTOR.
            Executor executor = (Executor) ReflectUtils.getStaticField("com.android.emailcommon.utility.AsyncTask", "SERIAL_EXECUTOR");
            ReflectUtils.invokeMethod(com.android.emailcommon.utility.AsyncTask.class, task, "executeOnExecutor", 
            		new Class[]{Executor.class, Object[].class}, new Object[]{executor, args});
            
        } else {
            task.execute(args);
        }
    }
    
	/**
	 * 将任务添加到串行队列中
	 * @param task
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	public static void executeSerial(AsyncTask task, Object... args) {
        if (args.length == 0) {
            args = null;
        }
        if (isHoneycombOrLater()) {
        	Executor executor = (Executor) ReflectUtils.getStaticField("android.os.AsyncTask", "SERIAL_EXECUTOR");
            ReflectUtils.invokeMethod(AsyncTask.class, task, "executeOnExecutor", 
            		new Class[]{Executor.class, Object[].class}, new Object[]{executor, args});
        } else {
            task.execute(args);
        }
	}

}
