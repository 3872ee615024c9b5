package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A folder of an account, one row of the Mailbox table. Besides the mail folders the server keeps
 * folders per kind of item: chats (type 81), notices (82), feeds (83), homework and so on; their
 * messages carry the mailbox id in mailboxKey.
 */
public class Mailbox extends EmailContent {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");

    public static final String[] ID_PROJECTION = new String[] {"_id"};

    public static final int TYPE_INBOX = 0;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    public static final int TYPE_SHORTMESSAGE_OUTBOX = 8;

    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "displayName", "serverId", "accountKey", "type",
        "syncKey", "syncLookback", "syncInterval", "flagVisible", "flags",
        "messageOldestServerId"
    };

    private static final String[] TYPE_PROJECTION = new String[] {"type"};
    private static final String[] MAILBOX_KEY_PROJECTION = new String[] {"mailboxKey"};

    public String mDisplayName;
    public String mServerId;
    public long mAccountKey;
    public int mType;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public boolean mFlagVisible = true;
    public int mFlags;
    /** The server id of the oldest message synced so far; loading more starts below it. */
    public String mMessageOldestServerId;

    public Mailbox() {
        super(CONTENT_URI);
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, new Mailbox(), CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    /**
     * A new, unsaved mailbox of the given type; the server id is also its display name.
     */
    public static Mailbox newMailbox(long accountId, int type, String name) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = accountId;
        mailbox.mType = type;
        mailbox.mSyncInterval = -1;
        mailbox.mFlagVisible = true;
        mailbox.mServerId = mailbox.mDisplayName = name;
        return mailbox;
    }

    /**
     * The id of the account's mailbox of that type, or -1.
     */
    public static long findMailboxOfType(Context context, long accountId, int type) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, ID_PROJECTION,
                "type=? and accountKey=?",
                new String[] {Integer.toString(type), Long.toString(accountId)}, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    public static long findMailboxIdByType(Context context, long accountId, int type) {
        return findMailboxOfType(context, accountId, type);
    }

    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        long id = findMailboxOfType(context, accountId, type);
        if (id == -1) {
            return null;
        }
        return restoreMailboxWithId(context, id);
    }

    /**
     * The type of the mailbox with that id, or -1 when there is none.
     */
    public static int getMailboxType(Context context, long mailboxId) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(CONTENT_URI, mailboxId), TYPE_PROJECTION,
                null, null, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * The mailbox holding the message with that id, or null.
     */
    public static Mailbox findMailboxForMessage(Context context, long messageId) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(EmailMessage.CONTENT_URI, messageId),
                MAILBOX_KEY_PROJECTION, null, null, null);
        if (c == null) {
            return null;
        }
        long mailboxId;
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            mailboxId = c.getLong(0);
        } finally {
            c.close();
        }
        return restoreMailboxWithId(context, mailboxId);
    }

    public int getType() {
        return mType;
    }

    public String getServerId() {
        return mServerId;
    }

    /** The folder type the homework sync names its folder by: the mailbox type, as getType(). */
    public int getFilterType() {
        return mType;
    }

    /** The server's folder id, which is the mailbox's server id. */
    public String getFolderId() {
        return mServerId;
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mDisplayName = c.getString(1);
        mServerId = c.getString(2);
        mAccountKey = c.getLong(3);
        mType = c.getInt(4);
        mSyncKey = c.getString(5);
        mSyncLookback = c.getInt(6);
        mSyncInterval = c.getInt(7);
        mFlagVisible = c.getInt(8) == 1;
        mFlags = c.getInt(9);
        mMessageOldestServerId = c.getString(10);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("serverId", mServerId);
        values.put("accountKey", mAccountKey);
        values.put("type", mType);
        values.put("syncKey", mSyncKey);
        values.put("syncLookback", mSyncLookback);
        values.put("syncInterval", mSyncInterval);
        values.put("flagVisible", mFlagVisible);
        values.put("flags", mFlags);
        values.put("messageOldestServerId", mMessageOldestServerId);
        return values;
    }
}
