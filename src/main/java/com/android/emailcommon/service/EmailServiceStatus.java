/*
 * Defines the integer status codes that email service operations report, grouped by range: 0 for
 * success, 1 and up for general errors, 16 and up for errors with a specific cause, and 32 and up
 * for other errors.
 */
package com.android.emailcommon.service;

public interface EmailServiceStatus {
    /**
     * Zero is the only success value, and every other constant here is an error code.
     */
    public static final int STATUS_SUCCESS = 0;

    // General errors start at 1
    public static final int STATUS_ERROR_UNKNOWN = 1;
    public static final int STATUS_ERROR_CONNECTION = 2;

    // Specific errors start at 16
    public static final int STATUS_ERROR_AUTHENTICATION = 16;
    public static final int STATUS_ERROR_CERTIFICATE = 17;
    public static final int STATUS_ERROR_UNSUPPORTED_VERSION = 18;
    public static final int STATUS_ERROR_SECURITY_POLICY = 19;
    public static final int STATUS_ERROR_ACCOUNT_LOCKED = 20;
    public static final int STATUS_ERROR_ACCOUNT_INVALID = 21;
    public static final int STATUS_ERROR_SERVER_UNAVAILABLE = 22;
    public static final int STATUS_ERROR_SERVER_RESPONSE = 23;
    public static final int STATUS_ERROR_SERVER_TIMEOUT = 24;
    public static final int STATUS_ERROR_STORAGE = 25;

    // Other errors start at 32
    public static final int STATUS_ERROR_SYNC = 32;
    public static final int STATUS_ERROR_ATTACHMENT = 33;
    public static final int STATUS_ERROR_SECURITY = 34;
}
