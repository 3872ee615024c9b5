package com.novoda.imageloader.core.loader.util;

/**
 * The loader's task base: the platform AsyncTask, under the name the loader's tasks extend.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
