package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The security rules an Exchange-style server sets for an account, one row of the Policy table.
 * The app only carries one from setup into the account, which saves it as a row of defaults.
 */
public final class Policy extends EmailContent implements Parcelable {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/policy");

    public Policy() {
        super(CONTENT_URI);
    }

    @Override
    public void restore(Cursor c) {
        mId = c.getLong(0);
    }

    @Override
    public ContentValues toContentValues() {
        return new ContentValues();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
    }

    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            Policy p = new Policy();
            p.mId = in.readLong();
            return p;
        }

        @Override
        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };
}
