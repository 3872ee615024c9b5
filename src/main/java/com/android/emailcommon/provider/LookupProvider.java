package com.android.emailcommon.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The recipient lookup table (RecipientLookupProvider): one row per address seen in messages,
 * with the text a name search matches.
 */
public final class LookupProvider {
    public static final String AUTHORITY = "com.alibaba.aliedu.provider.recipientlookup";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/recipient_lookup");

    private LookupProvider() {
    }

    /**
     * Keeps recipient_lookup (_id, key, name, email, lookup) in its own database file.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "RecipientLookup.db";
        private static final int DB_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table recipient_lookup (_id integer primary key autoincrement, "
                    + "key text, name text, email text, lookup text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists recipient_lookup");
            onCreate(db);
        }
    }
}
