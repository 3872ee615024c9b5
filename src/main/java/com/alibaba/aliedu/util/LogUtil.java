package com.alibaba.aliedu.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: log and logException go to logcat; writeLog and writeThrowable append to the log
 * files under <storage>/Aliedu/log, which the feedback screen uploads. The mail log
 * (emaillog) is moved to the second mail log file once it passes StorageUtil.MAX_FILE_SIZE, so two
 * files at most are kept.
 */
public class LogUtil {

    private static final String TAG = "AliEdu";

    private static final Object sFileLock = new Object();

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * The exception with its stack, to logcat and to the exception log file.
     */
    public static void logException(Throwable e) {
        Log.e(TAG, "exception", e);
        writeThrowable(e);
    }

    /**
     * One line, "time tag: msg", appended to the mail log file.
     */
    public static void writeLog(String tag, String msg) {
        synchronized (sFileLock) {
            try {
                File file = new File(StorageUtil.getEmailLogPath());
                if (file.length() > StorageUtil.MAX_FILE_SIZE) {
                    File older = new File(StorageUtil.getEmailLog1Path());
                    older.delete();
                    file.renameTo(older);
                    file = new File(StorageUtil.getEmailLogPath());
                }
                append(file, stamp() + " " + tag + ": " + msg);
            } catch (Exception e) {
                Log.w(TAG, "can't write the log file: " + e);
            }
        }
    }

    /**
     * The throwable with its stack, appended to the exception log file.
     */
    public static void writeThrowable(Throwable t) {
        synchronized (sFileLock) {
            PrintWriter out = null;
            try {
                out = new PrintWriter(new FileWriter(StorageUtil.getExceptionLogPath(), true));
                out.println(stamp());
                t.printStackTrace(out);
            } catch (Exception e) {
                Log.w(TAG, "can't write the exception log: " + e);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    private static void append(File file, String line) throws IOException {
        FileWriter writer = new FileWriter(file, true);
        try {
            writer.write(line);
            writer.write('\n');
        } finally {
            writer.close();
        }
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
