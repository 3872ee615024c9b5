package com.alibaba.aliedu.push;

/**
 * Log switches of the push engine. They are plain statics so that a debug build (or a test) can
 * turn them on at run time; all are off by default.
 */
public class PushConfig {
    /** Verbose logging of the sync services, the ping stream and the scheduler. */
    public static boolean DEBUG = false;
    /** GANService debug log to logcat. */
    public static boolean debugLogEnabled = false;
    /** Also writes the GANService debug log to the log file (LogUtil.writeLog); needs debugLogEnabled. */
    public static boolean saveLogEnabled = false;
    /** Extra log lines of the short-message consumer. */
    public static boolean verboseLogging = false;
}
