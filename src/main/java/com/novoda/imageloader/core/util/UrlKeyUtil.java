/*
 * Builds cache keys: a non-empty key overrides the URL, and the sized form appends dimensions,
 * e.g. "a.png", 100, 50 gives "a.png_100x50".
 */
package com.novoda.imageloader.core.util;

import android.text.TextUtils;

public class UrlKeyUtil {

    public static String getKey(String url, String key) {
        return !TextUtils.isEmpty(key) ? key : url;
    }

    public static String getKey(String url, String key, int reqWidth, int reqHeight) {
        String baseKey = UrlKeyUtil.getKey(url, key);
        return !TextUtils.isEmpty(baseKey) ? baseKey + "_" + reqWidth + "x" + reqHeight : baseKey;
    }
}
