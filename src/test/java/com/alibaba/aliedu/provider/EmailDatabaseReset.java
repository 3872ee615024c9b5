package com.alibaba.aliedu.provider;

import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.util.ReflectionHelpers;

/**
 * EmailDatabaseSchema keeps its database helpers in static fields for the life of the process,
 * while Robolectric gives every test a new application and new database files: tests that use
 * the email provider close and forget those helpers after each test.
 */
public final class EmailDatabaseReset {

    private EmailDatabaseReset() {
    }

    public static void reset() {
        forget(EmailDatabaseSchema.EmailDatabaseHelper.class, "upgradeInstance");
        forget(EmailDatabaseSchema.EmailDatabaseHelper.class, "backupInstance");
        forget(EmailDatabaseSchema.BodyDatabaseHelper.class, "instance");
    }

    private static void forget(Class<?> holder, String field) {
        SQLiteOpenHelper helper = ReflectionHelpers.getStaticField(holder, field);
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(holder, field, null);
    }
}
