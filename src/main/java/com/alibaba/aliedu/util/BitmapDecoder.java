package com.alibaba.aliedu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Path, uri and file helpers for the photo pick, crop and preview screens. Sampled decoding is
 * done by BitmapUtils.
 */
public class BitmapDecoder {

    /**
     * The file uri of a local image path, which the crop intent reads and writes back to. A null
     * path gives null.
     */
    public static Uri toUri(String path) {
        if (path == null) {
            return null;
        }
        return Uri.fromFile(new File(path));
    }

    /**
     * Writes the bitmap as a JPEG into the app's cache directory (external when mounted) under a
     * new name and returns the file's absolute path.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) throws IOException {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can not create " + dir);
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("can not write " + file);
            }
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * A thumbnail of the image file that fits in width x height; null when it can't be decoded.
     */
    public static Bitmap decode(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        // The bounds are checked first, so an undecodable file is skipped early.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        return BitmapUtils.decodeSampledFile(path, width, height);
    }

    /**
     * The image behind a content or file uri, sampled down to the app's pixel limit for full-screen
     * display; null when it can't be read.
     */
    public static Bitmap decode(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        return BitmapUtils.decodeScaledUri(context, uri);
    }
}
