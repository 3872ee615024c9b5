/*
 * A stand-in for BitmapUtil of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decoding and scaling of the loader's bitmaps.
 */
public class BitmapUtil {

    /**
     * Scales the bitmap to width x height. With crop the bitmap covers the whole size and what
     * overhangs is cut off evenly on both sides (a photo becomes a square thumbnail without
     * distortion); without it the bitmap fits inside the size, keeping its ratio. A bitmap already
     * at that size, or a non-positive size, is returned as it is.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean crop) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        if (srcWidth == width && srcHeight == height) {
            return bitmap;
        }
        float scaleX = (float) width / srcWidth;
        float scaleY = (float) height / srcHeight;
        if (!crop) {
            float scale = Math.min(scaleX, scaleY);
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(srcWidth * scale)),
                    Math.max(1, Math.round(srcHeight * scale)), true);
        }
        float scale = Math.max(scaleX, scaleY);
        int cropWidth = Math.max(1, Math.min(srcWidth, Math.round(width / scale)));
        int cropHeight = Math.max(1, Math.min(srcHeight, Math.round(height / scale)));
        int left = (srcWidth - cropWidth) / 2;
        int top = (srcHeight - cropHeight) / 2;
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    /**
     * Decodes the file, sampled down by powers of two while both edges stay at least the asked
     * size. Null when the file is missing or not an image.
     */
    public Bitmap decodeFile(File file, int width, int height) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public Bitmap decodeBytes(byte[] bytes, int width, int height) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private int sampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0 || srcWidth <= 0 || srcHeight <= 0) {
            return sample;
        }
        while (srcWidth / (sample * 2) >= width && srcHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }
}
