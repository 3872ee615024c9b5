/*
 * Blocks a sending thread until the device reports a connected network. waitForConnectivity
 * registers a receiver for connectivity broadcasts, and that receiver wakes the waiting thread
 * through mLock. The thread rechecks the active network each time it wakes, or every 30 seconds
 * when no broadcast arrives.
 */
package com.alibaba.aliedu.model.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Lets a send queue wait until the device has a network again.
 */
public class SendMessageConnectivityManager {

    /** Network state is checked again at least this often while waiting, in ms. */
    private static final long WAIT_INTERVAL = 30 * 1000;

    private final Context mContext;
    private final String mTag;
    private final ConnectivityManager mConnectivityManager;
    private final Object mLock = new Object();

    public SendMessageConnectivityManager(Context context, String tag) {
        mContext = context;
        mTag = tag;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean isConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns at once when connected; otherwise blocks until a network comes up.
     */
    public void waitForConnectivity() {
        // On the fast path no receiver is registered at all.
        if (isConnected()) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        };
        mContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            Log.d(mTag, "waiting for connectivity");
            synchronized (mLock) {
                // The loop rechecks after every wakeup because a broadcast may report a loss
                // rather than a gain, and waits can wake spuriously. A broadcast that lands
                // between registering and waiting is covered by this check and by the timed wait.
                while (!isConnected()) {
                    try {
                        mLock.wait(WAIT_INTERVAL);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the method returns without a
                        // connection, so a caller cannot assume the network is up on return.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            Log.d(mTag, "connectivity is back");
        } finally {
            // Unregistering happens on every exit, including the interrupted return.
            mContext.unregisterReceiver(receiver);
        }
    }
}
