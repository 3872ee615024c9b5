/*
 * A stand-in for FileUtil of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core.file.util;

import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.util.UrlKeyUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File names and trimming of the image file cache.
 */
public class FileUtil {

    /**
     * The cache file of a request at a size: the settings' cache directory and the hash of the
     * sized key, e.g. "a@b.c_60x60" gives a name like "-1234567". Different keys with equal hashes
     * share one file, as LimitedSizeFileManager's own names do.
     */
    public File generateFile(String url, String key, int width, int height, LoaderSettings settings) {
        String name = UrlKeyUtil.getKey(url, key, width, height);
        int hash = name == null ? 0 : name.hashCode();
        return new File(settings.getCacheDir(), String.valueOf(hash));
    }

    /**
     * Deletes the least recently written files of the directory until the rest take at most
     * limitSize bytes. A negative limit empties the directory.
     */
    public void reduceFileCacheByLimitSize(String dirPath, long limitSize) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= limitSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long l = lhs.lastModified();
                long r = rhs.lastModified();
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });
        for (File file : files) {
            if (total <= limitSize && limitSize >= 0) {
                break;
            }
            long length = file.length();
            if (file.isFile() && file.delete()) {
                total -= length;
            }
        }
    }
}
