package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Security rules an Exchange-style server sets for an account, one row of the Policy table. The
 * app only carries it from setup into the account, which saves it.
 */
public final class Policy extends EmailContent implements Parcelable {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/policy");

    public int mPasswordMode;
    public int mPasswordMinLength;
    public int mPasswordMaxFails;
    public int mMaxScreenLockTime;
    public boolean mRequireRemoteWipe;

    public Policy() {
        super(CONTENT_URI);
    }

    @Override
    public void restore(Cursor c) {
        mId = c.getLong(c.getColumnIndex("_id"));
        mPasswordMode = c.getInt(c.getColumnIndex("passwordMode"));
        mPasswordMinLength = c.getInt(c.getColumnIndex("passwordMinLength"));
        mPasswordMaxFails = c.getInt(c.getColumnIndex("passwordMaxFails"));
        mMaxScreenLockTime = c.getInt(c.getColumnIndex("maxScreenLockTime"));
        mRequireRemoteWipe = c.getInt(c.getColumnIndex("requireRemoteWipe")) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("passwordMode", mPasswordMode);
        values.put("passwordMinLength", mPasswordMinLength);
        values.put("passwordMaxFails", mPasswordMaxFails);
        values.put("maxScreenLockTime", mMaxScreenLockTime);
        values.put("requireRemoteWipe", mRequireRemoteWipe);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(mPasswordMode);
        dest.writeInt(mPasswordMinLength);
        dest.writeInt(mPasswordMaxFails);
        dest.writeInt(mMaxScreenLockTime);
        dest.writeInt(mRequireRemoteWipe ? 1 : 0);
    }

    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            Policy p = new Policy();
            p.mId = in.readLong();
            p.mPasswordMode = in.readInt();
            p.mPasswordMinLength = in.readInt();
            p.mPasswordMaxFails = in.readInt();
            p.mMaxScreenLockTime = in.readInt();
            p.mRequireRemoteWipe = in.readInt() == 1;
            return p;
        }

        @Override
        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };
}
