/*
 * Persists one text blob to a single local file and reads it back, through the singleton from
 * getInstance. setContext should be called first: write returns false without a context, and the
 * context also decides the file name and the cache-directory fallback. initialFile chooses the
 * file location once and creates the file only before writes; read and write then hold the write
 * lock while touching the file, so the two never overlap. The write count and the time of the last
 * write are kept so callers can throttle writing.
 */
package com.zenrelin.httpdns;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HttpDnsFileStorage {

    private Context appContext = null;
    /**
     * Despite the name this is the data file itself; once set, nothing changes it.
     */
    private File dirFile = null;
    private ReentrantReadWriteLock mLock;
    private int writeCount = 0;
    private long lastWriteTime = 0;
    private static String  defaultFile = "httpdns";

    private static class Singleton {
        static HttpDnsFileStorage instance = new HttpDnsFileStorage();
    }

    public static HttpDnsFileStorage getInstance() {
        return HttpDnsFileStorage.Singleton.instance;
    }

    private HttpDnsFileStorage() {
        mLock = new ReentrantReadWriteLock();
    }

    /***
     * 获取write file的次数
     * */
    public int getWriteFileCount() {
        int t;
        mLock.readLock().lock();
        t = writeCount;
        mLock.readLock().unlock();
        return t;
    }

    /***
     * 获取上次写本地文件的时间
     * */
    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public void setContext(Context context) {
        // Only the first non-null context is kept; later calls are ignored.
        if ((appContext == null) && (context != null))
            appContext = context;
    }


    private void initialFile(boolean isRead) {
        // Mounted external storage is preferred, using a file named after the package plus
        // "httpdns", e.g. "com.example.apphttpdns"; otherwise the app cache directory holds a file
        // named "httpdns".
        if (Environment.getExternalStorageState() != null
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && dirFile == null) {
            String fp = Environment.getExternalStorageDirectory().getAbsolutePath();
            String name = defaultFile;
            if (appContext != null)
                name = appContext.getPackageName() + defaultFile;
            mLock.writeLock().lock();
            // Checked again under the lock so a location chosen by a concurrent caller is kept.
            if (dirFile == null)
                dirFile = new File(fp, name);
            mLock.writeLock().unlock();
            if (HttpDnsArgs.enableDebug()) {
            }
        } else if (appContext != null &&  appContext.getCacheDir() != null && dirFile == null) {
            String cf = appContext.getCacheDir().getAbsolutePath();
            mLock.writeLock().lock();
            dirFile = new File(cf, defaultFile);
            mLock.writeLock().unlock();

            if (HttpDnsArgs.enableDebug()) {
            }
        }
        // Reads never create the file, so reading before any write returns an empty string.
        if ((!isRead) && (dirFile != null) && (!dirFile.exists())) {
            try {
                mLock.writeLock().lock();
                dirFile.createNewFile();
            } catch (IOException e) {
                HttpDnsLog.Loge("httpdns", "httpDnsFileStroage create file failed: " + e.getMessage());
            } finally {
                mLock.writeLock().unlock();
            }
        }
    }

    public String read() {
        FileReader f = null;
        BufferedReader bR = null;
        StringBuffer j = new StringBuffer();
        Boolean isFailed = false;
        initialFile(true);
        if (dirFile != null) {
            try {
                mLock.writeLock().lock();
                if (dirFile.exists()) {
                    f = new FileReader(dirFile);
                    bR = new BufferedReader(f);
                    String str;

                    // Lines are joined without separators, so multi-line content comes back as a
                    // single line.
                    while ((str = bR.readLine()) != null) {
                        j.append(str);
                    }
                    HttpDnsLog.Logd("httpdns", "read from file: " + j);
                }
            } catch (Exception e) {
                HttpDnsLog.Loge("httpdns", "httpDnsFileStroage open file failed at read: " + e.getMessage());
                isFailed = true;
            } finally {
                mLock.writeLock().unlock();
                if (f != null && bR != null && f != null) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        HttpDnsLog.Loge("httpdns", "httpDnsFileStroage close file failed at read " + e.getMessage());
                    }
                }
            }
            // Null means no location or a read error; an empty string means the file was missing
            // or empty.
            if (!isFailed)
                return j.toString();
            return null;
        }
        return null;
    }

    public boolean write(String data) {

        FileWriter f = null;
        BufferedWriter bF = null;
        Boolean isFailed = false;

        // Empty data is accepted and still replaces the file content.
        if (data == null || data.length() < 0 || appContext == null)
            return false;
        initialFile(false);

        try {
            mLock.writeLock().lock();
            // When the file is not there at this point, the write is skipped and the counters stay
            // unchanged.
            if (dirFile.exists()) {
                // The counters advance before writing, so a write that then fails is still
                // counted.
                writeCount++;
                lastWriteTime = System.currentTimeMillis();
                // FileWriter without append replaces the whole file on every write.
                f = new FileWriter(dirFile);
                bF = new BufferedWriter(f);
                bF.write(data);
            }
        } catch (Exception e) {
            if (HttpDnsArgs.enableDebug())

                HttpDnsLog.Loge("httpdns", "httpDnsFileStroage write cache failed: " + e.getMessage());
            isFailed = true;
        } finally {
            if (f != null && bF != null && f != null) {
                try {
                    bF.close();
                } catch (IOException e) {
                    HttpDnsLog.Loge("httpdns", "httpDnsFileStroage close file failed at read " + e.getMessage());
                    isFailed = true;
                }
            }
            mLock.writeLock().unlock();
        }
        if (!isFailed)
            return true;
        return false;
    }
}
