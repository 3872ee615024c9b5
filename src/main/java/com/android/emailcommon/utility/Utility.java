package com.android.emailcommon.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Small helpers of the mail code: row lookups, ids, connectivity, background runs.
 */
public class Utility {

    /**
     * The given columns of the first row matching the selection, as strings; null when no row
     * matches.
     */
    public static String[] getRowColumns(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] values = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        } finally {
            c.close();
        }
    }

    /**
     * The given columns of the row with this id (uri/id), as strings; null when there is no such
     * row.
     */
    public static String[] getRowColumns(Context context, Uri uri, long id, String... columns) {
        return getRowColumns(context, Uri.withAppendedPath(uri, Long.toString(id)), columns, null, null);
    }

    /**
     * Whether the string is null or empty.
     */
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Runs the runnable on a background thread of the shared pool.
     */
    public static void runAsync(Runnable runnable) {
        EmailAsyncTask.runAsyncParallel(runnable);
    }

    /**
     * A new id, unique on this device, for items made locally before the server names them.
     */
    public static String generateLocalId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Whether a network connection is up.
     */
    public static boolean hasConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The file name of a picked content: the provider's display name, else the last path segment
     * of the uri.
     */
    public static String getContentFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri,
                        new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                }
            } catch (RuntimeException e) {
                // a provider without the column: fall back to the path
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        return name;
    }
}
