package com.alibaba.aliedu.contacts.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Base of the contacts provider. Every write (insert, update, delete, bulkInsert, applyBatch) runs
 * in one database transaction: the subclass does the work in the *InTransaction methods, and
 * onTransactionEnd is called once the transaction has been committed. A batch or bulk insert is
 * one transaction, so observers are told once for the whole batch.
 */
public abstract class AbstractContactsProvider extends ContentProvider
        implements SQLiteTransactionListener {

    private SQLiteOpenHelper openHelper;

    /**
     * Set while a batch runs, so the single writes inside it join the batch's transaction.
     */
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

    @Override
    public boolean onCreate() {
        openHelper = openDatabaseHelper(getContext());
        return true;
    }

    /**
     * The helper whose database holds the provider's tables.
     */
    protected abstract SQLiteOpenHelper openDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    /**
     * Called after each committed transaction, outside it.
     */
    protected abstract void onTransactionEnd();

    private boolean isInBatch() {
        Boolean flag = inBatch.get();
        return flag != null && flag;
    }

    private SQLiteDatabase beginTransaction() {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransactionWithListener(this);
        return db;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isInBatch()) {
            return insertInTransaction(uri, values);
        }
        SQLiteDatabase db = beginTransaction();
        Uri result;
        try {
            result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onTransactionEnd();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isInBatch()) {
            return updateInTransaction(uri, values, selection, selectionArgs);
        }
        SQLiteDatabase db = beginTransaction();
        int count;
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onTransactionEnd();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isInBatch()) {
            return deleteInTransaction(uri, selection, selectionArgs);
        }
        SQLiteDatabase db = beginTransaction();
        int count;
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onTransactionEnd();
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = beginTransaction();
        int count = 0;
        try {
            for (ContentValues value : values) {
                insertInTransaction(uri, value);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        onTransactionEnd();
        return count;
    }

    /**
     * All operations succeed together or none is kept: an exception rolls the whole batch back.
     * Back references between operations resolve as in ContentProvider.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = beginTransaction();
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        inBatch.set(Boolean.TRUE);
        try {
            for (int i = 0; i < operations.size(); i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            inBatch.set(Boolean.FALSE);
            db.endTransaction();
        }
        onTransactionEnd();
        return results;
    }
}
