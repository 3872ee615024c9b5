package com.android.emailcommon.provider;

/**
 * Thrown when the email provider returns no cursor, which happens when it is not running.
 */
public class ProviderUnavailableException extends RuntimeException {
    public ProviderUnavailableException() {
        super();
    }
}
