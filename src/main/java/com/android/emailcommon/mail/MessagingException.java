package com.android.emailcommon.mail;

/**
 * A failure while preparing or sending a message (for example an attachment that can't be read).
 */
public class MessagingException extends Exception {
    public MessagingException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
