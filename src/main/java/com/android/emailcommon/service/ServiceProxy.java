package com.android.emailcommon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

/**
 * Base of the client proxies of the app's bound services (GAN, message data model, send message).
 *
 * Each proxy runs one call: the subclass wraps it in a ProxyTask and hands it to setTask, which
 * binds the service. Once bound, onConnected receives the binder (the subclass keeps its interface)
 * and the task runs on a worker thread; the service is unbound when the task is done. A caller
 * that needs the result calls waitForCompletion, which blocks until then or until the timeout.
 * Because the binding is delivered on the main thread, waitForCompletion must not be called there.
 */
public abstract class ServiceProxy {

    private static final String TAG = "ServiceProxy";

    /** How long waitForCompletion waits for a task, in seconds. */
    private static final int TIMEOUT_SECONDS = 45;

    public interface ProxyTask {
        void run() throws RemoteException;
    }

    private final Context mContext;
    private final Intent mIntent;
    private final ServiceConnection mConnection = new ProxyConnection();

    private ProxyTask mTask;
    private String mName;
    private boolean mTaskSet = false;
    private boolean mTaskCompleted = false;

    public ServiceProxy(Context context, Intent intent) {
        mContext = context;
        mIntent = new Intent(intent);
        // The services are the app's own: an intent naming only an action is kept to this
        // package, as binding needs an explicit intent.
        if (mIntent.getComponent() == null && mIntent.getPackage() == null) {
            mIntent.setPackage(context.getPackageName());
        }
    }

    /**
     * The service is bound; keep its interface for the task.
     */
    public abstract void onConnected(IBinder binder);

    /**
     * Binds the service and runs the task once it is bound. A proxy runs a single task.
     *
     * @return whether the binding was started; when not, the task never runs and
     *         waitForCompletion returns at once
     */
    protected boolean setTask(ProxyTask task, String name) {
        synchronized (mConnection) {
            if (mTaskSet) {
                throw new IllegalStateException("Cannot call setTask twice on the same ServiceProxy.");
            }
            mTaskSet = true;
            mTask = task;
            mName = name;
        }
        boolean bound;
        try {
            bound = mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't bind " + mIntent + " for " + name, e);
            bound = false;
        }
        if (!bound) {
            Log.w(TAG, "No service for " + mIntent + ", task " + name + " dropped");
            finish();
        }
        return bound;
    }

    /**
     * Blocks until the task has run, or the timeout has passed.
     */
    protected void waitForCompletion() {
        synchronized (mConnection) {
            long end = SystemClock.elapsedRealtime() + TIMEOUT_SECONDS * 1000L;
            while (!mTaskCompleted) {
                long left = end - SystemClock.elapsedRealtime();
                if (left <= 0) {
                    Log.w(TAG, "Task " + mName + " timed out");
                    break;
                }
                try {
                    mConnection.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void finish() {
        synchronized (mConnection) {
            mTaskCompleted = true;
            mConnection.notifyAll();
        }
    }

    private class ProxyConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            onConnected(binder);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTask.run();
                    } catch (RemoteException e) {
                        Log.w(TAG, "Task " + mName + " failed", e);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Task " + mName + " failed", e);
                    } finally {
                        try {
                            mContext.unbindService(mConnection);
                        } catch (RuntimeException e) {
                            // already unbound
                        }
                        finish();
                    }
                }
            }, "ServiceProxy " + mName).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The task that was running has lost its service; it fails with a RemoteException
            // and finishes through run above.
        }
    }
}
