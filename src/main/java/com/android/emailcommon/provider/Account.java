/*
 * Maps one Account table row to public fields and back, and saves the account together with its
 * HostAuth and Policy rows. restore() reads a cursor by column position in CONTENT_PROJECTION
 * order, while toContentValues() writes by column name, so those two methods and the projection
 * must change together. The lookup helpers (by id, default, current) all end in
 * restoreAccountWithId. The receive and send HostAuths are loaded lazily and cached in fields that
 * save() and the parcel form both use. A parcelled Account is rebuilt by feeding its ContentValues
 * through a one-row MatrixCursor into restore().
 */
package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * The signed-in account, one row of the Account table. Its two HostAuth rows (receive and send)
 * and its Policy row are saved together with it. Beside the mail settings it keeps the user's
 * profile as the server gives it at login (mobile, ids, avatar, do-not-disturb times).
 */
public final class Account extends EmailContent implements Parcelable {
    /**
     * Used as the base URI in the constructor and restore(), and by every query and insert in this
     * class.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");

    /**
     * Column order of the Account table; EmailDatabaseSchema reads positions 5
     * (syncInterval), 6 (hostAuthKeyRecv) and 8 (flags).
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "displayName", "emailAddress", "syncKey", "syncLookback",
        "syncInterval", "hostAuthKeyRecv", "hostAuthKeySend", "flags", "isDefault",
        "compatibilityUuid", "senderName", "ringtoneUri", "protocolVersion", "newMessageCount",
        "securityFlags", "securitySyncKey", "signature", "policyKey", "notifiedMessageId",
        "notifiedMessageCount", "contentSize", "contentSizeChanged", "isOwnServer", "isSyncEmailOn",
        "isSyncCalendarOn", "isSyncContactOn", "autoViewPicType", "mobile", "accountId",
        "masterMailAccount", "avatarAddr", "accountNumber", "alipayAccount", "DNDStart",
        "DNDEnd", "isDNDEnabled", "isOpenMobile"
    };

    public String mDisplayName;
    public String mEmailAddress;
    public String mSyncKey;
    public int mSyncLookback;
    /**
     * -1 after construction until a stored value or a setter replaces it; the same holds for
     * mSyncLookback.
     */
    public int mSyncInterval;
    /**
     * 0 means the account points at no HostAuth row yet; getOrCreateHostAuthRecv then makes a new
     * HostAuth instead of loading one.
     */
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    /**
     * Bits 2-3 hold the delete policy (see getDeletePolicy); the other bits are kept as they are
     * by setDeletePolicy.
     */
    public int mFlags;
    public boolean mIsDefault;
    public String mSenderName;
    public String mRingtoneUri;
    public String mProtocolVersion;
    public int mNewMessageCount;
    public String mSecuritySyncKey;
    public String mSignature;
    /**
     * Filled by save() from the new Policy row's id when the Policy is inserted in the same batch.
     */
    public long mPolicyKey;
    public int mContentSize;
    public int mContentSizeChanged;
    /**
     * Stored in the isSyncEmailOn column; mSyncCalendar and mSyncContacts map to isSyncCalendarOn
     * and isSyncContactOn the same way.
     */
    public int mSyncEmail;
    public int mSyncCalendar;
    public int mSyncContacts;
    public int mAutoViewPicType;

    // The user's profile: mobile, accountId, masterMailAccount, avatarAddr, account number
    // (the phone number signed in with), alipayAccount, do-not-disturb start and end,
    // do-not-disturb on, mobile shown to others.
    public String mMobile;
    public String mAccountId;
    public String mMasterMailAccount;
    public String mAvatarAddr;
    public String mAccountNumber;
    public String mAlipayAccount;
    public String mDndStart;
    public String mDndEnd;
    /**
     * Written as a Boolean and read back as true only when the column holds 1.
     */
    public boolean mIsDndEnabled;
    public boolean mIsOpenMobile;

    // Not stored: the HostAuth and Policy rows in memory, and the setup step reached
    public HostAuth mHostAuthRecv;
    public HostAuth mHostAuthSend;
    public Policy mPolicy;
    /**
     * Neither toContentValues() nor the parcel form carries this field, so it is lost on save,
     * reload or parcelling.
     */
    public int mSetupState;

    public Account() {
        super(CONTENT_URI);
        mSyncInterval = -1;
        mSyncLookback = -1;
        mFlags = 0;
        // Every new Account starts with the system default notification sound until a stored value
        // overwrites it.
        mRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    }

    public static Account restoreAccountWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, new Account(), CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    /**
     * getAccountById, restoreAccount and loadById are the same lookup as restoreAccountWithId
     * under other names.
     */
    public static Account getAccountById(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    public static Account restoreAccount(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    public static Account loadById(Context context, long id) {
        return restoreAccountWithId(context, id);
    }

    /**
     * The id of the default account: the one marked isDefault, else the first one, else -1.
     */
    public static long getDefaultAccountId(Context context) {
        // No sort order is given, so if several rows are marked isDefault=1, the first row the
        // provider returns wins.
        Cursor c = context.getContentResolver().query(CONTENT_URI, ID_PROJECTION, "isDefault=1",
                null, null);
        try {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Fallback when no row is marked default: ordering by _id makes the account with the
        // lowest id the default.
        c = context.getContentResolver().query(CONTENT_URI, ID_PROJECTION, null, null, "_id");
        try {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached when both queries return no row or a null cursor; getDefaultAccount passes this
        // -1 on to restoreAccountWithId as it is.
        return -1;
    }

    public static Account getDefaultAccount(Context context) {
        return restoreAccountWithId(context, getDefaultAccountId(context));
    }

    /**
     * Same account as getDefaultAccount; this code has no separate notion of a current account.
     */
    public static Account getCurrentAccount(Context context) {
        return getDefaultAccount(context);
    }

    /**
     * The access token of the default account (its receive HostAuth), which the sync API takes
     * as its token argument; null without an account.
     */
    public static String getAccessToken(Context context) {
        Account account = getDefaultAccount(context);
        if (account == null) {
            return null;
        }
        // This call never returns null and caches the HostAuth on the account; without a stored
        // receive HostAuth, the token comes from a freshly made one.
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        return hostAuth.mAccessToken;
    }

    @Override
    public void restore(Cursor c) {
        // Set here so that an object filled from a cursor or a parcel updates the Account table on
        // a later save.
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mDisplayName = c.getString(1);
        mEmailAddress = c.getString(2);
        mSyncKey = c.getString(3);
        mSyncLookback = c.getInt(4);
        mSyncInterval = c.getInt(5);
        mHostAuthKeyRecv = c.getLong(6);
        mHostAuthKeySend = c.getLong(7);
        mFlags = c.getInt(8);
        // Any value other than 1, including 0 and null read as 0, means not default.
        mIsDefault = c.getInt(9) == 1;
        // Positions 10, 15, 19, 20 and 23 are skipped, and toContentValues() doesn't write those
        // columns either, so an update through this object leaves them as the provider holds them.
        mSenderName = c.getString(11);
        mRingtoneUri = c.getString(12);
        mProtocolVersion = c.getString(13);
        mNewMessageCount = c.getInt(14);
        mSecuritySyncKey = c.getString(16);
        mSignature = c.getString(17);
        mPolicyKey = c.getLong(18);
        mContentSize = c.getInt(21);
        mContentSizeChanged = c.getInt(22);
        mSyncEmail = c.getInt(24);
        mSyncCalendar = c.getInt(25);
        mSyncContacts = c.getInt(26);
        mAutoViewPicType = c.getInt(27);
        mMobile = c.getString(28);
        mAccountId = c.getString(29);
        mMasterMailAccount = c.getString(30);
        mAvatarAddr = c.getString(31);
        mAccountNumber = c.getString(32);
        mAlipayAccount = c.getString(33);
        mDndStart = c.getString(34);
        mDndEnd = c.getString(35);
        mIsDndEnabled = c.getInt(36) == 1;
        mIsOpenMobile = c.getInt(37) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        // _id is left out, so the row id comes from the URI on update or from the provider on
        // insert.
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("emailAddress", mEmailAddress);
        values.put("syncKey", mSyncKey);
        values.put("syncLookback", mSyncLookback);
        values.put("syncInterval", mSyncInterval);
        values.put("hostAuthKeyRecv", mHostAuthKeyRecv);
        values.put("hostAuthKeySend", mHostAuthKeySend);
        values.put("flags", mFlags);
        // Booleans go in as Boolean objects; the parcel CREATOR turns them back into 1/0 before
        // restore() reads them as ints.
        values.put("isDefault", mIsDefault);
        values.put("senderName", mSenderName);
        values.put("ringtoneUri", mRingtoneUri);
        values.put("protocolVersion", mProtocolVersion);
        values.put("newMessageCount", mNewMessageCount);
        values.put("securitySyncKey", mSecuritySyncKey);
        values.put("signature", mSignature);
        values.put("policyKey", mPolicyKey);
        values.put("contentSize", mContentSize);
        values.put("contentSizeChanged", mContentSizeChanged);
        values.put("isSyncEmailOn", mSyncEmail);
        values.put("isSyncCalendarOn", mSyncCalendar);
        values.put("isSyncContactOn", mSyncContacts);
        values.put("autoViewPicType", mAutoViewPicType);
        values.put("mobile", mMobile);
        values.put("accountId", mAccountId);
        values.put("masterMailAccount", mMasterMailAccount);
        values.put("avatarAddr", mAvatarAddr);
        values.put("accountNumber", mAccountNumber);
        values.put("alipayAccount", mAlipayAccount);
        values.put("DNDStart", mDndStart);
        values.put("DNDEnd", mDndEnd);
        values.put("isDNDEnabled", mIsDndEnabled);
        values.put("isOpenMobile", mIsOpenMobile);
        return values;
    }

    /**
     * The receive HostAuth, loaded from its row the first time, or a new one when the account
     * has none yet.
     */
    public HostAuth getOrCreateHostAuthRecv(Context context) {
        if (mHostAuthRecv == null) {
            // If the stored row is gone, the restore yields null and the check below still gives a
            // new, unsaved HostAuth; either way the result is cached and later calls don't reload
            // it.
            if (mHostAuthKeyRecv != 0) {
                mHostAuthRecv = HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv);
            }
            if (mHostAuthRecv == null) {
                mHostAuthRecv = new HostAuth();
            }
        }
        return mHostAuthRecv;
    }

    public HostAuth getOrCreateHostAuthSend(Context context) {
        if (mHostAuthSend == null) {
            if (mHostAuthKeySend != 0) {
                mHostAuthSend = HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend);
            }
            if (mHostAuthSend == null) {
                mHostAuthSend = new HostAuth();
            }
        }
        return mHostAuthSend;
    }

    /**
     * Returns the receive side only, created if needed, exactly as getOrCreateHostAuthRecv does.
     */
    public HostAuth getHostAuth(Context context) {
        return getOrCreateHostAuthRecv(context);
    }

    /**
     * A new account is inserted in one batch together with its HostAuth and Policy rows, whose
     * ids it takes as back references. A saved one is updated, HostAuths included.
     */
    @Override
    public Uri save(Context context) {
        // Existing account: each HostAuth is given the account id and saved or inserted on its own
        // first, so the new key fields are already set when toContentValues() builds the account
        // update. This path returns null, not the row URI.
        if (isSaved()) {
            if (mHostAuthRecv != null) {
                mHostAuthRecv.mAccountKey = mId;
                saveOrUpdate(context, mHostAuthRecv);
                mHostAuthKeyRecv = mHostAuthRecv.mId;
            }
            if (mHostAuthSend != null) {
                mHostAuthSend.mAccountKey = mId;
                saveOrUpdate(context, mHostAuthSend);
                mHostAuthKeySend = mHostAuthSend.mId;
            }
            update(context, toContentValues());
            return null;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        int recvIndex = -1;
        int sendIndex = -1;
        int policyIndex = -1;
        // Only unsaved rows get an insert; each index records the insert's position in ops so
        // later operations can take its generated id as a back reference. For example, with all
        // three new: receive 0, send 1, policy 2.
        if (mHostAuthRecv != null && !mHostAuthRecv.isSaved()) {
            recvIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(HostAuth.CONTENT_URI)
                    .withValues(mHostAuthRecv.toContentValues()).build());
        }
        if (mHostAuthSend != null && !mHostAuthSend.isSaved()) {
            sendIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(HostAuth.CONTENT_URI)
                    .withValues(mHostAuthSend.toContentValues()).build());
        }
        if (mPolicy != null && !mPolicy.isSaved()) {
            policyIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(Policy.CONTENT_URI)
                    .withValues(mPolicy.toContentValues()).build());
        }
        // A HostAuth that already has a row has no insert to refer back to, so its id is copied
        // into the key field before the account values are built.
        if (mHostAuthRecv != null && mHostAuthRecv.isSaved()) {
            mHostAuthKeyRecv = mHostAuthRecv.mId;
        }
        if (mHostAuthSend != null && mHostAuthSend.isSaved()) {
            mHostAuthKeySend = mHostAuthSend.mId;
        }
        // The account insert always follows the HostAuth and Policy inserts; in the example above
        // it sits at index 3.
        int accountIndex = ops.size();
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(CONTENT_URI)
                .withValues(toContentValues());
        if (recvIndex >= 0) {
            // The back reference replaces the column value in the account insert with the id
            // produced by the insert at recvIndex.
            b.withValueBackReference("hostAuthKeyRecv", recvIndex);
        }
        if (sendIndex >= 0) {
            b.withValueBackReference("hostAuthKeySend", sendIndex);
        }
        if (policyIndex >= 0) {
            b.withValueBackReference("policyKey", policyIndex);
        }
        ops.add(b.build());
        // The HostAuths point back at the new account
        if (recvIndex >= 0) {
            // The "" selection argument is only a slot: withSelectionBackReference(0, recvIndex)
            // fills it with the inserted HostAuth's id, and accountKey takes the new account's id.
            // In the example these updates are at indexes 4 and 5.
            ops.add(ContentProviderOperation.newUpdate(HostAuth.CONTENT_URI)
                    .withSelection("_id=?", new String[] {""})
                    .withSelectionBackReference(0, recvIndex)
                    .withValueBackReference("accountKey", accountIndex).build());
        }
        if (sendIndex >= 0) {
            ops.add(ContentProviderOperation.newUpdate(HostAuth.CONTENT_URI)
                    .withSelection("_id=?", new String[] {""})
                    .withSelectionBackReference(0, sendIndex)
                    .withValueBackReference("accountKey", accountIndex).build());
        }
        try {
            // The whole list goes to the provider in one applyBatch call, so the inserts and their
            // back-reference updates travel together.
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
            // The insert results are read at the same indexes recorded above, giving the in-memory
            // objects the ids the provider assigned.
            if (recvIndex >= 0) {
                mHostAuthRecv.mId = ContentUris.parseId(results[recvIndex].uri);
                mHostAuthKeyRecv = mHostAuthRecv.mId;
            }
            if (sendIndex >= 0) {
                mHostAuthSend.mId = ContentUris.parseId(results[sendIndex].uri);
                mHostAuthKeySend = mHostAuthSend.mId;
            }
            if (policyIndex >= 0) {
                mPolicy.mId = ContentUris.parseId(results[policyIndex].uri);
                mPolicyKey = mPolicy.mId;
            }
            Uri u = results[accountIndex].uri;
            // Only now does the account get its id, after which the cached HostAuths are pointed
            // at it to match the rows updated in the batch.
            mId = ContentUris.parseId(u);
            if (mHostAuthRecv != null) {
                mHostAuthRecv.mAccountKey = mId;
            }
            if (mHostAuthSend != null) {
                mHostAuthSend.mAccountKey = mId;
            }
            return u;
        } catch (android.os.RemoteException e) {
            // On either failure no id is assigned in memory and the caller only sees null.
            return null;
        } catch (android.content.OperationApplicationException e) {
            return null;
        }
    }

    /**
     * Used only for an already-saved account: an existing HostAuth row is updated, a new one is
     * inserted through its own save.
     */
    private static void saveOrUpdate(Context context, HostAuth hostAuth) {
        if (hostAuth.isSaved()) {
            hostAuth.update(context, hostAuth.toContentValues());
        } else {
            hostAuth.save(context);
        }
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String description) {
        mDisplayName = description;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSyncKey(String syncKey) {
        mSyncKey = syncKey;
    }

    public int getSyncInterval() {
        return mSyncInterval;
    }

    public void setSyncInterval(int minutes) {
        mSyncInterval = minutes;
    }

    public void setSyncLookback(int value) {
        mSyncLookback = value;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int newFlags) {
        mFlags = newFlags;
    }

    /** The delete policy is kept in bits 2-3 of the flags. */
    public int getDeletePolicy() {
        // Example: flags 0x0d (binary 1101) masked with 0x0c gives 0x0c, shifted right by 2 gives
        // policy 3.
        return (mFlags & 0x0c) >> 2;
    }

    public void setDeletePolicy(int newPolicy) {
        // Clears bits 2-3 first so the old policy can't leak into the new one; the new value is
        // masked, so only its low two bits count: 5 << 2 is 0x14, and 0x14 & 0x0c is 0x04, stored
        // as policy 1.
        mFlags &= ~0x0c;
        mFlags |= (newPolicy << 2) & 0x0c;
    }

    public int getNewMessageCount() {
        return mNewMessageCount;
    }

    public void setNewMessageCount(int newMessageCount) {
        mNewMessageCount = newMessageCount;
    }

    public void setDefaultAccount(boolean newDefaultState) {
        mIsDefault = newDefaultState;
    }

    /**
     * Whether a deleted message must be removed at once instead of going to the trash first.
     * No account of this app needs that, so deleting follows the mailbox type alone.
     */
    public boolean needsSpecialHandling() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout: id, then the ContentValues, then for each HostAuth a 1/0 byte and, after
        // a 1, the HostAuth itself; createFromParcel reads in the same order.
        dest.writeLong(mId);
        ContentValues values = toContentValues();
        values.writeToParcel(dest, flags);
        if (mHostAuthRecv != null) {
            dest.writeByte((byte) 1);
            mHostAuthRecv.writeToParcel(dest, flags);
        } else {
            dest.writeByte((byte) 0);
        }
        if (mHostAuthSend != null) {
            dest.writeByte((byte) 1);
            mHostAuthSend.writeToParcel(dest, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            Account account = new Account();
            account.mId = in.readLong();
            ContentValues v = ContentValues.CREATOR.createFromParcel(in);
            // A one-row cursor lets restore() run unchanged on parcelled data, reading columns by
            // position.
            android.database.MatrixCursor c = new android.database.MatrixCursor(CONTENT_PROJECTION, 1);
            Object[] row = new Object[CONTENT_PROJECTION.length];
            row[0] = account.mId;
            for (int i = 1; i < CONTENT_PROJECTION.length; i++) {
                // Columns that toContentValues() never writes come back as null here, and
                // restore() skips those positions.
                Object value = v.get(CONTENT_PROJECTION[i]);
                // Booleans go back as the 1/0 the table holds
                if (value instanceof Boolean) {
                    value = ((Boolean) value) ? 1 : 0;
                }
                row[i] = value;
            }
            c.addRow(row);
            c.moveToFirst();
            account.restore(c);
            c.close();
            // Each presence byte is read in the order writeToParcel wrote it, receive before send.
            if (in.readByte() == 1) {
                account.mHostAuthRecv = HostAuth.CREATOR.createFromParcel(in);
            }
            if (in.readByte() == 1) {
                account.mHostAuthSend = HostAuth.CREATOR.createFromParcel(in);
            }
            return account;
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
