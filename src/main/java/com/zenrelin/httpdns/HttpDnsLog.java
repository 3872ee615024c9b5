/*
 * Wraps android.util.Log behind one process-wide switch set by enableLog, prefixing each message
 * with the calling thread's id. Every method except Logf writes only while the switch is on, and
 * all of them require a non-null tag and message; Logf ignores the switch.
 */
package com.zenrelin.httpdns;

public class HttpDnsLog {
    private static boolean isPrintLog = false;

    public static void Logd(String TAG, String s) {
        if (isPrintLog) {
            if (TAG != null && s != null) {
                String j = Thread.currentThread().getId() + " - " + s;
                android.util.Log.d(TAG, j);
            }
        }
    }

    /**
     * Appends the milliseconds elapsed since startTime, a System.nanoTime value such as one from
     * now(); e.g. a start 5,000,000 ns earlier adds "5". Writes at info level.
     */
    public static void Logd(String TAG, String s, long startTime) {
        if (isPrintLog) {
            if (TAG != null && s != null) {
                String j = Thread.currentThread().getId() + " - " + s + (System.nanoTime() -startTime)/1000000;
                android.util.Log.i(TAG, j);
            }
        }
    }

    public static void Loge(String TAG, String s) {
        if (isPrintLog) {
            if (TAG != null && s != null) {
                String j = Thread.currentThread().getId() + " - " + s;
                android.util.Log.e(TAG, j);
            }
        }
    }

    public static void Logi(String TAG, String s) {
        if (isPrintLog) {
            if (TAG != null && s != null) {
                String j = Thread.currentThread().getId() + " - " + s;
                android.util.Log.i(TAG, j);
            }
        }
    }

    public static void Logv(String TAG, String s) {
        if (isPrintLog) {
            if (TAG != null && s != null) {
                String j = Thread.currentThread().getId() + " - " + s;
                android.util.Log.v(TAG, j);
            }
        }
    }

    public static void Logw(String TAG, String s) {
        if (isPrintLog) {
            if (TAG != null && s != null) {
                String j = Thread.currentThread().getId() + " - " + s;
                android.util.Log.w(TAG, j);
            }
        }
    }

    public static void Logf(String TAG, String s) {
        if ((TAG != null) && (s != null)) {
            String j = Thread.currentThread().getId() + " - " + s;
            android.util.Log.d(TAG, j);
        }

    }


    /**
     * Returns 0 while logging is off, which is harmless because the timed Logd writes nothing
     * then.
     */
    public static long now() {
        if (isPrintLog)
            return System.nanoTime();
        return 0;

    }

    public static void enableLog(boolean isOpen) {
        isPrintLog = isOpen;
    }

    public static boolean isPrintLog() {
        return isPrintLog;
    }
}
