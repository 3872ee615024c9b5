package com.android.emailcommon;

/**
 * Debug switch of the mail code: when on, the services log each step to logcat.
 */
public class DebugConfig {

    /**
     * Off in release builds; the mail services read it on each log line.
     */
    public static boolean enabled = false;
}
