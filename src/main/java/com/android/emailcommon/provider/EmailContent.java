/*
 * Maps rows of the email provider's message, body and attachment tables to Java objects and back.
 * Each subclass reads a cursor by fixed column positions in restore and builds insert or update
 * values in toContentValues. The base class then uses mBaseUri and mId to insert a row once
 * through save and to address the saved row by id through update. EmailMessage overrides save to
 * insert the message, its body and its attachments in one provider batch, where back references
 * give the child rows the new message id. The static row lookups close each cursor they open and
 * return null, or an empty array for attachments, when nothing matches.
 */
package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the rows kept by the email provider (authority com.alibaba.aliedu.provider). Each row
 * class knows its table URI, restores itself from a cursor laid out as its CONTENT_PROJECTION and
 * writes itself back through toContentValues.
 */
public abstract class EmailContent {
    /**
     * Provider authority; it prefixes every table URI here and names the provider that
     * EmailMessage.save sends its batch to.
     */
    public static final String AUTHORITY = "com.alibaba.aliedu.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Projection of just the row id, for queries that only need to know which rows match.
     */
    public static final String[] ID_PROJECTION = new String[] {"_id"};

    /**
     * Where the sync records the file it wrote an oversized body to (msgID, filePath, type).
     * The schema keeps no table for these records, so the provider takes and drops them.
     */
    public static final Uri BODY_FILE_URI = Uri.parse(CONTENT_URI + "/bodyFile");
    /**
     * Second name for BODY_FILE_URI; both point at the same bodyFile path.
     */
    public static final Uri CHAT_BODY_URI = BODY_FILE_URI;

    // Unsaved rows carry -1; save() fills in the row id the provider hands back.
    public long mId = -1;
    /**
     * Table URI that save inserts into and that update appends mId to; EmailMessage and HostAuth
     * reset it in restore.
     */
    protected Uri mBaseUri;

    protected EmailContent(Uri baseUri) {
        mBaseUri = baseUri;
    }

    /**
     * Reads columns by the positions of the subclass's CONTENT_PROJECTION, so callers must query
     * with that projection or one of the same layout.
     */
    public abstract void restore(Cursor cursor);

    /**
     * The values leave out _id so that an insert lets the provider choose the row id; every
     * implementation here follows this.
     */
    public abstract ContentValues toContentValues();

    public boolean isSaved() {
        // Compares against the -1 an unsaved row carries.
        return mId != -1;
    }

    /**
     * Inserts the row and keeps the new id. Saving a row that already has an id is a caller error.
     */
    public Uri save(Context context) {
        // Without this guard a second save would insert a duplicate row and overwrite mId.
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        mId = Long.parseLong(res.getPathSegments().get(1));
        return res;
    }

    public int update(Context context, ContentValues contentValues) {
        // An unsaved row has no id to address, so updating it is refused.
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        // Targets only this row by appending mId to the base URI, with no extra selection.
        return context.getContentResolver().update(
                ContentUris.withAppendedId(mBaseUri, mId), contentValues, null, null);
    }

    /**
     * Updates the row with that id under uri.
     */
    public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
        // Static form for callers that hold only an id; it neither needs nor changes an
        // EmailContent object.
        return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, id),
                contentValues, null, null);
    }

    /**
     * Row count of uri for the selection.
     */
    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Asks the provider for count(*) instead of the rows, so the answer is the single cell at
        // column 0.
        Cursor c = context.getContentResolver().query(uri, new String[] {"count(*)"},
                selection, selectionArgs, null);
        // A missing cursor counts as zero rows here.
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static int count(Context context, Uri uri) {
        return count(context, uri, null, null);
    }

    /**
     * Restores the single row with the given id, or null when there is none.
     */
    static <T extends EmailContent> T restoreContentWithId(Context context, T content, Uri uri,
            String[] projection, long id) {
        // Ids below zero, such as the -1 of an unsaved row, cannot name a stored row, so no query
        // is made.
        if (id < 0) {
            return null;
        }
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(uri, id),
                projection, null, null, null);
        // Unlike count and the message lookups, a missing cursor here is reported as a failure
        // rather than as no row.
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            // Only the first row is read; the caller's object is filled in place and that same
            // instance is returned.
            if (c.moveToFirst()) {
                content.restore(c);
                return content;
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * A message row. Messages are kept in the Message table; the sync windows Message_Updates and
     * Message_Deletes hold the original of each locally changed or deleted row until the next
     * upload.
     */
    public static class EmailMessage extends EmailContent {
        /**
         * Base table URI; save, update and the lookups of this class all go through it.
         */
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");
        // The same URI under the name EmailContactsLookupService reads messages by
        public static final Uri contentUri = CONTENT_URI;
        public static final Uri SYNC_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI
                + "/syncedMessage");
        /**
         * ID_URI is the same object as CONTENT_URI, and UPDATE_URI repeats the path of
         * SYNC_CONTENT_URI, so either name of a pair reaches the same provider path.
         */
        public static final Uri ID_URI = CONTENT_URI;
        public static final Uri UPDATE_URI = Uri.parse(EmailContent.CONTENT_URI + "/syncedMessage");
        public static final Uri UPDATED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI
                + "/updatedMessage");
        public static final Uri DELETED_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI
                + "/deletedMessage");
        /** Drafts the outbox sync still has to upload (Message_AddDrafts). */
        public static final Uri ADD_DRAFTS_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI
                + "/addedDraft");
        /** Observers of any change to the Message table register here. */
        public static final Uri notifyUri = Uri.parse("content://" + AUTHORITY + ".notifier/message");

        /**
         * The sync reads positions 0 (_id), 2 (timeStamp), 4 (flagRead), 6 (flagFavorite),
         * 9 (mailboxKey), 11 (syncServerId) and 12 (snippet) of rows of the update and delete
         * windows; the upgrade in EmailDatabaseSchema reads the address lists at 14 to 18.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "displayName", "timeStamp", "subject", "flagRead",
            "flagLoaded", "flagFavorite", "flagAttachment", "flags", "mailboxKey",
            "accountKey", "syncServerId", "snippet", "messageId", "fromList",
            "toList", "ccList", "bccList", "replyToList", "syncServerTimeStamp",
            "meetingInfo", "clientId", "protocolSearchInfo", "threadTopic", "conversationId",
            "messageType", "messageStatus", "messageTag", "messageSyncKey", "readList",
            "noticeMask", "bodyJson", "contentType", "isHide", "noticeReplyCount",
            "referItemId"
        };
        /**
         * The same array as CONTENT_PROJECTION, so restore reads cursors queried with either name.
         */
        public static final String[] SYNC_PROJECTION = CONTENT_PROJECTION;

        public String mDisplayName;
        public long mTimeStamp;
        public String mSubject;
        public boolean mFlagRead = false;
        public int mFlagLoaded = 0;
        public boolean mFlagFavorite = false;
        public boolean mFlagAttachment = false;
        public int mFlags = 0;
        public String mServerId;
        public String mMessageId;
        public long mMailboxKey;
        public long mAccountKey;
        public String mFrom;
        public String mTo;
        public String mCc;
        public String mBcc;
        public String mReplyTo;
        public String mMeetingInfo;
        public String mSnippet;
        public String mSessionId;
        public int mMessageType;
        public int mMessageStatus;
        public String mMessageTag;
        public String syncKey;
        public String mReadList;
        public String mNoticeMask;
        public String mBodyJson;
        public int mContentType;
        public boolean mIsHide;
        public int mNoticeReplyCount;
        public String mReferItemId;

        // Body parts; mText and mHtml are kept in the Body table, the others are not stored.
        public String mText;
        public String mHtml;
        public String mSavedText;

        /** Status bits of the UI only, never stored. */
        public int mStatusFlags;
        /** Attachments to be saved along with the message by addSaveOperations. */
        public List<Attachment> mAttachments = null;

        /**
         * A new message starts unsaved, with mId -1 and CONTENT_URI as its base.
         */
        public EmailMessage() {
            super(CONTENT_URI);
        }

        @Override
        public void restore(Cursor c) {
            // Resetting the base URI lets a message restored from a cursor of another path still
            // save and update through the message table.
            mBaseUri = CONTENT_URI;
            // The body text is not in this cursor: mText and mHtml keep whatever they held, and
            // Body.restoreBodyWithMessageId is the way to load them.
            mId = c.getLong(0);
            mDisplayName = c.getString(1);
            mTimeStamp = c.getLong(2);
            mSubject = c.getString(3);
            // Only a stored 1 reads as true; 0 or any other value gives false, as for the other
            // boolean columns below.
            mFlagRead = c.getInt(4) == 1;
            mFlagLoaded = c.getInt(5);
            mFlagFavorite = c.getInt(6) == 1;
            mFlagAttachment = c.getInt(7) == 1;
            mFlags = c.getInt(8);
            mMailboxKey = c.getLong(9);
            mAccountKey = c.getLong(10);
            mServerId = c.getString(11);
            mSnippet = c.getString(12);
            mMessageId = c.getString(13);
            mFrom = c.getString(14);
            mTo = c.getString(15);
            mCc = c.getString(16);
            mBcc = c.getString(17);
            mReplyTo = c.getString(18);
            // Columns 19 (syncServerTimeStamp), 21 (clientId), 22 (protocolSearchInfo) and 23
            // (threadTopic) are skipped; no field holds them.
            mMeetingInfo = c.getString(20);
            // The conversationId column fills mSessionId.
            mSessionId = c.getString(24);
            mMessageType = c.getInt(25);
            mMessageStatus = c.getInt(26);
            mMessageTag = c.getString(27);
            syncKey = c.getString(28);
            mReadList = c.getString(29);
            mNoticeMask = c.getString(30);
            mBodyJson = c.getString(31);
            mContentType = c.getInt(32);
            mIsHide = c.getInt(33) == 1;
            mNoticeReplyCount = c.getInt(34);
            mReferItemId = c.getString(35);
        }

        @Override
        public ContentValues toContentValues() {
            // Neither _id nor the columns restore skips are put, so an update leaves
            // syncServerTimeStamp, clientId, protocolSearchInfo and threadTopic as they were
            // stored.
            ContentValues values = new ContentValues();
            values.put("displayName", mDisplayName);
            values.put("timeStamp", mTimeStamp);
            values.put("subject", mSubject);
            // Booleans go in as Boolean values, which SQLite stores as 1 or 0; restore compares
            // them with 1.
            values.put("flagRead", mFlagRead);
            values.put("flagLoaded", mFlagLoaded);
            values.put("flagFavorite", mFlagFavorite);
            values.put("flagAttachment", mFlagAttachment);
            values.put("flags", mFlags);
            values.put("syncServerId", mServerId);
            values.put("messageId", mMessageId);
            values.put("mailboxKey", mMailboxKey);
            values.put("accountKey", mAccountKey);
            values.put("fromList", mFrom);
            values.put("toList", mTo);
            values.put("ccList", mCc);
            values.put("bccList", mBcc);
            values.put("replyToList", mReplyTo);
            values.put("meetingInfo", mMeetingInfo);
            values.put("snippet", mSnippet);
            // mSessionId writes the conversationId column, the one restore reads at position 24.
            values.put("conversationId", mSessionId);
            values.put("messageType", mMessageType);
            values.put("messageStatus", mMessageStatus);
            values.put("messageTag", mMessageTag);
            values.put("messageSyncKey", syncKey);
            values.put("readList", mReadList);
            values.put("noticeMask", mNoticeMask);
            values.put("bodyJson", mBodyJson);
            values.put("contentType", mContentType);
            values.put("isHide", mIsHide);
            values.put("noticeReplyCount", mNoticeReplyCount);
            values.put("referItemId", mReferItemId);
            return values;
        }

        /**
         * Saves the message, then its body and attachments, in one batch so that they get the new
         * message id.
         */
        @Override
        public Uri save(Context context) {
            // Taken before the batch runs, because mId only changes after the batch succeeds.
            boolean doSave = !isSaved();
            // The list starts empty, so the message operation lands at index 0 of the results.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            addSaveOperations(ops);
            try {
                android.content.ContentProviderResult[] results =
                        context.getContentResolver().applyBatch(AUTHORITY, ops);
                if (doSave) {
                    // Result indices follow the operations: 0 the message, 1 its body, then one
                    // per attachment from 2 on; with two attachments those are results 2 and 3.
                    Uri u = results[0].uri;
                    mId = Long.parseLong(u.getPathSegments().get(1));
                    if (mAttachments != null) {
                        int resultOffset = 2;
                        for (Attachment a : mAttachments) {
                            Uri au = results[resultOffset++].uri;
                            // An attachment result without a URI leaves that attachment's id
                            // unchanged, but its message key is still set below.
                            if (au != null) {
                                a.mId = Long.parseLong(au.getPathSegments().get(1));
                            }
                            a.mMessageKey = mId;
                        }
                    }
                    return u;
                }
                // For an already saved message the batch only updates, and null is returned in
                // place of a URI.
                return null;
            } catch (android.os.RemoteException e) {
                return null;
            } catch (android.content.OperationApplicationException e) {
                return null;
            }
        }

        /**
         * Adds the insert (or update, for a saved message) of this message, its body and its
         * attachments. The body and attachments take the message id from the first operation.
         */
        public void addSaveOperations(ArrayList<ContentProviderOperation> ops) {
            if (isSaved()) {
                // The update path writes the message row and possibly its body; attachments are
                // not written for a saved message.
                ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CONTENT_URI, mId))
                        .withValues(toContentValues()).build());
                // With neither text nor html there is nothing for the body. An update by
                // messageKey changes nothing when no body row exists yet, whereas update(Context)
                // inserts one in that case.
                if (mHtml != null || mText != null) {
                    ops.add(ContentProviderOperation.newUpdate(Body.CONTENT_URI)
                            .withValues(bodyValues())
                            .withSelection("messageKey=?", new String[] {Long.toString(mId)})
                            .build());
                }
                return;
            }
            // Callers such as addToOperations may pass a list that already holds operations, so
            // the back references use the message insert's real position rather than 0.
            int messageOffset = ops.size();
            ops.add(ContentProviderOperation.newInsert(CONTENT_URI)
                    .withValues(toContentValues()).build());
            // A new message always gets a body row, an empty one when both mText and mHtml are
            // null; the back reference fills messageKey with the id from the insert at
            // messageOffset.
            ops.add(ContentProviderOperation.newInsert(Body.CONTENT_URI).withValues(bodyValues())
                    .withValueBackReference("messageKey", messageOffset).build());
            if (mAttachments != null) {
                for (Attachment att : mAttachments) {
                    // The back reference replaces the messageKey that att.toContentValues put, so
                    // each attachment points at the new message.
                    ops.add(ContentProviderOperation.newInsert(Attachment.CONTENT_URI)
                            .withValues(att.toContentValues())
                            .withValueBackReference("messageKey", messageOffset).build());
                }
            }
        }

        /**
         * Only non-null parts are put, so updating just the text leaves a stored htmlContent as it
         * was, and the other way round.
         */
        private ContentValues bodyValues() {
            ContentValues cv = new ContentValues();
            if (mText != null) {
                cv.put("textContent", mText);
            }
            if (mHtml != null) {
                cv.put("htmlContent", mHtml);
            }
            return cv;
        }

        /** Writes the message back, inserting it when it is new. */
        public void saveOrUpdate(Context context) {
            // isSaved picks between the inherited-style update and the batch save.
            if (isSaved()) {
                update(context);
            } else {
                save(context);
            }
        }

        /**
         * This and the next two methods only forward to addSaveOperations, so addInsertOperation
         * too adds an update for an already saved message.
         */
        public void addToOperations(ArrayList<ContentProviderOperation> ops) {
            addSaveOperations(ops);
        }

        public void addSaveOps(ArrayList<ContentProviderOperation> ops) {
            addSaveOperations(ops);
        }

        public void addInsertOperation(ArrayList<ContentProviderOperation> ops) {
            addSaveOperations(ops);
        }

        /**
         * Writes the whole row back, and the body text when the message carries one (a body row
         * is added when the message had none).
         */
        public int update(Context context) {
            // Goes through the inherited update, which throws for an unsaved message before the
            // body is touched.
            int count = update(context, toContentValues());
            if (mHtml != null || mText != null) {
                ContentValues cv = bodyValues();
                // An update matching zero body rows means the message had no body yet; the insert
                // then creates one with messageKey set.
                if (context.getContentResolver().update(Body.CONTENT_URI, cv, "messageKey=?",
                        new String[] {Long.toString(mId)}) == 0) {
                    cv.put("messageKey", mId);
                    context.getContentResolver().insert(Body.CONTENT_URI, cv);
                }
            }
            // The count is of message rows only; the body writes do not change it.
            return count;
        }

        public static EmailMessage restoreMessageWithId(Context context, long id) {
            // Null for a negative or absent id; ProviderUnavailableException when the provider
            // returns no cursor.
            return restoreContentWithId(context, new EmailMessage(), CONTENT_URI,
                    CONTENT_PROJECTION, id);
        }

        /**
         * Another name for restoreMessageWithId.
         */
        public static EmailMessage restoreWithId(Context context, long id) {
            return restoreMessageWithId(context, id);
        }

        /**
         * The message with the given server id (syncServerId), or null.
         */
        public static EmailMessage findByServerId(Context context, String serverId) {
            // A null server id returns null without a query.
            if (serverId == null) {
                return null;
            }
            return findFirst(context, "syncServerId=?", new String[] {serverId});
        }

        /**
         * The message of that mailbox with the given messageId (the id the sender gave it), or
         * null.
         */
        public static EmailMessage restoreMessageWithMessageId(Context context, String messageId,
                long mailboxId) {
            // Both conditions must hold; the mailbox id is bound as its decimal string.
            return findFirst(context, "messageId=? AND mailboxKey=?",
                    new String[] {messageId, Long.toString(mailboxId)});
        }

        public static EmailMessage restoreWithMessageId(Context context, String messageId,
                long mailboxId) {
            return restoreMessageWithMessageId(context, messageId, mailboxId);
        }

        /**
         * Shared by the lookups: the first row in provider order, since no sort order is passed,
         * so several matches yield one of them.
         */
        private static EmailMessage findFirst(Context context, String selection, String[] args) {
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    selection, args, null);
            // No cursor is treated like no match.
            if (c == null) {
                return null;
            }
            try {
                if (c.moveToFirst()) {
                    EmailMessage m = new EmailMessage();
                    m.restore(c);
                    return m;
                }
                return null;
            } finally {
                c.close();
            }
        }

        /**
         * This and the four methods below forward to findByServerId, with its null handling.
         */
        public static EmailMessage findBySyncServerId(Context context, String serverId) {
            return findByServerId(context, serverId);
        }

        public static EmailMessage getByServerId(Context context, String serverId) {
            return findByServerId(context, serverId);
        }

        public static EmailMessage restoreByServerId(Context context, String serverId) {
            return findByServerId(context, serverId);
        }

        public static EmailMessage restoreMessageWithServerId(Context context, String serverId) {
            return findByServerId(context, serverId);
        }

        public static EmailMessage restoreWithServerId(Context context, String serverId) {
            return findByServerId(context, serverId);
        }
    }

    /**
     * Message bodies, in the Body table of the separate body database.
     */
    public static class Body extends EmailContent {
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/body");
        public static final String[] ID_PROJECTION = new String[] {"_id"};
        /**
         * sourceMessageKey is queried but restore does not read it.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "messageKey", "htmlContent", "textContent", "sourceMessageKey"
        };

        public long mMessageKey;
        public String mHtmlContent;
        public String mTextContent;

        public Body() {
            super(CONTENT_URI);
        }

        /**
         * The body of the message with that id, or null.
         */
        public static Body restoreBodyWithMessageId(Context context, long messageId) {
            // The first body whose messageKey matches; null when there is none or no cursor.
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    "messageKey=?", new String[] {Long.toString(messageId)}, null);
            if (c == null) {
                return null;
            }
            try {
                if (c.moveToFirst()) {
                    Body body = new Body();
                    body.restore(c);
                    return body;
                }
                return null;
            } finally {
                c.close();
            }
        }

        @Override
        public void restore(Cursor c) {
            mId = c.getLong(0);
            mMessageKey = c.getLong(1);
            mHtmlContent = c.getString(2);
            mTextContent = c.getString(3);
        }

        @Override
        public ContentValues toContentValues() {
            // Unlike EmailMessage.bodyValues, null parts are put too, so saving a Body writes both
            // columns.
            ContentValues values = new ContentValues();
            values.put("messageKey", mMessageKey);
            values.put("htmlContent", mHtmlContent);
            values.put("textContent", mTextContent);
            return values;
        }
    }

    /**
     * A file, picture or voice clip of a message, in the Attachment table.
     */
    public static class Attachment extends EmailContent {
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment");
        /**
         * restore skips positions 8 (encoding), 9 (content) and 11 (content_bytes), and
         * toContentValues writes none of them.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "fileName", "mimeType", "size", "contentId",
            "contentUri", "messageKey", "location", "encoding", "content",
            "flags", "content_bytes", "accountKey", "attachment_id", "image_height",
            "image_width", "temp_loaction", "duration", "volumes"
        };

        public String mFileName;
        public String mMimeType;
        public long mSize;
        public String mContentId;
        public String mContentUri;
        /** Where a picked file is read from before upload; not stored. */
        public String mCachedFileUri;
        /**
         * EmailMessage.save sets it to the new message id after its batch.
         */
        public long mMessageKey;
        /** The sync sets it along with the message's mailbox; the table has no column for it. */
        public long mMailboxKey;
        public String mLocation;
        public int mFlags;
        public long mAccountKey;
        public String mAttachmentId;
        public int mImageHeight;
        public int mImageWidth;
        public String mTempLocation;
        public int mVoiceDuration;
        public String mVoiceVolumes;

        public Attachment() {
            super(CONTENT_URI);
        }

        @Override
        public void restore(Cursor c) {
            mId = c.getLong(0);
            mFileName = c.getString(1);
            mMimeType = c.getString(2);
            mSize = c.getLong(3);
            mContentId = c.getString(4);
            mContentUri = c.getString(5);
            mMessageKey = c.getLong(6);
            mLocation = c.getString(7);
            // Positions 8, 9 and 11 are skipped here.
            mFlags = c.getInt(10);
            mAccountKey = c.getLong(12);
            mAttachmentId = c.getString(13);
            mImageHeight = c.getInt(14);
            mImageWidth = c.getInt(15);
            mTempLocation = c.getString(16);
            mVoiceDuration = c.getInt(17);
            mVoiceVolumes = c.getString(18);
        }

        @Override
        public ContentValues toContentValues() {
            // mCachedFileUri and mMailboxKey are not stored; mMessageKey is written, but a batch
            // insert from EmailMessage replaces it through the back reference.
            ContentValues values = new ContentValues();
            values.put("fileName", mFileName);
            values.put("mimeType", mMimeType);
            values.put("size", mSize);
            values.put("contentId", mContentId);
            values.put("contentUri", mContentUri);
            values.put("messageKey", mMessageKey);
            values.put("location", mLocation);
            values.put("flags", mFlags);
            values.put("accountKey", mAccountKey);
            values.put("attachment_id", mAttachmentId);
            values.put("image_height", mImageHeight);
            values.put("image_width", mImageWidth);
            values.put("temp_loaction", mTempLocation);
            values.put("duration", mVoiceDuration);
            values.put("volumes", mVoiceVolumes);
            return values;
        }

        public static Attachment[] restoreAttachmentsWithMessageId(Context context,
                long messageId) {
            // The result is an empty array, not null, when no attachment matches or the provider
            // returns no cursor; the order is the provider's.
            ArrayList<Attachment> list = new ArrayList<Attachment>();
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    "messageKey=?", new String[] {Long.toString(messageId)}, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        Attachment a = new Attachment();
                        a.restore(c);
                        list.add(a);
                    }
                } finally {
                    c.close();
                }
            }
            return list.toArray(new Attachment[list.size()]);
        }
    }
}
