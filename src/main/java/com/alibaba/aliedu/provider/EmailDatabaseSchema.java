/*
 * Builds the SQLite schema for a main email database and a separate message-body database. It
 * keeps the DDL strings for the Message (plus three window copies), Mailbox, Account, HostAuth,
 * Policy, Attachment, QuickResponse and Body tables, with triggers that cascade deletes and keep
 * per-mailbox counters. Static helpers create tables, or drop and recreate them. Migration helpers
 * alter columns, rewrite rows and copy sync settings to and from AccountManager and
 * ContentResolver. Two nested SQLiteOpenHelper singletons drive this: EmailDatabaseHelper creates,
 * upgrades step by step to dbVersion and prunes incomplete rows on open, and BodyDatabaseHelper
 * does the same for the Body table at bodyDbVersion.
 */
package com.alibaba.aliedu.provider;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.google.common.annotations.VisibleForTesting;

/**
 * Holds only static members and nested helper classes, and every SQL statement here is assembled
 * from string literals rather than from caller input.
 */
public final class EmailDatabaseSchema {
    /**
     * Passed to SQLiteOpenHelper by EmailDatabaseHelper, so raising it makes the framework call
     * onUpgrade with the stored version. onUpgrade has steps starting at 1 through 9, so a new
     * value needs a matching step that begins at the previous version.
     */
    public static final int dbVersion = 10;
    /**
     * Schema version for BodyDatabaseHelper; its onUpgrade has steps starting at 1, 2 and 3, each
     * ending in an empty Body table.
     */
    public static final int bodyDbVersion = 4;
    public static final String preferencesName = "db_preference";
    public static final String fromOldDbKey = "from_old_db";

    /**
     * Shared log tag for the schema helpers and both nested open helpers.
     */
    private static final String TAG = "EmailProvider";

    // Selection by row id
    private static final String idWhereClause = "_id=?";

    /**
     * Names the index as the lower-cased table, an underscore and the field unchanged; e.g.
     * ("Message", "timeStamp") gives "create index if not exists message_timeStamp on Message
     * (timeStamp);". The "if not exists" clause lets the same index be requested again without an
     * SQLException.
     */
    static String createIndexSql(String table, String field) {
        return "create index if not exists " + table.toLowerCase() + "_" + field
                + " on " + table + " (" + field + ");";
    }


    /**
     * Before a Mailbox row is deleted, removes its rows from Message and from the three window
     * tables. The Message deletes in turn fire message_delete, so those messages' attachments go
     * too. Installed by createMailboxTable.
     */
    private static final String mailboxDeleteTrigger =
        "create trigger mailbox_delete before delete on Mailbox"
        + " begin"
        + " delete from Message"
        + "  where mailboxKey=old._id;"
        + " delete from Message_Updates"
        + "  where mailboxKey=old._id;"
        + " delete from Message_AddDrafts"
        + "  where mailboxKey=old._id;"
        + " delete from Message_Deletes"
        + "  where mailboxKey=old._id;"
        + " end";

    /**
     * Before an Account row is deleted, removes its mailboxes (which cascade through
     * mailbox_delete), both HostAuth rows it points to through hostAuthKeyRecv and
     * hostAuthKeySend, and its Policy row. Installed by createAccountTable.
     */
    private static final String accountDeleteTrigger =
        "create trigger account_delete before delete on Account"
        + " begin"
        + " delete from Mailbox"
        + " where accountKey=old._id;"
        + " delete from HostAuth"
        + " where _id=old.hostAuthKeyRecv;"
        + " delete from HostAuth"
        + " where _id=old.hostAuthKeySend;"
        + " delete from Policy"
        + " where _id=old.policyKey;"
        + " end";

    private static final int unusedZeroInt = 0;
    /**
     * Projection for migrateAccountsToAccountManager: index 0 is the receiving HostAuth id and
     * index 1 the email address, and that code reads them by these positions.
     */
    private static final String[] accountHostAuthColumns =
        new String[] {"hostAuthKeyRecv", "emailAddress"};
    /**
     * Index 0 is compared against protocol names, and index 1 becomes the AccountManager password
     * passed to addAccountManagerAccount.
     */
    private static final String[] hostAuthProtocolPasswordColumns =
        new String[] {"protocol", "password"};

    /**
     * Projection for upgradeFromVersion41ToVersion42, read by position: 0 the account id used in
     * the update, 1 the HostAuth key bound into the lookup, 2 the email address used as the
     * Android account name.
     */
    private static final String[] accountIdHostAuthColumns =
        new String[] {"_id", "hostAuthKeyRecv", "emailAddress"};
    /**
     * Same two columns as hostAuthProtocolPasswordColumns; upgradeFromVersion41ToVersion42 reads
     * index 0 from it.
     */
    private static final String[] hostAuthProtocolColumns =
        new String[] {"protocol", "password"};
    /**
     * Projection for setImapAccountFlags, read by position: 0 row id, 1 current flags, 2 receiving
     * HostAuth key.
     */
    private static final String[] accountFlagsColumns =
        new String[] {"_id", "flags", "hostAuthKeyRecv"};
    /**
     * Single-column projection; setImapAccountFlags reads only the protocol at index 0.
     */
    private static final String[] hostAuthProtocolOnlyColumns =
        new String[] {"protocol"};
    // Cursor indices of the address columns, paired with addressColumnNames
    private static final int[] addressColumnIndexes =
        new int[] {17, 16, 14, 18, 15};
    /**
     * Column names written back by addThreadTopicAndNormalizeAddresses. The matching indexes point
     * into EmailContent.EmailMessage.CONTENT_PROJECTION, the projection of the cursor they are
     * read from, so both arrays must follow that projection's order. For example, the value read
     * at index 14 is stored back into fromList.
     */
    private static final String[] addressColumnNames =
        new String[] {
            "bccList",
            "ccList",
            "fromList",
            "replyToList",
            "toList"
        };

    private static final int unusedIndexZero = 0;
    private static final int unusedIndexOne = 1;


    private static final int unusedModeZero = 0;
    private static final int unusedModeOne = 1;

    private static final int unusedStateZero = 0;
    private static final int unusedStateOne = 1;
    private static final int unusedStateTwo = 2;

    private static final int unusedKindZero = 0;
    private static final int unusedKindOne = 1;

    private static final int unusedLevelZero = 0;
    private static final int unusedLevelOne = 1;
    private static final int unusedLevelTwo = 2;

    /**
     * Creates Message with an autoincrement key and three window tables with the same columns. In
     * the window tables _id is unique but not autoincrement, so each row there carries whatever id
     * is inserted with it. Uses plain "create table", so every one of the four tables must be
     * absent beforehand.
     */
    static void createMessageTables(SQLiteDatabase db) {
        // This String is used for the Message table
        String messageSchemaString = " ("
                + "_id integer primary key autoincrement, "
                + "syncServerId text, "
                + "syncServerTimeStamp integer, "
                + "displayName text, "
                + "timeStamp integer, "
                + "subject text, "
                + "flagRead integer, "
                + "flagLoaded integer, "
                + "flagFavorite integer, "
                + "flagAttachment integer, "
                + "flags integer, "
                + "clientId integer, "
                + "messageId text, "
                + "mailboxKey integer, "
                + "accountKey integer, "
                + "fromList text, "
                + "toList text, "
                + "ccList text, "
                + "bccList text, "
                + "replyToList text, "
                + "meetingInfo text, "
                + "snippet text, "
                + "protocolSearchInfo text, "
                + "threadTopic text, "
                + "lastReadTime integer, "
                + "reminder integer, "
                + "calendarId text, "
                + "originMailboxKey integer, "
                + "conversationId text, "
                + "messageType integer,"
                + "messageStatus integer,"
                + "messageTag text,"
                + "messageSyncKey text,"
                + "readList text,"
                + "noticeMask text,"
                + "bodyJson text,"
                + "contentType integer,"
                + "isHide integer,"
                + "noticeReplyCount integer,"
                + "referItemId text"
                + ");";

        // This String is used for the Message_Updates, Message_Deletes
        // and Message_AddDrafts tables
        String messageWindowString = " (" + "_id integer unique, "
                + "syncServerId text, "
                + "syncServerTimeStamp integer, "
                + "displayName text, "
                + "timeStamp integer, "
                + "subject text, "
                + "flagRead integer, "
                + "flagLoaded integer, "
                + "flagFavorite integer, "
                + "flagAttachment integer, "
                + "flags integer, "
                + "clientId integer, "
                + "messageId text, "
                + "mailboxKey integer, "
                + "accountKey integer, "
                + "fromList text, "
                + "toList text, "
                + "ccList text, "
                + "bccList text, "
                + "replyToList text, "
                + "meetingInfo text, "
                + "snippet text, "
                + "protocolSearchInfo text, "
                + "threadTopic text, "
                + "lastReadTime integer, "
                + "reminder integer, "
                + "calendarId text, "
                + "originMailboxKey integer, "
                + "conversationId text, "
                + "messageType integer,"
                + "messageStatus integer,"
                + "messageTag text,"
                + "messageSyncKey text,"
                + "readList text,"
                + "noticeMask text,"
                + "bodyJson text,"
                + "contentType integer,"
                + "isHide integer,"
                + "noticeReplyCount integer,"
                + "referItemId text"
                + ");";


        // The Message and window column lists must stay identical; each onUpgrade step that adds a
        // message column (contentType, referItemId, bodyJson) alters all four tables.
        db.execSQL("create table Message" + messageSchemaString);
        db.execSQL("create table Message_Updates" +
                messageWindowString);
        db.execSQL("create table Message_Deletes" +
                messageWindowString);
        db.execSQL("create table Message_AddDrafts" +
                messageWindowString);

        // Add indices to speed up queries
        String[] indices = {
                "timeStamp",
                "flagRead",
                "flagLoaded",
                "mailboxKey",
                "syncServerId",
                "lastReadTime"
        };
        // Indexes go on Message only, not on the window tables. createIndexSql's "if not exists"
        // keeps this loop from failing on an index that is already present.
        for (String field : indices) {
            db.execSQL(createIndexSql("Message", field));
        }
        // Deleting a Message deletes all associated Attachments
        db.execSQL("create trigger message_delete before delete on Message"
                + " begin"
                + " delete from Attachment"
                + "  where messageKey=old._id;"
                + " end");
    }

    /**
     * Keeps Mailbox.messageCount in step with Message rows: +1 after insert, -1 after delete, and
     * a move on mailboxKey change. Dropping Message removes these triggers with it, and
     * createMessageTables does not install them. Starting from a correct count, e.g. after
     * updateMailboxMessageCounts, they keep it correct.
     */
    static void createMessageTriggers(SQLiteDatabase db) {
        // Keep track of message count per mailbox
        db.execSQL("create trigger message_count_message_insert" +
                " after insert on Message begin" +
                " update Mailbox" +
                " set messageCount=messageCount+1" +
                "  where _id=NEW.mailboxKey;" +
                " end");

        db.execSQL("create trigger message_count_message_delete" +
                " after delete on Message begin" +
                " update Mailbox" +
                " set messageCount=messageCount-1" +
                "  where _id=OLD.mailboxKey;" +
                " end");

        // Moving a message from mailbox 3 to mailbox 7 decrements 3 and increments 7. An update
        // that sets mailboxKey to its current value still fires, and the -1 and +1 land on the
        // same row and cancel out.
        db.execSQL("create trigger message_count_message_move" +
                " after update of mailboxKey on Message" +
                " begin" +
                " update Mailbox" +
                " set messageCount=messageCount-1" +
                "  where _id=OLD.mailboxKey;" +
                " update Mailbox" +
                " set messageCount=messageCount+1" +
                " where _id=NEW.mailboxKey;" +
                " end");
    }

    /**
     * All four drops share one try. If Message is missing, the other three drops are skipped.
     */
    static void recreateMessageTables(SQLiteDatabase db, int oldVersion, int currentVersion) {
        try {
            db.execSQL("drop table Message");
            db.execSQL("drop table Message_Updates");
            db.execSQL("drop table Message_Deletes");
            db.execSQL("drop table Message_AddDrafts");
        } catch (SQLException e) {
            // Tables might not exist if db is being created from scratch
        }

        // Runs even when a drop failed. Because createMessageTables uses plain "create table", it
        // throws if any of the four tables still exists at this point.
        createMessageTables(db);
    }

    static void createAccountTable(SQLiteDatabase db) {
        // hostAuthKeyRecv, hostAuthKeySend and policyKey hold row ids in HostAuth and Policy;
        // account_delete uses them to remove those rows. The migrations look up the HostAuth
        // protocol through hostAuthKeyRecv.
        String accountSchemaString = "create table Account"
                + " (_id integer primary key autoincrement, "
                + "displayName text, "
                + "emailAddress text, "
                + "syncKey text, "
                + "syncLookback integer, "
                + "syncInterval text, "
                + "hostAuthKeyRecv integer, "
                + "hostAuthKeySend integer, "
                + "flags integer, "
                + "isDefault integer, "
                + "compatibilityUuid text, "
                + "senderName text, "
                + "ringtoneUri text, "
                + "protocolVersion text, "
                + "newMessageCount integer, "
                + "securityFlags integer, "
                + "securitySyncKey text, "
                + "signature text, "
                + "policyKey integer, "
                + "notifiedMessageId integer, "
                + "notifiedMessageCount integer, "
                + "contentSize integer, "
                + "contentSizeChanged integer, "
                + "isOwnServer integer, "
                + "isSyncEmailOn integer, "
                + "isSyncCalendarOn integer, "
                + "isSyncContactOn integer, "
                + "autoViewPicType integer,"
                + "mobile text,"
                + "accountId text,"
                + "masterMailAccount text,"
                + "avatarAddr text,"
                + "accountNumber text,"
                + "alipayAccount text,"
                + "DNDStart text,"
                + "DNDEnd text,"
                + "isDNDEnabled integer,"
                + "isOpenMobile integer"
                + ");";
        // Followed by the account_delete trigger, so the Mailbox, HostAuth and Policy tables it
        // names must exist before an Account row is deleted.
        db.execSQL(accountSchemaString);

        // Deleting an account deletes associated host auths, mailboxes and policy
        db.execSQL(accountDeleteTrigger);
    }

    /**
     * Dropping Account also drops its account_delete trigger, which is why createAccountTable can
     * create that trigger again without an "already exists" error. A failed drop, for example on a
     * new database, is ignored.
     */
    static void recreateAccountTable(SQLiteDatabase db, int oldVersion, int currentVersion) {
        try {
            db.execSQL("drop table Account");
        } catch (SQLException e) {
            // Tables might not exist if db is being created from scratch
        }
        createAccountTable(db);
    }

    /**
     * One row per account, referenced by Account.policyKey and removed along with its account by
     * account_delete. The table has no triggers of its own; onUpgrade drops and recreates it empty
     * in several steps.
     */
    static void createPolicyTable(SQLiteDatabase db) {
        String policySchemaString = "create table Policy" + " ("
                + "_id integer primary key autoincrement, "
                + "passwordMode integer, "
                + "passwordMinLength integer, "
                + "passwordExpirationDays integer, "
                + "passwordHistory integer, "
                + "passwordComplexChars integer, "
                + "passwordMaxFails integer, "
                + "maxScreenLockTime integer, "
                + "requireRemoteWipe integer, "
                + "requireEncryption integer, "
                + "requireEncryptionExternal integer, "
                + "requireManualSyncRoaming integer, "
                + "dontAllowCamera integer, "
                + "dontAllowAttachments integer, "
                + "dontAllowHtml integer, "
                + "maxAttachmentSize integer, "
                + "maxTextTruncationSize integer, "
                + "maxHTMLTruncationSize integer, "
                + "maxEmailLookback integer, "
                + "maxCalendarLookback integer, "
                + "passwordRecoveryEnabled integer, "
                + "protocolPoliciesEnforced text, "
                + "protocolPoliciesUnsupported text"
                + ");";
        db.execSQL(policySchemaString);
    }

    /**
     * Rows are referenced by Account.hostAuthKeyRecv and hostAuthKeySend. The migrations compare
     * the protocol column with "imap", "pop3" and "eas", and onOpen deletes rows whose protocol is
     * null.
     */
    static void createHostAuthTable(SQLiteDatabase db) {
        String hostAuthSchemaString = "create table HostAuth"
                + " (_id integer primary key autoincrement, "
                + "protocol text, "
                + "address text, "
                + "port integer, "
                + "flags integer, "
                + "login text, "
                + "password text, "
                + "domain text, "
                + "accountKey integer, "
                + "certAlias text, "
                + "accessToken text, "
                + "expiredTime text, "
                + "refreshToken text, "
                + "userId text, "
                + "deviceId text, "
                + "nickname text"
                + ");";
        db.execSQL(hostAuthSchemaString);
    }

    /**
     * Ignores a failed drop. createHostAuthTable then uses plain "create table", so it fails if
     * the drop failed while the table still exists.
     */
    static void recreateHostAuthTable(SQLiteDatabase db, int oldVersion, int currentVersion) {
        try {
            db.execSQL("drop table HostAuth");
        } catch (SQLException e) {
            // Tables might not exist if db is being created from scratch
        }
        createHostAuthTable(db);
    }

    /**
     * The counter columns declared "not null default 0" start at 0 instead of null. This matters
     * because the count triggers use messageCount+1 and favoriteCount+1, and in SQL null+1 stays
     * null.
     */
    static void createMailboxTable(SQLiteDatabase db) {
        String mailboxSchemaString = "create table Mailbox" + " ("
                + "_id integer primary key autoincrement, "
                + "displayName text, "
                + "serverId text, "
                + "parentServerId text, "
                + "parentKey integer, "
                + "accountKey integer, "
                + "type integer, "
                + "delimiter integer, "
                + "syncKey text, "
                + "syncLookback integer, "
                + "syncInterval integer, "
                + "syncTime integer, "
                + "unreadCount integer, "
                + "flagVisible integer, "
                + "flags integer, "
                + "visibleLimit integer, "
                + "syncStatus text, "
                + "messageCount integer not null default 0, "
                + "lastTouchedTime integer default 0, "
                + "uiSyncStatus integer default 0, "
                + "uiLastSyncResult integer default 0, "
                + "lastNotifiedMessageKey integer not null default 0, "
                + "lastNotifiedMessageCount integer not null default 0, "
                + "totalCount integer, "
                + "lastSeenMessageKey integer, "
                + "favoriteCount integer not null default 0, "
                + "hasNewMessage integer,"
                + "messageOldestServerId text"
                + ");";
        db.execSQL(mailboxSchemaString);
        // Plain "create index" works because Mailbox was just created, and dropping the table also
        // removes these indexes, so recreateMailboxTable can run this again.
        db.execSQL("create index mailbox_serverId"
                + " on Mailbox"
                + " (serverId)");
        db.execSQL("create index mailbox_accountKey"
                + " on Mailbox"
                + " (accountKey)");

        // When deleting a Mailbox, delete its messages, updates, drafts and deletes
        db.execSQL(mailboxDeleteTrigger);
    }

    /**
     * The drop also removes mailbox_delete and both Mailbox indexes, which createMailboxTable then
     * installs again. Existing mailbox rows are lost.
     */
    static void recreateMailboxTable(SQLiteDatabase db, int oldVersion, int currentVersion) {
        try {
            db.execSQL("drop table Mailbox");
        } catch (SQLException e) {
            // Tables might not exist if db is being created from scratch
        }
        createMailboxTable(db);
    }

    /**
     * Each row belongs to a message through messageKey. The message_delete trigger removes
     * attachments by that key, and the messageKey index serves that lookup.
     */
    static void createAttachmentTable(SQLiteDatabase db) {
        String attachmentSchemaString = "create table Attachment" + " ("
                + "_id integer primary key autoincrement, "
                + "fileName text, "
                + "mimeType text, "
                + "size integer, "
                + "contentId text, "
                + "contentUri text, "
                + "messageKey integer, "
                + "location text, "
                + "encoding text, "
                + "content text, "
                + "flags integer, "
                + "content_bytes blob, "
                + "accountKey integer, "
                + "uiState integer, "
                + "uiDestination integer, "
                + "uiDownloadedSize integer, "
                + "attachment_id text, "
                + "image_height integer,"
                + "image_width integer,"
                + "temp_loaction text,"
                + "duration integer,"
                + "volumes  text"
                + ");";
        db.execSQL(attachmentSchemaString);
        db.execSQL(createIndexSql("Attachment", "messageKey"));
    }

    /**
     * Same pattern as the other recreate helpers: a failed drop is ignored and the table is
     * created again empty.
     */
    static void recreateAttachmentTable(SQLiteDatabase db, int oldVersion, int currentVersion) {
        try {
            db.execSQL("drop table Attachment");
        } catch (SQLException e) {
            // Tables might not exist if db being created from scratch
        }
        createAttachmentTable(db);
    }

    /**
     * Holds one text per row, keyed to an account through accountKey. account_delete does not
     * touch this table.
     */
    static void createQuickResponseTable(SQLiteDatabase db) {
        String quickResponseSchemaString = "create table QuickResponse" + " ("
                + "_id integer primary key autoincrement, "
                + "quickResponse text, "
                + "accountKey integer"
                + ");";
        db.execSQL(quickResponseSchemaString);
    }


    /**
     * Used only by BodyDatabaseHelper. Both the table and its messageKey index use "if not
     * exists", so calling this on a database that already has them is a no-op. messageKey refers
     * to Message rows held in the other database file.
     */
    static void createBodyTable(SQLiteDatabase db) {
        String bodySchemaString = "create table if not exists Body" + " ("
                + "_id integer primary key autoincrement, "
                + "messageKey integer, "
                + "htmlContent text, "
                + "textContent text, "
                + "htmlReply text, "
                + "textReply text, "
                + "sourceMessageKey text, "
                + "introText text, "
                + "quotedTextStartPos integer"
                + ");";
        db.execSQL(bodySchemaString);
        db.execSQL(createIndexSql("Body", "messageKey"));
    }

    /**
     * Recomputes every mailbox's messageCount with a correlated subquery. A mailbox holding 3
     * messages gets 3, and one with none gets 0, since count(*) over no rows is 0.
     */
    @VisibleForTesting
    static void updateMailboxMessageCounts(SQLiteDatabase db) {
        db.execSQL("update Mailbox set messageCount"
                + "= (select count(*) from Message"
                + " where mailboxKey = Mailbox."
                + "_id)");
    }


    /**
     * Copies displayName into serverId for top-level mailboxes (parentKey null or 0) whose
     * account's receiving HostAuth protocol is "imap" or "pop3". An SQLException is logged and not
     * rethrown.
     */
    @VisibleForTesting
    static void fixMailboxServerIds(SQLiteDatabase db) {
        try {
            db.execSQL(
                    "UPDATE Mailbox SET serverId=displayName" +
                    " WHERE Mailbox._id IN ( SELECT Mailbox._id FROM Mailbox,Account,HostAuth" +
                    " WHERE (Mailbox.parentKey isnull OR Mailbox.parentKey=0 ) AND" +
                    " Mailbox.accountKey=Account._id AND" +
                    " Account.hostAuthKeyRecv=HostAuth._id" +
                    " AND ( HostAuth.protocol='imap'" +
                    " OR HostAuth.protocol='pop3' ) )");

        } catch (SQLException e) {
            Log.w(TAG, "Exception upgrading EmailProvider.db from 17 to 18 " + e);
        }
    }


    // Adds an account to the Android AccountManager and enables its sync
    private static void addAccountManagerAccount(Context context, String email, String hostAuth) {
        // Uses the email address as the Android account name under the app's own account type, and
        // stores the HostAuth password as the AccountManager password with no user data.
        AccountManager mgr = AccountManager.get(context);
        android.accounts.Account amAccount = new android.accounts.Account(email, "com.alibaba.aliedu");
        // addAccountExplicitly returns false and adds nothing if the account already exists; the
        // result is not checked, so the sync settings below are applied in either case.
        mgr.addAccountExplicitly(amAccount, hostAuth, null);
        // Marks the account syncable with automatic sync for the email provider authority, and not
        // syncable (0) for the contacts authority.
        ContentResolver.setIsSyncable(amAccount, "com.alibaba.aliedu.provider", 1);
        ContentResolver.setSyncAutomatically(amAccount, "com.alibaba.aliedu.provider", true);
        ContentResolver.setIsSyncable(amAccount, "com.android.contacts", 0);
    }

    //create account in the Account Manager if this is an upgrade from a previous version
    @VisibleForTesting
    static void migrateAccountsToAccountManager(SQLiteDatabase db, Context context) {
        // For each account, looks up its receiving HostAuth by id and branches on the protocol.
        // For "imap" or "pop3" it registers the account with AccountManager; for "eas" it only
        // turns on sync for the push account type without adding an account. Accounts with another
        // protocol or no HostAuth row are skipped. An SQLException ends the whole pass and is
        // logged.
        try {
            Cursor c = db.query("Account", accountHostAuthColumns, null, null, null, null, null);
            try {
                // One argument array is reused for every account; its single slot is overwritten
                // before each lookup.
                String[] selArgs = new String[1];
                while (c.moveToNext()) {
                    // The HostAuth key is read as a string because it is bound into the "_id=?"
                    // selection.
                    selArgs[0] = c.getString(0);
                    Cursor hac = db.query("HostAuth", hostAuthProtocolPasswordColumns,
                            idWhereClause, selArgs, null, null, null);
                    try {
                        if (hac.moveToFirst()){

                            String hostAuth = hac.getString(0);
                            if ("imap".equals(hostAuth) || "pop3".equals(hostAuth)){
                                if (Email.debugMode) {
                                    Log.d(TAG, "Create AccountManager account for " + hostAuth + "account: "+ c.getString(1) );
                                }
                                // Passes the account's email (Account cursor index 1) and the
                                // HostAuth password (HostAuth cursor index 1).
                                addAccountManagerAccount(context, c.getString(1), hac.getString(1));
                            } else if ("eas".equals(hostAuth)) {
                                // The push-type account is only referenced here, not added to
                                // AccountManager; setIsSyncable and setSyncAutomatically act on it
                                // by name and type.
                                android.accounts.Account amAccount =
                                        new android.accounts.Account(c.getString(1),
                                                "com.alibaba.aliedu.push");
                                ContentResolver.setIsSyncable(amAccount, "com.alibaba.aliedu.provider", 1);
                                ContentResolver.setSyncAutomatically(amAccount, "com.alibaba.aliedu.provider",
                                        true);
                            }
                        }
                    } finally {
                        // The inner cursor is closed in finally for each account, so an exception
                        // inside the loop does not leave it open.
                        hac.close();
                    }
                }
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            Log.w(TAG, "Exception upgrading EmailProvider.db from 20 to 21 " + e);
        }
    }

    /**
     * Adds Mailbox.lastTouchedTime. If the column already exists, as in tables built by
     * createMailboxTable, the ALTER throws and is only logged, so running this twice is harmless.
     */
    private static void upgradeToVersion25(SQLiteDatabase db) {
        try {
            db.execSQL("alter table Mailbox add column "
                    + "lastTouchedTime integer default 0;");
        } catch (SQLException e) {
            Log.w(TAG, "Exception upgrading EmailProvider.db from 22 to 23 " + e);
        }
    }

    /**
     * Adds HostAuth.certAlias. A duplicate-column failure is logged and ignored, as in the other
     * single-ALTER helpers.
     */
    private static void addHostAuthCertAlias(SQLiteDatabase db){
        try {
            db.execSQL("alter table HostAuth add column "
                    + "certAlias text;");
        } catch (SQLException e) {
            Log.w(TAG, "Exception upgrading EmailProvider.db from 23 to 24 " + e);
        }
    }

    /**
     * Creates the QuickResponse table. Because the create is plain, an existing table makes it
     * throw, and that SQLException is logged and swallowed.
     */
    private static void addMailboxLastTouchedTime (SQLiteDatabase db){
        try {
            createQuickResponseTable(db);
        } catch (SQLException e) {
            Log.w(TAG, "Exception upgrading EmailProvider.db from 24 to 25 " + e);
        }
    }

    /**
     * Sets bit 0x800 in the flags of every account whose receiving HostAuth protocol is "imap".
     * Accounts with other protocols or no HostAuth row are left alone.
     */
    private static void setImapAccountFlags(SQLiteDatabase db) {
        try {
            Cursor c = db.query("Account", accountFlagsColumns, null, null, null, null, null);
            // A single ContentValues is reused; it only ever holds "flags", which is overwritten
            // before each update.
            ContentValues cv = new ContentValues();
            try {
                String[] selArgs = new String[1];
                while (c.moveToNext()) {
                    selArgs[0] = c.getString(2);
                    Cursor hac = db.query("HostAuth", hostAuthProtocolOnlyColumns,
                            idWhereClause, selArgs, null, null, null);
                    try {
                        if (hac.moveToFirst()){
                            if ("imap".equals(hac.getString(0))){
                                String id = c.getString(0);
                                // The OR only adds the bit: flags 0x3 become 0x803, and flags that
                                // already contain 0x800 are written back unchanged.
                                int newFlags = c.getInt(1) | 0x800;
                                cv.put("flags", newFlags);
                                db.update("Account", cv, idWhereClause,
                                        new String[]{id});
                            }
                        }
                    } finally {
                        hac.close();
                    }
                }
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            Log.w(TAG, "Exception upgrading EmailProvider.db from 25 to 26 " + e);
        }
    }

    /**
     * Adds Message.threadTopic, then rewrites the five address columns of every message by
     * unpacking and re-packing them with Address. The ALTER and the rewrite share one try, so if
     * the column already exists the rewrite is skipped as well.
     */
    private static void addThreadTopicAndNormalizeAddresses(SQLiteDatabase db) {
        try {
            db.execSQL("alter table Message add column "
                    + "threadTopic text;");


            Cursor c = db.query("Message", EmailContent.EmailMessage.CONTENT_PROJECTION,
                    null, null, null, null, null);
            ContentValues cv = new ContentValues();
            String[] selArgs = new String[1];
            try {
                while (c.moveToNext()) {
                    // Walks the index and name arrays in parallel, so both must have the same
                    // length and order.
                    for(int i = 0; i< addressColumnIndexes.length; i++) {
                        String addresses = c.getString(addressColumnIndexes[i]);
                        Address[] emailAddresses = Address.unpack(addresses);
                        cv.put(addressColumnNames[i], Address.pack(emailAddresses));
                    }
                    selArgs[0] = c.getString(0);
                    // Each message is updated by its own _id. The reused ContentValues has all
                    // five keys replaced for every row, so no value carries over from the previous
                    // message.
                    db.update("Message", cv, idWhereClause, selArgs);
                }
            }
            finally {
                c.close();
            }

        } catch (SQLException e) {
            Log.w(TAG, "Exception upgrading EmailProvider.db from 29 to 30 " + e);
        }
    }

    /**
     * Keeps Mailbox.favoriteCount in step with messages whose flagFavorite is 1. These are
     * "before" triggers, unlike the "after" triggers in createMessageTriggers. Dropping Message
     * removes them, and createMessageTables does not recreate them.
     */
    private static void createFavoriteCountTriggers(SQLiteDatabase db) {
        db.execSQL("create trigger favorite_message_insert before insert on Message when NEW.flagFavorite=1"
                + " begin"
                + " update Mailbox" +
                " set favoriteCount=favoriteCount+1" +
                "  where _id=NEW.mailboxKey;" +
                " end");

        // Only favorite rows decrement on delete; deleting a message with flagFavorite 0 leaves
        // the count unchanged.
        db.execSQL("create trigger favorite_message_delete before delete on Message when OLD.flagFavorite=1"
                + " begin"
                + " update Mailbox"
                + " set favoriteCount=favoriteCount-1"
                + "  where _id=OLD.mailboxKey;"
                + " end");

        // A favorite message moving from mailbox 3 to mailbox 7 takes one from 3's favoriteCount
        // and adds one to 7's.
        db.execSQL("create trigger favorite_message_move before update of mailboxKey on Message when OLD.flagFavorite=1"
                + " begin"
                + " update Mailbox"
                + " set favoriteCount=favoriteCount-1"
                + "  where _id=OLD.mailboxKey;"
                + " update Mailbox"
                + " set favoriteCount=favoriteCount+1"
                + " where _id=NEW.mailboxKey;"
                + " end");

        // Fires only when the flag actually changes. When NEW.flagFavorite is 1 the count rises by
        // one, otherwise it falls by one: 0→1 gives +1, 1→0 gives -1. The count is adjusted on
        // OLD.mailboxKey.
        db.execSQL("create trigger favorite_message_favorite before update of flagFavorite on Message" +
                " when OLD.flagFavorite!=NEW.flagFavorite"
                + " begin"
                + " update Mailbox"
                + " set favoriteCount=favoriteCount+ case NEW.flagFavorite when 1 then 1 else -1 end"
                + "  where _id=OLD.mailboxKey;"
                + " end");
    }

    // Carries the general notification setting and sync interval over into each account
    private static void updateAccountSettingsForUpgrade(SQLiteDatabase db, Context context) {
        // Reads the "general_settings" preferences and rewrites each account's flags and
        // syncInterval from them. If notify_in_bar is false, bit 1 is cleared (the default true
        // leaves it alone). Bit 0x80 then moves to 0x100, or 0x100 is cleared when 0x80 is absent.
        // A syncInterval of 1 becomes 5.
        SharedPreferences prefs = context.getSharedPreferences("general_settings", 0);
        if (prefs != null) {
            Cursor c = db.query("Account", com.android.emailcommon.provider.Account.CONTENT_PROJECTION,
                    null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    // Positions 8, 0 and 5 must match the order of Account.CONTENT_PROJECTION,
                    // which is the projection this cursor was opened with.
                    int flags = c.getInt(8);
                    long id = c.getLong(0);
                    int syncInterval = c.getInt(5);
                    Log.e("Email Upgrade", "updateAccountsetting4upgrade flags=" + flags
                            + ",  syncInterval=" + syncInterval + ",  accountId=" + id);
                    if (!prefs.getBoolean("notify_in_bar", true)) {
                        flags &= ~1;
                    }
                    int newFlags;
                    // Since & binds tighter than |, this is (flags & ~0x80) | 0x100. Worked
                    // example: flags 0x81 with notify_in_bar false become 0x80, then 0x100. Flags
                    // 0x101 with notify_in_bar true become 0x1.
                    if ((flags & 0x80) != 0) {
                        newFlags = flags & ~0x80 | 0x100;
                    } else {
                        newFlags = flags & ~0x100;
                    }
                    if (syncInterval == 1) {
                        syncInterval = 5;
                    }
                    Log.e("Email Upgrade", "updateAccountsetting4upgrade flags=" + newFlags
                            + ",  syncInterval=" + syncInterval + ",  accountId=" + id);
                    ContentValues cv = new ContentValues();
                    cv.put("flags", newFlags);
                    cv.put("syncInterval", syncInterval);
                    db.update("Account", cv, idWhereClause, new String[]{Long.toString(id)});
                }
            } catch (SQLException e) {
                Log.w(TAG, "Exception upgrading EmailProvider.db" + e);
            } finally {
                c.close();
            }
        }
    }


/**
 * Opens either the main file or the backup file with the same version, schema and upgrade path.
 * The two static instances are always assigned together in both factory methods, so one is null
 * only when both are.
 */
protected static class EmailDatabaseHelper extends SQLiteOpenHelper {
    private static EmailDatabaseHelper upgradeInstance = null;
    private static EmailDatabaseHelper backupInstance = null;
    Context context;

    /**
     * Creates the main and backup helpers if needed and returns the main one.
     * @param db if not null, its file is attached to the main database as "BodyDatabase"
     * @return the helper for the main database
     */
    static synchronized EmailDatabaseHelper getInstance(Context context, SQLiteDatabase db) {
        // Only the first call builds the helpers; on later calls the db argument is ignored. Call
        // order matters too: if getBackupInstance runs first, the main helper already exists, so
        // getInstance never attaches the body file.
        if (null == upgradeInstance) {
            backupInstance = new EmailDatabaseHelper(context, "EmailProviderBackup.db");
            upgradeInstance = new EmailDatabaseHelper(context, "EmailProvider.db");
            if (null != db) {
                String databaseFile = db.getPath();
                // getWritableDatabase opens the main file immediately, running onCreate or
                // onUpgrade and then onOpen, and the body file is attached to that connection
                // under the schema name BodyDatabase. The path is wrapped in double quotes inside
                // the SQL.
                upgradeInstance.getWritableDatabase().execSQL("attach \"" + databaseFile + "\" as BodyDatabase");
            }
        }
        return upgradeInstance;
    }

    /**
     * Builds both helpers on first use without attaching anything, then returns the backup one.
     */
    static synchronized EmailDatabaseHelper getBackupInstance(Context context) {
        if (null == backupInstance) {
            backupInstance = new EmailDatabaseHelper(context, "EmailProviderBackup.db");
            upgradeInstance = new EmailDatabaseHelper(context, "EmailProvider.db");
        }
        return backupInstance;
    }

    private EmailDatabaseHelper(Context context, String name) {
        // Uses the default cursor factory (null) and dbVersion, so both the main and backup files
        // upgrade through the same onUpgrade.
        super(context, name, null, dbVersion);
        this.context = context;
    }

        /**
         * Builds every main table in one pass; Body is not included because it lives in
         * BodyDatabaseHelper's file. The triggers created here name other tables (Account's names
         * Mailbox, HostAuth and Policy), and those are all created by the end of this method.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Creating EmailProvider database");
            createMessageTables(db);
            createAttachmentTable(db);
            createMailboxTable(db);
            createHostAuthTable(db);
            createAccountTable(db);
            createPolicyTable(db);
            createQuickResponseTable(db);
        }

        /**
         * Adds three sync columns to Account without a try, so a column that already exists makes
         * this throw. It then fills each account's sync state from ContentResolver.
         * isSyncCalendarOn is left null for every account.
         */
        private void upgradeFromVersion41ToVersion42(SQLiteDatabase db) {
            Log.d("Test","upgradeFromVersion41ToVersion42");
            db.execSQL("alter table Account add column "
                    + "isSyncEmailOn integer;");
            db.execSQL("alter table Account add column "
                    + "isSyncCalendarOn integer;");
            db.execSQL("alter table Account add column "
                    + "isSyncContactOn integer;");

            // Record each account's current sync settings from the AccountManager
            try {
                Cursor c = db.query("Account", accountIdHostAuthColumns, null, null, null, null, null);
                try {
                    String[] selArgs = new String[1];
                    while (c.moveToNext()) {
                        selArgs[0] = c.getString(1);
                        Cursor hac = db.query("HostAuth", hostAuthProtocolColumns,
                                idWhereClause, selArgs, null, null, null);
                        // The account id is read before the HostAuth lookup; it is the key for the
                        // updates below.
                        long id = c.getLong(0);

                        try {
                            if (hac.moveToFirst()) {

                                String hostAuth = hac.getString(0);
                                Log.d("Test","upgradeFromVersion41ToVersion42: protocol = "+hostAuth);
                                if ("imap".equals(hostAuth) || "pop3".equals(hostAuth)) {
                                    if (Email.debugMode) {
                                        Log.d(TAG, "Create AccountManager account for " + hostAuth + "account: " + c.getString(2));
                                    }

                                    // For "imap" or "pop3", only isSyncEmailOn is written, taken
                                    // from the auto-sync setting of the app's own account type for
                                    // the email provider authority.
                                    boolean isAutoSync = ContentResolver.getSyncAutomatically(new android.accounts.Account(c.getString(2),
                                                    "com.alibaba.aliedu"),
                                            "com.alibaba.aliedu.provider");

                                    ContentValues cv = new ContentValues();
                                    cv.put("isSyncEmailOn", isAutoSync ? 1 : 0);
                                    db.update("Account", cv, idWhereClause,
                                            new String[]{Long.toString(id)});
                                } else if ("eas".equals(hostAuth)) {
                                    // For "eas", reads the push account type's auto-sync settings
                                    // for the email provider and contacts authorities, and stores
                                    // them as 1 or 0.
                                    android.accounts.Account amAccount =
                                            new android.accounts.Account(c.getString(2),
                                                    "com.alibaba.aliedu.push");
                                    boolean isEmailAutoSync = ContentResolver.getSyncAutomatically(amAccount,
                                            "com.alibaba.aliedu.provider");
                                    boolean isContactAutoSync = ContentResolver.getSyncAutomatically(
                                            amAccount, "com.android.contacts");
                                    ContentValues cv = new ContentValues();
                                    cv.put("isSyncEmailOn", isEmailAutoSync ? 1 : 0);
                                    cv.put("isSyncContactOn", isContactAutoSync ? 1 : 0);
                                    db.update("Account", cv, idWhereClause,
                                            new String[]{Long.toString(id)});
                                }
                            }
                        }
                        finally {
                            hac.close();
                        }
                    }
                }
                finally{
                    c.close();
                }
            } catch (SQLException e) {
                Log.w(TAG, "Exception upgrading EmailProvider.db from 20 to 21 " + e);
            }
        }

        /***
         * Upgrade provider from version 44 to version 45
         */
        private void upgradeFromVersion44ToVersion45(SQLiteDatabase db){
            // Adds autoViewPicType with default 0, so existing rows read 0. There is no try here,
            // so a duplicate column throws to the caller.
            Log.d("Test","upgradeFromVersion44ToVersion45");
            db.execSQL("alter table Account add column "
                    + "autoViewPicType integer default 0;");
        }

        /**
         * Runs sequential steps. Each step matches one version and sets oldVersion to the next, so
         * the following step runs too: a database stored at 7 runs steps 7, 8 and 9 in one call.
         * newVersion is not read, and the last step leaves oldVersion at 9.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Step 1→2: adds volumes and duration to Attachment, and contentType to Message and
            // its three window tables.
            if( oldVersion == 1){
                db.execSQL("alter table Attachment add column "
                        + "volumes text;");
                db.execSQL("alter table Attachment add column "
                        +  "duration integer;");
                db.execSQL("alter table Message add column "
                        + "contentType integer;");
                db.execSQL("alter table Message_AddDrafts add column "
                        + "contentType integer;");
                db.execSQL("alter table Message_Updates add column "
                        + "contentType integer;");
                db.execSQL("alter table Message_Deletes add column "
                        + "contentType integer;");
                oldVersion = 2;
            }
            // Step 2→3: adds referItemId to the four message tables and messageOldestServerId to
            // Mailbox.
            if( oldVersion == 2){
                db.execSQL("alter table Message add column "
                        + "referItemId text;");
                db.execSQL("alter table Message_AddDrafts add column "
                        + "referItemId text;");
                db.execSQL("alter table Message_Updates add column "
                        + "referItemId text;");
                db.execSQL("alter table Message_Deletes add column "
                        + "referItemId text;");
                db.execSQL("alter table Mailbox add column " +
                        "messageOldestServerId text;");
                oldVersion = 3;
            }

            // Step 3→4: sets every account's syncKey to '0', then drops and recreates the message,
            // attachment, policy and quick-response tables empty. The drops are plain, so a
            // missing table throws and aborts the upgrade. Recreating Message also restores
            // message_delete and its indexes.
            if(oldVersion == 3){
                db.execSQL("update Account set syncKey='0'");
                db.execSQL("drop table Message");
                db.execSQL("drop table Message_AddDrafts");
                db.execSQL("drop table Message_Updates");
                db.execSQL("drop table Message_Deletes");
                db.execSQL("drop table Attachment");
                db.execSQL("drop table Policy");
                db.execSQL("drop table QuickResponse");
                createMessageTables(db);
                createAttachmentTable(db);
                createPolicyTable(db);
                createQuickResponseTable(db);
                oldVersion = 4;
            }
            // Step 4→5 repeats the same reset and rebuild as step 3→4.
            if (oldVersion == 4) {
                db.execSQL("update Account set syncKey='0'");
                db.execSQL("drop table Message");
                db.execSQL("drop table Message_AddDrafts");
                db.execSQL("drop table Message_Updates");
                db.execSQL("drop table Message_Deletes");
                db.execSQL("drop table Attachment");
                db.execSQL("drop table Policy");
                db.execSQL("drop table QuickResponse");
                createMessageTables(db);
                createAttachmentTable(db);
                createPolicyTable(db);
                createQuickResponseTable(db);
                oldVersion = 5;
            }
            // Step 5→6: each ALTER has its own try, so a bodyJson column that already exists in
            // one table does not stop the others from being altered. Any Exception is caught and
            // logged, not just SQLException.
            if (oldVersion == 5) {
                try {
                    db.execSQL("alter table Message add column "
                            + "bodyJson text;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.log("DBHelper", "DBHelper message column bodyJson already exist");
                }
                try {
                    db.execSQL("alter table Message_Updates add column "
                            + "bodyJson text;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.log("DBHelper", "DBHelper message_updates column bodyJson already exist");
                }
                try {
                    db.execSQL("alter table Message_Deletes add column "
                            + "bodyJson text;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.log("DBHelper", "DBHelper message_deletetable column bodyJson already exist");
                }
                try {
                    db.execSQL("alter table Message_AddDrafts add column "
                            + "bodyJson text;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.log("DBHelper", "DBHelper message_adddrafts column bodyJson already exist");
                }
                oldVersion = 6;
            }
            // Step 6→7: first deletes every mailbox whose type is not 68, which fires
            // mailbox_delete for each one. It then drops and rebuilds the message, attachment,
            // policy and quick-response tables empty. Account, HostAuth and the remaining Mailbox
            // rows are kept.
            if (oldVersion == 6) {
                //delete old mailbox data
                db.execSQL("delete from Mailbox where "
                        + "type!=68");

                db.execSQL("drop table Message");
                db.execSQL("drop table Message_AddDrafts");
                db.execSQL("drop table Message_Updates");
                db.execSQL("drop table Message_Deletes");
                db.execSQL("drop table Attachment");
                db.execSQL("drop table Policy");
                db.execSQL("drop table QuickResponse");

                createMessageTables(db);
                createAttachmentTable(db);
                createPolicyTable(db);
                createQuickResponseTable(db);
                oldVersion = 7;

            }
            // Step 7→8 repeats the mailbox pruning and table rebuild of step 6→7.
            if (oldVersion == 7) {
                //delete old mailbox data
                db.execSQL("delete from Mailbox where "
                        + "type!=68");

                db.execSQL("drop table Message");
                db.execSQL("drop table Message_AddDrafts");
                db.execSQL("drop table Message_Updates");
                db.execSQL("drop table Message_Deletes");
                db.execSQL("drop table Attachment");
                db.execSQL("drop table Policy");
                db.execSQL("drop table QuickResponse");

                createMessageTables(db);
                createAttachmentTable(db);
                createPolicyTable(db);
                createQuickResponseTable(db);
                oldVersion = 8;
            }
            // Step 8→9, again the same pruning and rebuild.
            if (oldVersion == 8) {
                //delete old mailbox data
                db.execSQL("delete from Mailbox where "
                        + "type!=68");

                db.execSQL("drop table Message");
                db.execSQL("drop table Message_AddDrafts");
                db.execSQL("drop table Message_Updates");
                db.execSQL("drop table Message_Deletes");
                db.execSQL("drop table Attachment");
                db.execSQL("drop table Policy");
                db.execSQL("drop table QuickResponse");

                createMessageTables(db);
                createAttachmentTable(db);
                createPolicyTable(db);
                createQuickResponseTable(db);
                oldVersion = 9;
            }
            // Step 9→10, the last one; it does not advance oldVersion because no later step reads
            // it.
            if (oldVersion == 9) {
                //delete old mailbox data
                db.execSQL("delete from Mailbox where "
                        + "type!=68");

                db.execSQL("drop table Message");
                db.execSQL("drop table Message_AddDrafts");
                db.execSQL("drop table Message_Updates");
                db.execSQL("drop table Message_Deletes");
                db.execSQL("drop table Attachment");
                db.execSQL("drop table Policy");
                db.execSQL("drop table QuickResponse");

                createMessageTables(db);
                createAttachmentTable(db);
                createPolicyTable(db);
                createQuickResponseTable(db);
            }
        }

        /**
         * SQLiteOpenHelper calls this on every open, after any create or upgrade. Deleting an
         * Account row fires account_delete, which also removes its mailboxes, host auths and
         * policy. Both deletes share one try, so a failure in the first skips the second.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            try {
                // Delete accounts without a display name and host auths without a protocol
                db.execSQL("delete from Account WHERE displayName"
                        + " ISNULL;");
                db.execSQL(
                        "delete from HostAuth WHERE protocol"
                                + " ISNULL;");
            } catch (SQLException e) {
                Log.w(TAG, "Exception cleaning EmailProvider.db" + e);
            }
        }
    }

    /**
     * Owns the Body table in its own file. Only the first dbName passed to getInstance is used;
     * later calls return that same helper whatever name they pass.
     */
    protected static class BodyDatabaseHelper extends SQLiteOpenHelper {
        static BodyDatabaseHelper instance = null;

        static synchronized BodyDatabaseHelper getInstance(Context context, String dbName) {
            if (null == instance) {
                instance = new BodyDatabaseHelper(context, dbName);
            }
            return instance;
        }

        private BodyDatabaseHelper(Context context, String dbName) {
            // Uses the default cursor factory and bodyDbVersion as the schema version.
            super(context, dbName, null, bodyDbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Creating EmailProviderBody database");
            // createBodyTable tolerates an existing table, so running it here cannot fail on a
            // leftover Body table.
            createBodyTable(db);
        }

        /**
         * Each step drops Body and creates it again, so any upgrade empties it. A database at
         * version 1 runs all three steps, rebuilding the table three times. The drops are plain,
         * so a missing Body table throws.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if( 1 == oldVersion ){
                db.execSQL("drop table Body");
                createBodyTable(db);
                oldVersion = 2;
            }
            if( 2 == oldVersion ){
                db.execSQL("drop table Body");
                createBodyTable(db);
                oldVersion = 3;
            }
            if( 3 == oldVersion ){
                db.execSQL("drop table Body");
                createBodyTable(db);
            }
        }

        /**
         * No cleanup is done on open, unlike EmailDatabaseHelper, which prunes incomplete rows
         * each time.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {}
    }

}
