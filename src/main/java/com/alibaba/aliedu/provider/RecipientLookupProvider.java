/*
 * Serves one recipient_lookup table through a content provider with two URI shapes: code 1 for the
 * whole table and code 2 for a single row by numeric id. Each operation resolves the URI with the
 * shared static matcher, then works on the database opened by the helper created in onCreate, so
 * onCreate must run before any call. Query registers its cursor for change notices on the
 * requested URI, while insert and update post notices under the lookup content URI.
 */
package com.alibaba.aliedu.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.emailcommon.provider.LookupProvider;

public class RecipientLookupProvider extends ContentProvider {

    /**
     * Shared by all instances; a URI matching neither pattern yields NO_MATCH and reaches the
     * default or else branches.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.alibaba.aliedu.provider.recipientlookup",
                "recipient_lookup", 1);
        // The "#" wildcard accepts only digits, so for an item URI path segment 1 is always the
        // row id.
        uriMatcher.addURI("com.alibaba.aliedu.provider.recipientlookup",
                "recipient_lookup/#", 2);
    }

    private LookupProvider.DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new LookupProvider.DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.recipientlookup";
            case 2:
                return "vnd.android.cursor.item/vnd.recipientlookup";
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = sqLiteDatabase.query("recipient_lookup", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case 2:
                // For a path ending recipient_lookup/42, segment 1 is "42", so the where clause
                // becomes _id=42, ANDed with any caller selection wrapped in parentheses.
                String id = uri.getPathSegments().get(1);
                cursor = sqLiteDatabase.query("recipient_lookup", projection, "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }
        // Lets the returned cursor be told of changes posted to this URI or to URIs beneath it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        long id = 0;

        if (uriMatcher.match(uri) == 1) {
            id = sqLiteDatabase
                    .insert("recipient_lookup", "_id", values);
        } else {
            throw new IllegalArgumentException("Unknown URI" + uri);
        }
        // SQLiteDatabase.insert returns -1 on error, so only a real row id builds a result, e.g.
        // id 7 appends /7 to the lookup content URI.
        if (id > 0) {
            Uri itemUri = ContentUris.withAppendedId(LookupProvider.CONTENT_URI, id);
            getContext().getContentResolver().notifyChange(itemUri, null);
            return itemUri;
        }
        // The row was not written; callers take null as a failed insert.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        if (uriMatcher.match(uri) == 2) {
            // For an item URI the id becomes a bound argument: selection "name=?" turns into
            // "(name=?) AND (_id=?)", with the id added after the caller's arguments.
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] {uri.getPathSegments().get(1)});
        }
        int count = sqLiteDatabase.update("recipient_lookup", values,
                selection, selectionArgs);
        // Notifies the table URI rather than the item URI, even when no rows changed.
        getContext().getContentResolver().notifyChange(LookupProvider.CONTENT_URI, null);
        return count;
    }

}
