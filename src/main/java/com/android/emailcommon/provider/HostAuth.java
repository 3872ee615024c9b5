/*
 * Holds one account's server settings and login tokens as a HostAuth row, and moves them between
 * the provider, a parcel and a server URI string. restore and toContentValues map the row by
 * column position and name, while writeToParcel and CREATOR copy the same fields in one fixed
 * order. setHostAuthFromString fills protocol, flags, address and port from a scheme such as
 * "imap+ssl", and shouldUseSsl reads back the SSL bit it sets.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Server settings and credentials of an account, one row of the HostAuth table. Besides the
 * mail server login it holds the tokens the app's server hands out at login.
 */
public final class HostAuth extends EmailContent implements Parcelable {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/hostauth");

    /**
     * Bits of mFlags, combined with OR by setHostAuthFromString; SSL and TLS cannot both come from
     * one string there, since only one scheme part picks them.
     */
    public static final int FLAG_SSL = 0x01;
    public static final int FLAG_TLS = 0x02;
    public static final int FLAG_TRUST_ALL = 0x08;

    /**
     * Column order of the HostAuth table; EmailDatabaseSchema reads positions 0 (_id),
     * 2 (address), 5 (login) and 6 (password).
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "protocol", "address", "port", "flags",
        "login", "password", "domain", "accountKey", "certAlias",
        "accessToken", "expiredTime", "refreshToken", "userId", "deviceId",
        "nickname"
    };

    public String mProtocol;
    public String mAddress;
    /** The port column. Controller and GanApiClient hand it to MailPushService as its syncTime. */
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public long mAccountKey;
    // accessToken, expiredTime, refreshToken, userId, deviceId (sent as the session id)
    public String mAccessToken;
    public String mExpiredTime;
    public String mRefreshToken;
    public String mUserId;
    public String mDeviceId;

    public HostAuth() {
        super(CONTENT_URI);
        // -1 marks no port, the same value URI.getPort gives for a string without one.
        mPort = -1;
    }

    public static HostAuth restoreHostAuthWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, new HostAuth(), CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    public static HostAuth restoreWithId(Context context, long id) {
        return restoreHostAuthWithId(context, id);
    }

    @Override
    public void restore(Cursor c) {
        // Reset so that a restored row saves and updates through the HostAuth table.
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mProtocol = c.getString(1);
        mAddress = c.getString(2);
        mPort = c.getInt(3);
        mFlags = c.getInt(4);
        mLogin = c.getString(5);
        mPassword = c.getString(6);
        // Columns 7 (domain), 9 (certAlias) and 15 (nickname) are not read.
        mAccountKey = c.getLong(8);
        mAccessToken = c.getString(10);
        mExpiredTime = c.getString(11);
        mRefreshToken = c.getString(12);
        mUserId = c.getString(13);
        mDeviceId = c.getString(14);
    }

    @Override
    public ContentValues toContentValues() {
        // No _id, and domain, certAlias and nickname are not written, so an update keeps their
        // stored values.
        ContentValues values = new ContentValues();
        values.put("protocol", mProtocol);
        values.put("address", mAddress);
        values.put("port", mPort);
        values.put("flags", mFlags);
        values.put("login", mLogin);
        values.put("password", mPassword);
        values.put("accountKey", mAccountKey);
        values.put("accessToken", mAccessToken);
        values.put("expiredTime", mExpiredTime);
        values.put("refreshToken", mRefreshToken);
        values.put("userId", mUserId);
        values.put("deviceId", mDeviceId);
        return values;
    }

    /**
     * Whether the server is reached over SSL. Controller and GanApiClient hand it to
     * MailPushService as its autoSync (push on).
     */
    public boolean shouldUseSsl() {
        return (mFlags & FLAG_SSL) != 0;
    }

    public void setLogin(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    /**
     * Sets protocol, flags, address and port from a URI such as "eas+ssl+://host:443". The part
     * after the first "+" picks SSL or TLS, a trailing "+trustallcerts" trusts any certificate.
     */
    public static void setHostAuthFromString(HostAuth auth, String uriString)
            throws URISyntaxException {
        URI uri = new URI(uriString);
        // The scheme is split on "+"; String.split drops trailing empty parts, so "eas+ssl+" gives
        // "eas" and "ssl".
        String[] schemeParts = uri.getScheme().split("\\+");
        auth.mProtocol = schemeParts[0];
        int flags = 0;
        if (schemeParts.length > 1) {
            // A second part other than ssl or tls, such as "eas+none", sets neither bit.
            if ("ssl".equals(schemeParts[1])) {
                flags |= FLAG_SSL;
            } else if ("tls".equals(schemeParts[1])) {
                flags |= FLAG_TLS;
            }
            // trustallcerts counts only as the third part.
            if (schemeParts.length > 2 && "trustallcerts".equals(schemeParts[2])) {
                flags |= FLAG_TRUST_ALL;
            }
        }
        auth.mFlags = flags;
        auth.mAddress = uri.getHost();
        auth.mPort = uri.getPort();
        if (auth.mPort == -1) {
            auth.mPort = (flags & FLAG_SSL) != 0 ? 443 : 80;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel exactly; mBaseUri is not written, since
        // the HostAuth constructor sets it.
        dest.writeLong(mId);
        dest.writeString(mProtocol);
        dest.writeString(mAddress);
        dest.writeInt(mPort);
        dest.writeInt(mFlags);
        dest.writeString(mLogin);
        dest.writeString(mPassword);
        dest.writeLong(mAccountKey);
        dest.writeString(mAccessToken);
        dest.writeString(mExpiredTime);
        dest.writeString(mRefreshToken);
        dest.writeString(mUserId);
        dest.writeString(mDeviceId);
    }

    /**
     * Rebuilds through the constructor, so mBaseUri is CONTENT_URI, then reads fields in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<HostAuth> CREATOR = new Parcelable.Creator<HostAuth>() {
        @Override
        public HostAuth createFromParcel(Parcel in) {
            HostAuth h = new HostAuth();
            h.mId = in.readLong();
            h.mProtocol = in.readString();
            h.mAddress = in.readString();
            h.mPort = in.readInt();
            h.mFlags = in.readInt();
            h.mLogin = in.readString();
            h.mPassword = in.readString();
            h.mAccountKey = in.readLong();
            h.mAccessToken = in.readString();
            h.mExpiredTime = in.readString();
            h.mRefreshToken = in.readString();
            h.mUserId = in.readString();
            h.mDeviceId = in.readString();
            return h;
        }

        @Override
        public HostAuth[] newArray(int size) {
            return new HostAuth[size];
        }
    };
}
