package com.android.emailcommon.utility;

/**
 * The emailcommon AsyncTask. The screens use it exactly like the platform class (execute,
 * executeOnExecutor(THREAD_POOL_EXECUTOR), getStatus() against Status.RUNNING, cancel,
 * onPostExecute, onCancelled), so it is the platform class under this name: the executors, Status
 * and the whole life cycle come from android.os.AsyncTask.
 *
 * util/AsyncTaskCompat overloads on this class and on the platform class; a task of this class
 * picks the more specific overload.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
