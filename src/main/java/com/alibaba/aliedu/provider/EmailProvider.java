package com.alibaba.aliedu.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.provider.QuickResponse;

import java.util.ArrayList;

/**
 * The email provider (authority com.alibaba.aliedu.provider) on the tables of
 * EmailDatabaseSchema: accounts and their HostAuth and Policy rows, mailboxes, messages with their
 * attachments, and bodies (kept in a second database file, attached as BodyDatabase).
 *
 * Each table answers "table" and "table/#". Besides that:
 * - a query of "message" that asks for attachment columns gets each message joined with its
 *   attachments (one row per attachment, messages without any once);
 * - "syncedMessage/#" updates or deletes a message and first keeps its original row in
 *   Message_Updates or Message_Deletes, where the sync picks up local changes;
 * - "updatedMessage" and "deletedMessage" read and clear those two tables, "addedDraft" the
 *   drafts waiting for upload (Message_AddDrafts);
 * - "bodyFile" takes the sync's records of bodies written to files; the schema has no table for
 *   them, so an update there changes nothing.
 * Every change notifies the table URI, and a change of messages also EmailMessage.notifyUri; a
 * change through "syncedMessage/#" also notifies its own URI, on which the push service sets the
 * sync alarm.
 */
public class EmailProvider extends ContentProvider {
    private static final String BODY_DATABASE_NAME = "EmailProviderBody.db";

    private static final int ACCOUNT = 0x000;
    private static final int ACCOUNT_ID = 0x001;
    private static final int HOSTAUTH = 0x100;
    private static final int HOSTAUTH_ID = 0x101;
    private static final int MAILBOX = 0x200;
    private static final int MAILBOX_ID = 0x201;
    private static final int MESSAGE = 0x300;
    private static final int MESSAGE_ID = 0x301;
    private static final int SYNCED_MESSAGE_ID = 0x302;
    private static final int ATTACHMENT = 0x400;
    private static final int ATTACHMENT_ID = 0x401;
    private static final int UPDATED_MESSAGE = 0x500;
    private static final int UPDATED_MESSAGE_ID = 0x501;
    private static final int DELETED_MESSAGE = 0x600;
    private static final int DELETED_MESSAGE_ID = 0x601;
    private static final int POLICY = 0x700;
    private static final int POLICY_ID = 0x701;
    private static final int QUICK_RESPONSE = 0x800;
    private static final int QUICK_RESPONSE_ID = 0x801;
    private static final int BODY = 0x900;
    private static final int BODY_ID = 0x901;
    private static final int ADDED_DRAFT = 0xa00;
    private static final int ADDED_DRAFT_ID = 0xa01;
    private static final int BODY_FILE = 0xb00;

    // Indexed by match >> 8
    private static final String[] TABLE_NAMES = {
        "Account", "HostAuth", "Mailbox", "Message", "Attachment",
        "Message_Updates", "Message_Deletes", "Policy", "QuickResponse", "Body",
        "Message_AddDrafts"
    };

    // Attachment columns a message query may ask for; any of them makes it a joined query
    private static final String[] ATTACHMENT_ONLY_COLUMNS = {
        "contentUri", "location", "fileName", "attachment_id", "size", "mimeType",
        "image_height", "image_width", "duration", "volumes"
    };

    /**
     * The attachment side of the join carries only columns the Message table lacks, so that
     * unqualified message columns (_id, flags, accountKey) stay unambiguous.
     */
    private static final String MESSAGE_ATTACHMENT_TABLES = "Message LEFT OUTER JOIN"
            + " (SELECT messageKey, contentUri, location, fileName, attachment_id, size, mimeType,"
            + " image_height, image_width, duration, volumes FROM Attachment) AS Attachment"
            + " ON Attachment.messageKey=Message._id";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = EmailContent.AUTHORITY;
        uriMatcher.addURI(authority, "account", ACCOUNT);
        uriMatcher.addURI(authority, "account/#", ACCOUNT_ID);
        uriMatcher.addURI(authority, "hostauth", HOSTAUTH);
        uriMatcher.addURI(authority, "hostauth/#", HOSTAUTH_ID);
        uriMatcher.addURI(authority, "mailbox", MAILBOX);
        uriMatcher.addURI(authority, "mailbox/#", MAILBOX_ID);
        uriMatcher.addURI(authority, "message", MESSAGE);
        uriMatcher.addURI(authority, "message/#", MESSAGE_ID);
        uriMatcher.addURI(authority, "syncedMessage/#", SYNCED_MESSAGE_ID);
        uriMatcher.addURI(authority, "attachment", ATTACHMENT);
        uriMatcher.addURI(authority, "attachment/#", ATTACHMENT_ID);
        uriMatcher.addURI(authority, "updatedMessage", UPDATED_MESSAGE);
        uriMatcher.addURI(authority, "updatedMessage/#", UPDATED_MESSAGE_ID);
        uriMatcher.addURI(authority, "deletedMessage", DELETED_MESSAGE);
        uriMatcher.addURI(authority, "deletedMessage/#", DELETED_MESSAGE_ID);
        uriMatcher.addURI(authority, "policy", POLICY);
        uriMatcher.addURI(authority, "policy/#", POLICY_ID);
        uriMatcher.addURI(authority, "quickresponse", QUICK_RESPONSE);
        uriMatcher.addURI(authority, "quickresponse/#", QUICK_RESPONSE_ID);
        uriMatcher.addURI(authority, "body", BODY);
        uriMatcher.addURI(authority, "body/#", BODY_ID);
        uriMatcher.addURI(authority, "addedDraft", ADDED_DRAFT);
        uriMatcher.addURI(authority, "addedDraft/#", ADDED_DRAFT_ID);
        uriMatcher.addURI(authority, "bodyFile", BODY_FILE);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Opens (creating or upgrading) both files through the schema's helpers. The body file is
     * attached to the main one; a reopened main database gets it attached again.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        SQLiteDatabase bodyDatabase = EmailDatabaseSchema.BodyDatabaseHelper
                .getInstance(getContext(), BODY_DATABASE_NAME).getWritableDatabase();
        SQLiteDatabase db = EmailDatabaseSchema.EmailDatabaseHelper
                .getInstance(getContext(), bodyDatabase).getWritableDatabase();
        Cursor c = db.rawQuery("PRAGMA database_list", null);
        boolean attached = false;
        try {
            while (c.moveToNext()) {
                if ("BodyDatabase".equals(c.getString(1))) {
                    attached = true;
                }
            }
        } finally {
            c.close();
        }
        if (!attached) {
            db.execSQL("attach \"" + bodyDatabase.getPath() + "\" as BodyDatabase");
        }
        database = db;
        return database;
    }

    private static int match(Uri uri) {
        int match = uriMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isIdUri(int match) {
        return (match & 0xff) != 0;
    }

    private static String tableOf(int match) {
        if (match == BODY_FILE) {
            throw new IllegalArgumentException("bodyFile takes updates only");
        }
        return TABLE_NAMES[match >> 8];
    }

    /** The selection narrowed to the row id of the URI. */
    private static String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder("_id=").append(Long.parseLong(id));
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (").append(selection).append(')');
        }
        return sb.toString();
    }

    private static boolean asksForAttachments(String[] projection) {
        if (projection == null) {
            return false;
        }
        for (String column : projection) {
            for (String attachmentColumn : ATTACHMENT_ONLY_COLUMNS) {
                if (attachmentColumn.equals(column)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        SQLiteDatabase db = getDatabase();
        String table = tableOf(match);
        if (match == SYNCED_MESSAGE_ID) {
            match = MESSAGE_ID;
        }
        if (isIdUri(match)) {
            String id = uri.getPathSegments().get(1);
            selection = match == MESSAGE_ID ? "Message." + whereWithId(id, selection)
                    : whereWithId(id, selection);
        }
        if ((match == MESSAGE || match == MESSAGE_ID) && asksForAttachments(projection)) {
            table = MESSAGE_ATTACHMENT_TABLES;
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        String kind = isIdUri(match) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + "aliedu-" + tableOf(match).toLowerCase();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (isIdUri(match)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = getDatabase().insertOrThrow(tableOf(match), "_id", values);
        Uri resultUri = ContentUris.withAppendedId(uri, id);
        notifyTable(match);
        return resultUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == BODY_FILE) {
            return 0;
        }
        SQLiteDatabase db = getDatabase();
        if (match == SYNCED_MESSAGE_ID) {
            String id = uri.getPathSegments().get(1);
            keepOriginal(db, "Message_Updates", id);
            match = MESSAGE_ID;
        }
        if (isIdUri(match)) {
            selection = whereWithId(uri.getPathSegments().get(1), selection);
        }
        int count = db.update(tableOf(match), values, selection, selectionArgs);
        if (count > 0) {
            notifyTable(match);
            notifySynced(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = getDatabase();
        if (match == SYNCED_MESSAGE_ID) {
            String id = uri.getPathSegments().get(1);
            // A deleted message needs no pending update any more, only the delete
            keepOriginal(db, "Message_Deletes", id);
            db.delete("Message_Updates", "_id=?", new String[] {id});
            match = MESSAGE_ID;
        }
        if (isIdUri(match)) {
            selection = whereWithId(uri.getPathSegments().get(1), selection);
        }
        int count = db.delete(tableOf(match), selection, selectionArgs);
        if (count > 0) {
            notifyTable(match);
            notifySynced(uri);
        }
        return count;
    }

    /**
     * Copies the Message row into the window table unless the window already holds its
     * original (an earlier change since the last sync).
     */
    private static void keepOriginal(SQLiteDatabase db, String windowTable, String id) {
        db.execSQL("insert or ignore into " + windowTable + " select * from Message where _id=?",
                new Object[] {Long.parseLong(id)});
    }

    /**
     * Runs the whole batch in one transaction, so it lands entirely or not at all.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** A change the sync has to send (through "syncedMessage/#") is told on that URI too. */
    private void notifySynced(Uri uri) {
        if (uriMatcher.match(uri) == SYNCED_MESSAGE_ID) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private void notifyTable(int match) {
        ContentResolver resolver = getContext().getContentResolver();
        switch (match >> 8) {
            case ACCOUNT >> 8:
                resolver.notifyChange(Account.CONTENT_URI, null);
                break;
            case HOSTAUTH >> 8:
                resolver.notifyChange(HostAuth.CONTENT_URI, null);
                break;
            case MAILBOX >> 8:
                resolver.notifyChange(Mailbox.CONTENT_URI, null);
                break;
            case MESSAGE >> 8:
            case ATTACHMENT >> 8:
                resolver.notifyChange(EmailContent.EmailMessage.CONTENT_URI, null);
                resolver.notifyChange(EmailContent.EmailMessage.notifyUri, null);
                resolver.notifyChange(EmailContent.Attachment.CONTENT_URI, null);
                break;
            case UPDATED_MESSAGE >> 8:
                resolver.notifyChange(EmailContent.EmailMessage.UPDATED_CONTENT_URI, null);
                break;
            case DELETED_MESSAGE >> 8:
                resolver.notifyChange(EmailContent.EmailMessage.DELETED_CONTENT_URI, null);
                break;
            case POLICY >> 8:
                resolver.notifyChange(Policy.CONTENT_URI, null);
                break;
            case QUICK_RESPONSE >> 8:
                resolver.notifyChange(QuickResponse.CONTENT_URI, null);
                break;
            case BODY >> 8:
                resolver.notifyChange(EmailContent.Body.CONTENT_URI, null);
                break;
            case ADDED_DRAFT >> 8:
                resolver.notifyChange(EmailContent.EmailMessage.ADD_DRAFTS_CONTENT_URI, null);
                break;
            default:
                break;
        }
    }
}
