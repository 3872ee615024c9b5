/*
 * Thin wrappers that forward network and Wi-Fi checks to NetworkUtils, so sync code asks a single
 * place about connectivity.
 */
package com.alibaba.aliedu.push.syncapi.helper;

import android.content.Context;

import com.alibaba.aliedu.connect.NetworkUtils;

/**
 * 同步接口使用的网络状态判断。
 */
public class HttpHelper {

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtils.isWifiConnected(context);
    }
}
