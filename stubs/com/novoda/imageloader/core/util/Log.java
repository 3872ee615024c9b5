/*
 * A stand-in for Log of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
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
