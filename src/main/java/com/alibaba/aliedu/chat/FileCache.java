/*
 * Maps keys such as URLs to files inside one cache directory, and can delete the files in it. The
 * directory is the given path when one is passed, otherwise the app's internal cache dir, and it
 * is created if missing.
 */
package com.alibaba.aliedu.chat;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    private File cacheDir;

    public FileCache(Context context) {
        this(context, null);
    }

    public FileCache(Context context, String path) {
        // Whatever the external storage state, a non-null path is used as given; a null path falls
        // through to context.getCacheDir() below.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (path != null) {
                cacheDir = new File(path);
            }
        } else if (path != null) {
            cacheDir = new File(path);
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getCacheFile(String url) {
        // The file name is the key's decimal hashCode, which can be negative and start with a
        // minus sign. Two keys with equal hashes map to the same file.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        return f;
    }

    public String getCachePath() {
        return cacheDir.getAbsolutePath();
    }

    /**
     * Deletes only the direct children. listFiles returns null when the directory is missing or
     * unreadable, and then nothing is done.
     */
    public void clearCache() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }

}
