package com.alibaba.aliedu;

import android.os.Handler;
import android.util.Log;

/**
 * Runs a callback on a handler at most once per burst of events: the first event schedules it a
 * short while later, and further events in that while are folded into the same run. Models
 * call onEvent for each change and their listeners get notified once.
 */
public class ThrottledNotifier {

    /** How long events are gathered before the callback runs. */
    private static final long DELAY_MS = 150;

    private final String mTag;
    private final Runnable mCallback;
    private final Handler mHandler;

    private boolean mScheduled = false;
    private boolean mShutdown = false;

    private final Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            synchronized (ThrottledNotifier.this) {
                mScheduled = false;
                if (mShutdown) {
                    return;
                }
            }
            mCallback.run();
        }
    };

    public ThrottledNotifier(String tag, Runnable callback, Handler handler) {
        mTag = tag;
        mCallback = callback;
        mHandler = handler;
    }

    /**
     * Something changed: the callback runs once, shortly, for this and the events that follow.
     */
    public synchronized void onEvent() {
        if (mShutdown || mScheduled) {
            return;
        }
        mScheduled = true;
        if (!mHandler.postDelayed(mRunner, DELAY_MS)) {
            mScheduled = false;
            Log.w(mTag, "ThrottledNotifier: handler is gone");
        }
    }

    /**
     * Drops a pending run; later events are ignored.
     */
    public synchronized void shutdown() {
        mShutdown = true;
        mHandler.removeCallbacks(mRunner);
    }
}
