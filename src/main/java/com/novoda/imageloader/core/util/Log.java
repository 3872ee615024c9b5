package com.novoda.imageloader.core.util;

/**
 * The image loader's log, under one tag.
 */
public class Log {
    private static final String TAG = "ImageLoader";

    public static void warning(String message) {
        android.util.Log.w(TAG, message);
    }
}
