package com.alibaba.aliedu.util;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Knows whether the app is in the foreground: the screens register themselves when they start and
 * unregister when they stop, and the app is in the foreground while at least one is registered.
 * The activities are held weakly, so one that is never unregistered is not kept alive.
 */
public class AppForegroundStateManager {

    private static final String TAG = "AppForegroundState";

    private static final AppForegroundStateManager sInstance = new AppForegroundStateManager();

    private final ArrayList<WeakReference<Activity>> mStarted = new ArrayList<WeakReference<Activity>>();

    private AppForegroundStateManager() {
    }

    public static AppForegroundStateManager getInstance() {
        return sInstance;
    }

    public synchronized void register(Activity activity) {
        boolean wasForeground = prune() > 0;
        if (indexOf(activity) < 0) {
            mStarted.add(new WeakReference<Activity>(activity));
        }
        if (!wasForeground) {
            Log.d(TAG, "app in foreground");
        }
    }

    public synchronized void unregister(Activity activity) {
        int index = indexOf(activity);
        if (index >= 0) {
            mStarted.remove(index);
        }
        if (prune() == 0) {
            Log.d(TAG, "app in background");
        }
    }

    private int indexOf(Activity activity) {
        for (int i = 0; i < mStarted.size(); i++) {
            if (mStarted.get(i).get() == activity) {
                return i;
            }
        }
        return -1;
    }

    // Drops the activities that are gone; returns how many are left.
    private int prune() {
        Iterator<WeakReference<Activity>> it = mStarted.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        return mStarted.size();
    }
}
