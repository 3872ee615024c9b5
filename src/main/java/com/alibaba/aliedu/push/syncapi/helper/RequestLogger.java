/*
 * Appends each parameter to the URI in list order and writes the result to the debug log, printing
 * *** for any parameter whose name contains token in any letter case.
 */
package com.alibaba.aliedu.push.syncapi.helper;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.util.List;
import java.util.Locale;

/**
 * Logs a request as the URL a browser would send, with the access token masked.
 */
public class RequestLogger {
    private static final String TAG = "RequestLogger";

    public static void logUrl(String uri, List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder(uri);
        if (params != null) {
            // The first pair is joined with '?' and every later one with '&', so pairs a=1 and b=2
            // give uri?a=1&b=2.
            char separator = '?';
            for (NameValuePair pair : params) {
                sb.append(separator).append(pair.getName()).append('=');
                // Locale.US keeps the lowercasing stable under any device locale; a pair with a
                // null name is printed with its value.
                if (pair.getName() != null && pair.getName().toLowerCase(Locale.US).contains("token")) {
                    sb.append("***");
                } else {
                    sb.append(pair.getValue());
                }
                separator = '&';
            }
        }
        Log.d(TAG, sb.toString());
    }
}
