package com.android.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

public class SearchParams implements Parcelable {
    public static final long NO_ID = -1;

    public static class Sentinels {
        public static final int NONE = -1;
        public static final int ERROR = -2;
    }

    /**
     * Bit mask for searching on FROM field in {@link #fields}.
     */
    public static final int FLAG_FROM = 1;
    /**
     * Bit mask for searching on TO field in {@link #fields}.
     */
    public static final int FLAG_TO = 1 << 1;
    /**
     * Bit mask for searching on SUBJECT in {@link #fields}.
     */
    public static final int FLAG_SUBJECT = 1 << 2;
    /**
     * Bit mask for searching on BODY in {@link #fields}.
     */
    public static final int FLAG_BODY = 1 << 3;
    /**
     * Bit mask for searching on all fields in {@link #fields}.
     */
    public static final int FLAG_ALL = FLAG_FROM | FLAG_TO | FLAG_SUBJECT | FLAG_BODY;

    /** Default value for {@link #maxResults}. */
    private static final int DEFAULT_LIMIT = 10;
    /** Initial value for {@link #offset}. */
    private static final int DEFAULT_OFFSET = 0;

    /**
     * The account to search for.
     */
    public final long accountId;

    /**
     * The mailboxes to search in.
     */
    public Set<String> mailboxes = new HashSet<String>();

    /**
     * The query to search for.
     */
    public final String query;

    /**
     * If <code>true</code> results must match <i>all</i> keywords; if <code>false</code> just a
     * single keyword must match.
     */
    public boolean matchAll = true;

    /**
     * The maximum number of results to return.
     */
    public int maxResults = DEFAULT_LIMIT;

    /**
     * The "page" of results to return.
     */
    public int offset = DEFAULT_OFFSET;

    /** Bitmask indicating which fields to search. */
    public int fields = FLAG_ALL;

    public int sortOrder = 0;

    /**
     * If set, results must have a {@code date} column larger than a given value
     */
    public long since;

    /**
     * Creates a search query for the given account and query string.
     * @param accountId The account to search in.
     * @param query The query to search for.
     */
    public SearchParams(long accountId, String query) {
        this.accountId = accountId;
        this.query = query;
    }

    /**
     * Creates a search query for the given account and query string, restricted to the given
     * set of fields in {@link #FLAG_FROM}, {@link #FLAG_TO}, {@link #FLAG_SUBJECT} and
     * {@link #FLAG_BODY}.
     * @param accountId The account to search in.
     * @param query The query to search for.
     * @param fields The fields to search.
     */
    public SearchParams(long accountId, String query, int fields) {
        // fields is a bitmask of the FLAG_ values; FLAG_FROM | FLAG_SUBJECT gives 5. The
        // two-argument constructor leaves it at FLAG_ALL, which is 15.
        this.accountId = accountId;
        this.query = query;
        this.fields = fields;
    }

    /**
     * Creates a search query for the given account and query string, restricted to the given
     * set of fields in {@link #FLAG_FROM}, {@link #FLAG_TO}, {@link #FLAG_SUBJECT} and
     * {@link #FLAG_BODY}, and with a min date for return values
     * @param accountId The account to search in.
     * @param query The query to search for.
     * @param fields The fields to search.
     * @param since The minimum {@code date} value
     */
    public SearchParams(long accountId, String query, int fields, long since) {
        this.accountId = accountId;
        this.query = query;
        this.fields = fields;
        // The other constructors leave since at 0.
        this.since = since;
    }

    /**
     * Reads in the order writeToParcel writes: accountId, matchAll, query, maxResults, offset.
     * mailboxes, fields, sortOrder and since aren't carried. After a round trip they hold their
     * initial values: an empty set, FLAG_ALL, 0 and 0.
     */
    public SearchParams(Parcel in) {
        accountId = in.readLong();
        // matchAll travels as 1 or 0, and any other value reads as false.
        matchAll = (in.readInt() == 1);
        query = in.readString();
        maxResults = in.readInt();
        offset = in.readInt();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == this) {
            result = true;
        } else if ((obj != null) && (obj instanceof SearchParams)) {
            final SearchParams other = (SearchParams) obj;
            // Equality covers the same five values the parcel carries; mailboxes, fields,
            // sortOrder and since play no part.
            result = (accountId == other.accountId) && ( matchAll == other.matchAll) &&
                    query.equals(other.query) && (maxResults == other.maxResults) &&
                    (offset == other.offset);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the values equals compares, so equal objects always hash alike.
        return com.google.common.base.Objects.hashCode(accountId, query, offset);
    }

    @Override
    public String toString() {
        // For accountId 5, query "inbox", offset 0 and maxResults 10 this gives "[SearchParams
        // 5:inbox (0, 10]".
        return "[SearchParams " + accountId + ":" + query + " (" + offset + ", " + maxResults + "]";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(accountId);
        dest.writeInt(matchAll ? 1 : 0);
        dest.writeString(query);
        dest.writeInt(maxResults);
        dest.writeInt(offset);
    }

    public static final Creator<SearchParams> CREATOR = new Creator<SearchParams>() {
        @Override
        public SearchParams createFromParcel(Parcel in) {
            return new SearchParams(in);
        }

        @Override
        public SearchParams[] newArray(int size) {
            return new SearchParams[size];
        }
    };
}
