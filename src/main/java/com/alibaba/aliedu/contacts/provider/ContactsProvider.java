/*
 * Serves the app's contact, group, account, mimetype, photo, feed, recent-contact and album tables
 * through one content authority. A static UriMatcher turns each URI into a match code, and a
 * switch in each entry point maps that code to a table or view. Writes go through the overrides of
 * the base class's insertInTransaction, updateInTransaction and deleteInTransaction, on the
 * writable database of the ContactsDatabaseHelper obtained in onCreate. Name, group and feed rows
 * get a lowercased pinyin sort key before they are written. Reads use the readable database and
 * register the request URI for change notification, and onTransactionEnd notifies the whole
 * authority. onCreate also starts a background HandlerThread that accepts posted messages.
 */
package com.alibaba.aliedu.contacts.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.util.PinyinUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Of the public entry points, only query and getType hold logic of their own. insert, update,
 * delete, applyBatch and bulkInsert pass straight to the base class, and the table-specific work
 * sits in the protected overrides below.
 */
public class ContactsProvider extends AbstractContactsProvider {

    // Email filter contacts
    private static final int MATCH_EMAIL_FILTER_CONTACTS = 30001;

    /**
     * Match codes returned by URI_MATCHER. Each collection and item pair differs by one, such as
     * 2000 and 2001. Every value must stay distinct and non-negative, because query treats a
     * negative match as an unknown URI.
     */
    private static final int MATCH_RECENT_CONTACTS = 1000;
    private static final int MATCH_VIEW_RECENT_CONTACTS = 1001;

    private static final int MATCH_RAW_CONTACTS = 2000;
    private static final int MATCH_RAW_CONTACT_ID = 2001;

    /**
     * Matched only by query, which reads it from the view_raw_entities view; no write path or
     * getType case handles it.
     */
    private static final int MATCH_RAW_CONTACT_ENTITIES = 2002;

    private static final int MATCH_DATA = 3000;
    private static final int MATCH_DATA_ID = 3001;

    private static final int MATCH_ACCOUNTS = 4000;
    private static final int MATCH_ACCOUNT_ID = 4001;

    private static final int MATCH_GROUPS = 5000;
    private static final int MATCH_GROUP_ID = 5001;

    private static final int MATCH_MIMETYPES = 6000;
    private static final int MATCH_MIMETYPE_ID = 6001;

    private static final int MATCH_PHOTO_FILES = 7000;
    private static final int MATCH_PHOTO_FILE_ID = 7001;

    private static final int MATCH_VIEW_CONTACTS = 8000;
    private static final int MATCH_VIEW_CONTACT_ID = 8001;

    private static final int MATCH_VIEW_RAW_CONTACTS = 9000;
    private static final int MATCH_VIEW_RAW_CONTACT_ID = 9001;

    /**
     * Here the item code is the lower number, the reverse of the other pairs. Only the collection
     * code is served by query.
     */
    private static final int MATCH_VIEW_DATA_ID = 10000;
    private static final int MATCH_VIEW_DATA = 10001;

    //Feed support
    private static final int MATCH_FEED = 40000;

    //Album folder
    private static final int MATCH_ALBUM_FOLDER = 10002;
    private static final int MATCH_ALBUM_FOLDER_ID = 10003;

    //Album message
    private static final int MATCH_ALBUM_MESSAGE = 10004;
    private static final int MATCH_ALBUM_MESSAGE_ID = 10005;

    //Album file
    private static final int MATCH_ALBUM_FILE = 10006;
    private static final int MATCH_ALBUM_FILE_ID = 10007;

    //view of message to file
    private static final int MATCH_VIEW_MESSAGE_FILE = 10008;

    /**
     * Built once in the static block and shared by every instance and thread; after that it is
     * only read.
     */
    private static final UriMatcher URI_MATCHER;

    /**
     * Authority of this contacts provider.
     */
    public static final String AUTHORITY = "com.alibaba.aliedu.provider.contacts";

    /**
     * Root URI of the authority. onTransactionEnd sends its change notification here rather than
     * to the URI that was written.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    static {
        // NO_MATCH makes match return -1 for any URI not registered below. query turns that into
        // IllegalArgumentException, and the insert, update and delete switches into
        // UnsupportedOperationException.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "raw_contacts", MATCH_RAW_CONTACTS);
        // The # wildcard accepts only a numeric path segment, so ids reaching buildIdSelection or
        // ContentUris.parseId are digit strings.
        matcher.addURI(AUTHORITY, "raw_contacts/#", MATCH_RAW_CONTACT_ID);

        matcher.addURI(AUTHORITY, "data", MATCH_DATA);
        matcher.addURI(AUTHORITY, "data/#", MATCH_DATA_ID);

        matcher.addURI(AUTHORITY, "accounts", MATCH_ACCOUNTS);
        matcher.addURI(AUTHORITY, "accounts/#", MATCH_ACCOUNT_ID);

        matcher.addURI(AUTHORITY, "groups", MATCH_GROUPS);
        // feed has a collection code only; there is no feed/# pattern.
        matcher.addURI(AUTHORITY, "feed", MATCH_FEED);
        matcher.addURI(AUTHORITY, "groups/#", MATCH_GROUP_ID);

        matcher.addURI(AUTHORITY, "mimetypes", MATCH_MIMETYPES);
        matcher.addURI(AUTHORITY, "mimetypes/#", MATCH_MIMETYPE_ID);

        matcher.addURI(AUTHORITY, "photo_files", MATCH_PHOTO_FILES);
        matcher.addURI(AUTHORITY, "photo_files/#", MATCH_PHOTO_FILE_ID);

        matcher.addURI(AUTHORITY, "view_contacts", MATCH_VIEW_CONTACTS);
        matcher.addURI(AUTHORITY, "view_contacts/#", MATCH_VIEW_CONTACT_ID);

        matcher.addURI(AUTHORITY, "view_raw_contacts", MATCH_VIEW_RAW_CONTACTS);
        matcher.addURI(AUTHORITY, "view_raw_contacts/#", MATCH_VIEW_RAW_CONTACT_ID);

        matcher.addURI(AUTHORITY, "view_data/#", MATCH_VIEW_DATA_ID);
        matcher.addURI(AUTHORITY, "view_data", MATCH_VIEW_DATA);

        matcher.addURI(AUTHORITY, "view_recent_contacts", MATCH_VIEW_RECENT_CONTACTS);
        matcher.addURI(AUTHORITY, "recent_contacts", MATCH_RECENT_CONTACTS);

        matcher.addURI(AUTHORITY, "raw_contact_entities", MATCH_RAW_CONTACT_ENTITIES);

        // Takes its search text and row limit from the constraint and limit query parameters
        // rather than from the selection; see the matching case in query.
        matcher.addURI(AUTHORITY, "email_filter_contacts", MATCH_EMAIL_FILTER_CONTACTS);

        //Album folder
        matcher.addURI(AUTHORITY, "album_folder", MATCH_ALBUM_FOLDER);
        matcher.addURI(AUTHORITY, "album_folder/#", MATCH_ALBUM_FOLDER_ID);

        //Album Message
        matcher.addURI(AUTHORITY, "album_message", MATCH_ALBUM_MESSAGE);
        matcher.addURI(AUTHORITY, "album_message/#", MATCH_ALBUM_MESSAGE_ID);

        //Album File
        matcher.addURI(AUTHORITY, "album_file", MATCH_ALBUM_FILE);
        matcher.addURI(AUTHORITY, "album_file/#", MATCH_ALBUM_FILE_ID);

        //file list of message view
        matcher.addURI(AUTHORITY, "view_message_file_view", MATCH_VIEW_MESSAGE_FILE);


        URI_MATCHER = matcher;
    }

    /** Reusable {@link ContentValues} object. */
    private final ContentValues sharedValues = new ContentValues();
    /**
     * singleArgs is filled by the delete-by-id helpers, each setting element 0 just before its
     * delete call. The same array object is reused across calls.
     */
    private final String[] singleArgs = new String[1];
    private final String[] pairArgs = new String[2];
    private final String[] tripleArgs = new String[3];
    private final String[] quadArgs = new String[4];

    /**
     * Set in initWorker. Every read and write method dereferences it, so none of them may run
     * before onCreate has succeeded.
     */
    private ContactsDatabaseHelper dbHelper;

    /** Background worker thread and its handler. */
    private HandlerThread workerThread;
    /**
     * Bound to workerThread's looper. Messages posted through postEmptyMessage and postMessage run
     * there one at a time, in posting order.
     */
    private Handler workerHandler;
    /**
     * Set to true when a raw contact is deleted by id, and reset to false in onTransactionEnd.
     */
    private boolean needsNotify;

    /**
     * Thread local holding the database helper of the thread that created the provider.
     */
    private final ThreadLocal<ContactsDatabaseHelper> threadDbHelper = new ThreadLocal<ContactsDatabaseHelper>();

    /**
     * Both this and initWorker obtain the helper through createDatabaseHelper, so overriding that
     * one method changes the helper used in both places.
     */
    @Override
    protected SQLiteOpenHelper openDatabaseHelper(Context context) {
        return createDatabaseHelper(context);
    }

    /**
     * Calls the base onCreate first, then builds the helper and the worker thread. Any exception
     * from initWorker is logged and turned into a false return, which tells the platform the
     * provider failed to start. The finish log line is written on both paths.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        Log.v("ContactsProvider", "ContactsProvider onCreate start");
        try {
            return initWorker();
        } catch (Exception e) {
            Log.e("ContactsProvider", "ContactsProvider create error");
            e.printStackTrace();
            return false;
        } finally {
            Log.v("ContactsProvider", "ContactsProvider create finish");
        }
    }

    /**
     * Creates the database helper and starts the worker thread.
     */
    private boolean initWorker() {

        //Database helper, also stored for the current thread
        dbHelper = createDatabaseHelper(getContext());
        // Records the helper only for the thread running onCreate; any other thread gets null from
        // threadDbHelper.
        threadDbHelper.set(dbHelper);

        // Runs at THREAD_PRIORITY_BACKGROUND. start must come before getLooper, which blocks until
        // the thread's looper exists.
        workerThread = new HandlerThread("CloudContactsProviderWorker", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleWorkerMessage(msg.what, msg.obj);
            }
        };

        return true;
    }

    /**
     * Queues a message carrying only a what code for the worker thread. Requires initWorker to
     * have run, since workerHandler is null before that.
     */
    protected void postEmptyMessage(int message) {
        workerHandler.sendEmptyMessage(message);

    }

    /**
     * Like postEmptyMessage but also carries data, which reaches handleWorkerMessage as msg.obj on
     * the worker thread.
     */
    protected void postMessage(int msg, Object data){
        workerHandler.sendMessage(workerHandler.obtainMessage(msg, data));

    }

    // Worker messages are currently ignored.
    private void handleWorkerMessage(int msg, Object data) {
    }

    /**
     * The begin, commit and rollback callbacks have empty bodies; the change notification is sent
     * from onTransactionEnd instead.
     */
    @Override
    public void onBegin() {
    }

    @Override
    public void onCommit() {
    }

    @Override
    public void onRollback() {
    }

    /**
     * The single place where the helper is obtained; a subclass can override it to supply a
     * different ContactsDatabaseHelper.
     */
    protected ContactsDatabaseHelper createDatabaseHelper(Context context) {
        return ContactsDatabaseHelper.getInstance(context);
    }

    /**
     * The public write entry points delegate unchanged to the base class. Table-specific handling
     * lives in insertInTransaction, updateInTransaction and deleteInTransaction.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }

    /**
     * Synchronized on the provider, so two calls to this method never overlap. Only collection
     * URIs are accepted; an item URI such as raw_contacts/5 falls to default and throws. The
     * result is the request URI with the new row id appended, for example data with id 12 gives
     * .../data/12. SQLiteDatabase.insert returns -1 on failure, and that -1 is appended the same
     * way.
     */
    @Override
    protected synchronized Uri insertInTransaction(Uri uri, ContentValues values) {
        Log.v("ContactsProvider", "insertInTransaction: uri=" + uri + " values=[" + values + "]");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        long id = 0;
        switch (match) {
            case MATCH_RECENT_CONTACTS:
            	// Stamps the current time in milliseconds, replacing any last_contact_time the
            	// caller supplied. The caller's ContentValues object is changed in place.
            	values.put("last_contact_time", new Date().getTime());
                id = db.insert("recent_contacts", null, values);
                break;
            case MATCH_RAW_CONTACTS: {
                id = insertRawContactRow(db, values);
                break;
            }
            case MATCH_DATA: {
                id = insertDataRow(db, values);
                break;
            }
            case MATCH_ACCOUNTS: {
                id = db.insert("accounts", null, values);
                break;
            }
            case MATCH_GROUPS: {
                id = insertGroupRow(db, values);
                break;
            }
            case MATCH_MIMETYPES: {
                id = db.insert("mimetypes", null, values);
                break;
            }
            case MATCH_PHOTO_FILES: {
                id = db.insert("photo_files", null, values);
                break;
            }
            case MATCH_ALBUM_FOLDER: {
                id = db.insert("album_folder", null, values);
                break;
            }
            case MATCH_ALBUM_MESSAGE: {
                id = db.insert("album_message", null, values);
                break;
            }
            case MATCH_ALBUM_FILE: {
                id = db.insert("album_file", null, values);
                break;
            }
            // Feed rows get feed_sort_key added by insertFeedRow before the insert.
            case MATCH_FEED: {
                id = insertFeedRow(db, values);
                break;
            }
            default: {
                throw new UnsupportedOperationException("The insert uri" + uri + " has not matched");
            }
        }

        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Inserts an item in the data table
     *
     * @param values the values for the new row
     */
    private long insertDataRow(SQLiteDatabase db, ContentValues values) {

        // A non-empty mimetype is required because it is converted to mimetype_id below. A null or
        // empty value throws before anything is written.
        final String mimeType = values.getAsString("mimetype");
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimetype" + " is required");
        }

        // Sort key of a name row
        if (mimeType.equals("vnd.android.cursor.item/name") && !values.containsKey("data11")) {
            // For a name row with no caller-supplied data11, data11 becomes the lowercased result
            // of PinyinUtil.getFullPinyin on data3. A data11 key already present, even with an
            // empty value, is kept as given.
            values.put("data11", PinyinUtil.getFullPinyin(values.getAsString("data3")).toLowerCase());
        }

        // Store the mimetype by its id
        values.put("mimetype_id", dbHelper.getMimeTypeId(mimeType));
        // The mimetype_id from dbHelper.getMimeTypeId replaces the string, and the string key is
        // removed so only the id column reaches db.insert.
        values.remove("mimetype");

        long id;

        // Do insert
        id = db.insert("data", null, values);

        return id;
    }

    /**
     * Adds group_sort_key from the lowercased pinyin of title when title is present and non-empty,
     * overwriting any sort key the caller sent. A missing or empty title leaves the values as
     * given. Returns the row id, or -1 from db.insert.
     */
    private long insertGroupRow(SQLiteDatabase db, ContentValues values) {
        long id;
        if (values != null && values.containsKey("title") && (!TextUtils.isEmpty(values.getAsString("title")))) {
            values.put("group_sort_key", PinyinUtil.getFullPinyin(values.getAsString("title")).toLowerCase());
        }
        id = db.insert("groups", null, values);
        return id;
    }

    /**
     * Same rule as insertGroupRow, but it reads feed_title and writes feed_sort_key into the feed
     * table.
     */
    private long insertFeedRow(SQLiteDatabase db, ContentValues values) {
        long id;
        if (values != null && values.containsKey("feed_title") && (!TextUtils.isEmpty(values.getAsString("feed_title")))) {
            values.put("feed_sort_key", PinyinUtil.getFullPinyin(values.getAsString("feed_title")).toLowerCase());
        }
        id = db.insert("feed", null, values);
        return id;
    }

    /**
     * Inserts a raw contact row
     */
    private long insertRawContactRow(SQLiteDatabase db, ContentValues values) {

        //Generate sortKey
        if (values.containsKey("display_name")
                && (!TextUtils.isEmpty(values.getAsString("display_name")))
                && (!values.containsKey("sort_key"))) {
            // Unlike groups and feeds, a caller-supplied sort_key wins here. The key is generated
            // only when display_name is non-empty and sort_key is absent.
            values.put("sort_key", PinyinUtil.getFullPinyin(values.getAsString("display_name")).toLowerCase());
        }
        // Returns the new row id, or -1 if SQLite rejected the row.
        long rawContactId = db.insert("raw_contacts", null, values);
        return rawContactId;
    }

    /**
     * Collection URIs delete by the caller's selection. Item URIs for raw contacts, accounts,
     * groups, mimetypes and photo files delete by id alone and ignore the selection. A data item
     * URI adds its id to the caller's selection.
     */
    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        Log.v("ContactsProvider", "deleteInTransaction: uri=" + uri + "  selection=[" + selection + "]  args="
                + Arrays.toString(selectionArgs));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // There are no item cases for recent_contacts or the album tables, so their id URIs throw.
        // A null selection on a collection URI deletes every row of that table.
        final int match = URI_MATCHER.match(uri);
        int count = 0;
        switch (match) {
            case MATCH_RECENT_CONTACTS:
                count = db.delete("recent_contacts", selection, selectionArgs);
                break;
            case MATCH_RAW_CONTACTS:
                count = db.delete("raw_contacts", selection, selectionArgs);
                break;
            case MATCH_RAW_CONTACT_ID:
                // Also sets needsNotify, through deleteRawContactById.
                count = deleteRawContact(db, ContentUris.parseId(uri), true);
                break;
            case MATCH_DATA:
                count = deleteDataRows(db, selection, selectionArgs, true);
                break;
            case MATCH_DATA_ID:
                // Example: data/8 with selection "raw_contact_id=?" deletes where _id=8 AND
                // (raw_contact_id=?). selectionArgs still binds that single placeholder, because
                // the id is written as a literal.
                count = deleteDataRows(db, buildIdSelection(uri.getLastPathSegment(), selection), selectionArgs, true);
                break;
            case MATCH_ACCOUNTS: {
                count = db.delete("accounts", selection, selectionArgs);
                break;
            }
            case MATCH_ACCOUNT_ID: {
                count = deleteAccountById(db, ContentUris.parseId(uri), true);
                break;
            }
            case MATCH_GROUPS: {
                count = db.delete("groups", selection, selectionArgs);
                break;
            }
            case MATCH_GROUP_ID: {
                count = deleteGroupById(db, ContentUris.parseId(uri), true);
                break;
            }
            case MATCH_MIMETYPES: {
                count = db.delete("mimetypes", selection, selectionArgs);
                break;
            }
            case MATCH_MIMETYPE_ID: {
                count = deleteMimetypeById(db, ContentUris.parseId(uri), true);
                break;
            }
            case MATCH_PHOTO_FILES: {
                count = db.delete("photo_files", selection, selectionArgs);
                break;
            }
            case MATCH_PHOTO_FILE_ID: {
                count = deletePhotoFileById(db, ContentUris.parseId(uri), true);
                break;
            }
            case MATCH_ALBUM_FOLDER: {
                count = db.delete("album_folder", selection, selectionArgs);
                break;
            }
            case MATCH_ALBUM_MESSAGE: {
                count = db.delete("album_message", selection, selectionArgs);
                break;
            }
            case MATCH_ALBUM_FILE: {
                count = db.delete("album_file", selection, selectionArgs);
                break;
            }
            default: {
                throw new UnsupportedOperationException("The delete uri" + uri + " has not matched");
            }
        }
        return count;
    }

    /**
     * Item URIs merge the id into the caller's selection. Every collection URI passes the caller's
     * selection through unchanged.
     */
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        Log.v("ContactsProvider", "updateInTransaction: uri=" + uri + "  selection=[" + selection + "]  args="
                + Arrays.toString(selectionArgs) + "  values=[" + values + "]");

        int count = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case MATCH_RECENT_CONTACTS:
                // updateRecentContacts also stamps last_contact_time with the current time, so
                // values must not be null here.
                count = updateRecentContacts(db, uri, values, selection, selectionArgs, true);
                break;
            case MATCH_RAW_CONTACTS:
                count = updateRawContacts(db, uri, values, selection, selectionArgs, true);
                break;
            case MATCH_RAW_CONTACT_ID: {
                // For raw_contacts/7 the path segments are raw_contacts and 7, so get(1) yields
                // the same id that getLastPathSegment gives in the other item cases.
                String rawContactId = uri.getPathSegments().get(1);
                count = updateRawContacts(db, uri, values, buildIdSelection(rawContactId, selection), selectionArgs, true);
                break;
            }
            case MATCH_DATA:
                count = updateDataRows(db, uri, values, selection, selectionArgs, true);
                break;
            case MATCH_DATA_ID:
                count = updateDataRows(db, uri, values, buildIdSelection(uri.getLastPathSegment(), selection), selectionArgs, true);
                break;
            case MATCH_ACCOUNTS: {
                count = updateAccounts(db, uri, values, selection, selectionArgs, true);
                break;
            }
            case MATCH_ACCOUNT_ID: {
                count = updateAccounts(db, uri, values, buildIdSelection(uri.getLastPathSegment(), selection), selectionArgs, true);
                break;
            }
            case MATCH_GROUPS: {
                // updateGroups regenerates group_sort_key whenever title is set to a non-empty
                // value.
                count = updateGroups(db, uri, values, selection, selectionArgs, true);
                break;
            }
            case MATCH_GROUP_ID: {
                count = updateGroups(db, uri, values, buildIdSelection(uri.getLastPathSegment(), selection), selectionArgs, true);
                break;
            }
            case MATCH_MIMETYPES: {
                count = updateMimetypes(db, uri, values, selection, selectionArgs, true);
                break;
            }
            case MATCH_MIMETYPE_ID: {
                count = updateMimetypes(db, uri, values, buildIdSelection(uri.getLastPathSegment(), selection), selectionArgs, true);
                break;
            }
            case MATCH_PHOTO_FILES: {
                count = updatePhotoFiles(db, uri, values, selection, selectionArgs, true);
                break;
            }
            case MATCH_PHOTO_FILE_ID: {
                count = updatePhotoFiles(db, uri, values, buildIdSelection(uri.getLastPathSegment(), selection), selectionArgs, true);
                break;
            }
            // The album tables have no item cases here, so album_folder/3 and the like reach
            // default and throw.
            case MATCH_ALBUM_FOLDER: {
                count = db.update("album_folder", values, selection, selectionArgs);
                break;
            }
            case MATCH_ALBUM_MESSAGE: {
                count = db.update("album_message", values, selection, selectionArgs);
                break;
            }
            case MATCH_ALBUM_FILE: {
                count = db.update("album_file", values, selection, selectionArgs);
                break;
            }
            default: {
                throw new UnsupportedOperationException("The update uri" + uri + " has not matched");
            }
        }

        return count;
    }

    /**
     * applyBatch and bulkInsert pass through to the base class unchanged.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    /**
     * Notifies observers of the authority root with no originating observer, then clears
     * needsNotify. The notification is sent whether or not needsNotify was set.
     */
    @Override
    protected void onTransactionEnd() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);

        needsNotify = false;
    }

    /**
     * Maps each handled code to a dir or item MIME type. Codes absent from the switch throw
     * IllegalArgumentException: feed, view_contacts and its item code, raw_contact_entities,
     * email_filter_contacts and the three album item codes.
     */
    @Override
    public String getType(Uri uri) {
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case MATCH_RECENT_CONTACTS:
                return "vnd.android.cursor.dir/vnd.cloudmail.recent_contacts";
            case MATCH_VIEW_RECENT_CONTACTS:
                return "vnd.android.cursor.dir/vnd.cloudmail.view_recent_contacts";
            case MATCH_RAW_CONTACTS:
                return "vnd.android.cursor.dir/vnd.cloudmail.raw_contacts";
            case MATCH_RAW_CONTACT_ID:
                return "vnd.android.cursor.item/vnd.cloudmail.raw_contacts";
            case MATCH_DATA:
                return "vnd.android.cursor.dir/vnd.cloudmail.data";
            case MATCH_DATA_ID:
                return "vnd.android.cursor.item/vnd.cloudmail.data";
            case MATCH_ACCOUNTS:
                return "vnd.android.cursor.dir/vnd.cloudmail.accounts";
            case MATCH_ACCOUNT_ID:
                return "vnd.android.cursor.item/vnd.cloudmail.accounts";
            case MATCH_GROUPS:
                return "vnd.android.cursor.dir/vnd.cloudmail.groups";
            case MATCH_GROUP_ID:
                return "vnd.android.cursor.item/vnd.cloudmail.groups";
            case MATCH_MIMETYPES:
                return "vnd.android.cursor.dir/vnd.cloudmail.mimetypes";
            case MATCH_MIMETYPE_ID:
                return "vnd.android.cursor.item/vnd.cloudmail.mimetypes";
            case MATCH_PHOTO_FILES:
                return "vnd.android.cursor.dir/vnd.cloudmail.photo_files";
            case MATCH_PHOTO_FILE_ID:
                return "vnd.android.cursor.item/vnd.cloudmail.photo_files";
            case MATCH_VIEW_RAW_CONTACTS:
                return "vnd.android.cursor.dir/vnd.cloudmail.view_raw_contacts";
            case MATCH_VIEW_RAW_CONTACT_ID:
                return "vnd.android.cursor.item/vnd.cloudmail.view_raw_contacts";
            case MATCH_VIEW_DATA_ID:
                return "vnd.android.cursor.item/vnd.cloudmail.view_data";
            case MATCH_VIEW_DATA:
                return "vnd.android.cursor.dir/vnd.cloudmail.view_data";
            case MATCH_ALBUM_FOLDER:
                return "vnd.android.cursor.dir/vnd.cloudmail.album_folder";
            case MATCH_ALBUM_MESSAGE:
                return "vnd.android.cursor.dir/vnd.cloudmail.album_message";
            case MATCH_ALBUM_FILE:
                return "vnd.android.cursor.dir/vnd.cloudmail.album_file";
            case MATCH_VIEW_MESSAGE_FILE:
                return "vnd.android.cursor.dir/vnd.cloudmail.view_album_message_file";
            default:
                throw new IllegalArgumentException("Unsupported Uri: " + uri);
        }
    }

    /**
     * Each code maps straight to one table or view with the caller's projection, selection,
     * arguments and order. Of the item codes, only raw_contacts/# is served, by merging its id
     * into the selection; the other item URIs reach default and throw
     * UnsupportedOperationException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int match = URI_MATCHER.match(uri);
        // A match of -1 (UriMatcher.NO_MATCH) is rejected before any query runs.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor c = null;

        // Fetched up front for the setNotificationUri call after the switch.
        final ContentResolver resolver = getContext().getContentResolver();

        switch (match) {
            case MATCH_RECENT_CONTACTS: {
                c = db.query("recent_contacts", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            }
            case MATCH_VIEW_RECENT_CONTACTS: {
                c = db.query("view_recent_contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_RAW_CONTACTS:
            case MATCH_RAW_CONTACT_ID: {
                c = db.query("raw_contacts", projection, match == MATCH_RAW_CONTACT_ID
                        ? buildIdSelection(uri.getLastPathSegment(), selection) : selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_DATA: {
                c = db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_ACCOUNTS: {
                c = db.query("accounts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_GROUPS: {
                c = db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_MIMETYPES: {
                c = db.query("mimetypes", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_PHOTO_FILES: {
                c = db.query("photo_files", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_VIEW_CONTACTS: {
                c = db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_VIEW_RAW_CONTACTS: {
                c = db.query("view_raw_contacts", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            }
            case MATCH_RAW_CONTACT_ENTITIES: {
                c = db.query("view_raw_entities", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            }
            case MATCH_VIEW_DATA: {
                c = db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_ALBUM_FOLDER: {
                c = db.query("album_folder", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_ALBUM_MESSAGE: {
                c = db.query("album_message", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_ALBUM_FILE: {
                c = db.query("album_file", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_EMAIL_FILTER_CONTACTS: {
                // User contacts whose name, sort key or email address contains the constraint
                String pattern = "%" + uri.getQueryParameter("constraint") + "%";
                // Example: constraint "li" gives pattern "%li%", bound to all three placeholders,
                // so a row matches if display_name, sort_key or data1 contains li; SQLite LIKE
                // ignores case for ASCII letters. A missing constraint parameter is concatenated
                // as the text null, giving "%null%". Only non-deleted user-contact email rows with
                // contact_type 14 or 15 qualify, and the caller's selection and selectionArgs are
                // not used.
                String filterSelection = "deleted=0 AND is_user_contact=1 AND mimetype='vnd.android.cursor.item/email_v2' AND (display_name LIKE ?"
                        + " OR sort_key LIKE ?" + " OR data1 LIKE ?"
                        + ") AND (contact_type=14 OR contact_type=15)";
                // An absent or empty limit passes null, meaning no row limit. Otherwise the text
                // becomes the LIMIT clause, for example "20".
                String limit = uri.getQueryParameter("limit");
                c = db.query("view_data", projection, filterSelection, new String[] { pattern, pattern, pattern },
                        null, null, sortOrder, TextUtils.isEmpty(limit) ? null : limit);
                break;
            }
            case MATCH_VIEW_MESSAGE_FILE: {
                c = db.query("view_message_file_view", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MATCH_FEED: {
                c = db.query("feed", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            default: {
                throw new UnsupportedOperationException("The query uri" + uri + " has not matched");
            }
        }

        // Registers the request URI, so the cursor's content observers are told when a change
        // notification reaches that URI.
        c.setNotificationUri(resolver, uri);

        return c;
    }

    /**
     * Deletes by a literal _id rather than a bound argument, marks needsNotify, and returns the
     * number of rows deleted. callerIsSyncAdapter does not affect the result.
     */
    private int deleteRawContactById(SQLiteDatabase db, long rawContactId, boolean callerIsSyncAdapter) {
        needsNotify = true;
        return db.delete("raw_contacts", "_id=" + rawContactId, null);
    }

    /**
     * Forwards to deleteRawContactById unchanged.
     */
    private int deleteRawContact(SQLiteDatabase db, long currentRawContactId, boolean callerIsSyncAdapter) {
        return deleteRawContactById(db, currentRawContactId, callerIsSyncAdapter);
    }

    private int updateRawContacts(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                                  String[] selectionArgs, boolean callerIsSyncAdapter) {
        return db.update("raw_contacts", values, selection, selectionArgs);
    }

    /**
     * Prefixes the id as a literal and wraps any caller selection in parentheses, so an OR inside
     * it cannot widen past the id filter. Example: id "42" with "a=1 OR b=2" gives "_id=42 AND
     * (a=1 OR b=2)", and a null selection gives just "_id=42". Placeholders keep their order, so
     * selectionArgs need no change.
     */
    private String buildIdSelection(String id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id=");
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Deletes from data by the given selection; a null selection deletes every data row.
     */
    private int deleteDataRows(SQLiteDatabase db, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        return db.delete("data", selection, selectionArgs);
    }

    /**
     * Plain update of the data table. Unlike insertDataRow, it neither generates data11 nor
     * converts a mimetype value to mimetype_id.
     */
    private int updateDataRows(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                               String[] selectionArgs, boolean callerIsSyncAdapter) {
        return db.update("data", values, selection, selectionArgs);
    }

    /**
     * Binds the id through singleArgs, which the account, mimetype, photo-file and recent-contact
     * delete helpers also write. Its contents only matter during this call.
     */
    private int deleteGroupById(SQLiteDatabase db, long groupId, boolean callerIsSyncAdapter) {
        singleArgs[0] = Long.toString(groupId);

        return db.delete("groups", "_id" + "=?", singleArgs);
    }

    /**
     * Applies the same sort-key rule as insertGroupRow before updating. When title is missing or
     * empty, group_sort_key is whatever the caller set, or stays unchanged in the table.
     */
    private int updateGroups(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                             String[] selectionArgs, boolean callerIsSyncAdapter) {
        int count = 0;
        if (values != null && values.containsKey("title") && (!TextUtils.isEmpty(values.getAsString("title")))) {
            values.put("group_sort_key", PinyinUtil.getFullPinyin(values.getAsString("title")).toLowerCase());
        }

        count = db.update("groups", values, selection, selectionArgs);

        return count;
    }

    /**
     * Deletes one account row by id, bound through singleArgs; the caller's selection plays no
     * part.
     */
    private int deleteAccountById(SQLiteDatabase db, long accountId, boolean callerIsSyncAdapter) {
        singleArgs[0] = Long.toString(accountId);

        return db.delete("accounts", "_id" + "=?", singleArgs);
    }

    /**
     * Straight update of the accounts table with the given selection, returning the number of rows
     * changed.
     */
    private int updateAccounts(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                               String[] selectionArgs, boolean callerIsSyncAdapter) {
        int count = 0;
        count = db.update("accounts", values, selection, selectionArgs);

        return count;
    }

    /**
     * Deletes one mimetype row by id, bound through singleArgs.
     */
    private int deleteMimetypeById(SQLiteDatabase db, long mimeTypeId, boolean callerIsSyncAdapter) {
        singleArgs[0] = Long.toString(mimeTypeId);
        return db.delete("mimetypes", "_id" + "=?", singleArgs);
    }

    /**
     * Straight update of the mimetypes table; the item URI case arrives here with its id already
     * merged into the selection.
     */
    private int updateMimetypes(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                                String[] selectionArgs, boolean callerIsSyncAdapter) {
        int count = 0;
        count = db.update("mimetypes", values, selection, selectionArgs);
        return count;
    }

    /**
     * Deletes one photo_files row by id, bound through singleArgs.
     */
    private int deletePhotoFileById(SQLiteDatabase db, long photoFileId, boolean callerIsSyncAdapter) {
        singleArgs[0] = Long.toString(photoFileId);
        return db.delete("photo_files", "_id" + "=?", singleArgs);
    }

    /**
     * Straight update of photo_files, returning the number of rows changed.
     */
    private int updatePhotoFiles(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                                 String[] selectionArgs, boolean callerIsSyncAdapter) {
        int count = 0;
        count = db.update("photo_files", values, selection, selectionArgs);
        return count;
    }

    /**
     * Deletes one recent_contacts row by id through singleArgs, the same way as the other by-id
     * helpers.
     */
    private int deleteRecentContactById(SQLiteDatabase db, long recentContactId, boolean callerIsSyncAdapter) {
        singleArgs[0] = Long.toString(recentContactId);
        return db.delete("recent_contacts", "_id" + "=?", singleArgs);
    }

    /**
     * Sets last_contact_time to the current time in milliseconds on every call, for each matched
     * row, even when the caller changed only other columns. values is modified in place.
     */
    private int updateRecentContacts(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter) {
    	values.put("last_contact_time", new Date().getTime());
        return db.update("recent_contacts", values, selection, selectionArgs);
    }
}
