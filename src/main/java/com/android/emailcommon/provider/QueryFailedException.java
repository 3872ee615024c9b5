package com.android.emailcommon.provider;

/**
 * Thrown when a query of the email provider returns no cursor.
 */
public class QueryFailedException extends RuntimeException {
    public QueryFailedException() {
        super();
    }
}
