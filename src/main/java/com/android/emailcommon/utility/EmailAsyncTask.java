package com.android.emailcommon.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background task of the mail code. doInBackground runs on a worker thread; onSuccess, or
 * onCancelled once the task was cancelled or doInBackground threw, then runs on the main thread
 * with the result.
 *
 * executeParallel runs the task on a shared pool; executeSerial queues it behind the other serial
 * tasks, one at a time. A task can be registered with a TaskQueue (constructor argument, null for
 * none) so that a screen can cancel all of its tasks at once when it stops.
 */
public abstract class EmailAsyncTask<Params, Progress, Result> {

    private static final AtomicInteger sThreadCount = new AtomicInteger();

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "EmailAsyncTask #" + sThreadCount.incrementAndGet());
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    };

    private static final ExecutorService PARALLEL_EXECUTOR = Executors.newCachedThreadPool(sThreadFactory);

    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(sThreadFactory);

    private static Handler sMainHandler;

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * The tasks of one screen. A task is added when it is created with this queue and removed when
     * it has finished, so cancelAll reaches only tasks still pending or running.
     */
    public static class TaskQueue {
        private final ArrayList<EmailAsyncTask<?, ?, ?>> mTasks = new ArrayList<EmailAsyncTask<?, ?, ?>>();

        void add(EmailAsyncTask<?, ?, ?> task) {
            synchronized (mTasks) {
                mTasks.add(task);
            }
        }

        void remove(EmailAsyncTask<?, ?, ?> task) {
            synchronized (mTasks) {
                mTasks.remove(task);
            }
        }

        /**
         * Cancels every registered task, interrupting the ones that are running; none of them
         * gets onSuccess afterwards.
         */
        public void cancelAll() {
            ArrayList<EmailAsyncTask<?, ?, ?>> tasks;
            synchronized (mTasks) {
                tasks = new ArrayList<EmailAsyncTask<?, ?, ?>>(mTasks);
                mTasks.clear();
            }
            for (EmailAsyncTask<?, ?, ?> task : tasks) {
                task.cancel(true);
            }
        }
    }

    private final TaskQueue mQueue;

    private volatile boolean mCancelled;

    private FutureTask<Result> mFuture;

    public EmailAsyncTask(TaskQueue queue) {
        mQueue = queue;
        if (mQueue != null) {
            mQueue.add(this);
        }
    }

    /**
     * Runs the runnable on the shared pool, with no result and no callback.
     */
    public static EmailAsyncTask<Void, Void, Void> runAsyncParallel(final Runnable runnable) {
        return new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        }.executeParallel();
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * Main thread, when the task finished without being cancelled.
     */
    protected void onSuccess(Result result) {
    }

    /**
     * Main thread, when the task was cancelled or doInBackground threw; result is what
     * doInBackground returned, or null when it did not get to return.
     */
    protected void onCancelled(Result result) {
    }

    public final EmailAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeOn(PARALLEL_EXECUTOR, params);
    }

    public final EmailAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeOn(SERIAL_EXECUTOR, params);
    }

    private EmailAsyncTask<Params, Progress, Result> executeOn(Executor executor,
            final Params... params) {
        synchronized (this) {
            if (mFuture != null) {
                throw new IllegalStateException("Task already executed");
            }
            mFuture = new FutureTask<Result>(new java.util.concurrent.Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    Result result = null;
                    try {
                        if (!mCancelled) {
                            result = doInBackground(params);
                        }
                    } catch (Throwable tr) {
                        // A task that failed ends as cancelled, so onSuccess never sees it.
                        mCancelled = true;
                        throw tr;
                    } finally {
                        postResult(result);
                    }
                    return result;
                }
            });
        }
        executor.execute(mFuture);
        return this;
    }

    private void postResult(final Result result) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mQueue != null) {
                    mQueue.remove(EmailAsyncTask.this);
                }
                if (mCancelled) {
                    onCancelled(result);
                } else {
                    onSuccess(result);
                }
            }
        });
    }

    final void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        FutureTask<Result> future;
        synchronized (this) {
            future = mFuture;
        }
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }
}
