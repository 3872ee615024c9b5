package com.alibaba.aliedu.contacts.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shrinks photos (avatars, previews) before they are shown, cached or uploaded: a photo whose
 * longer edge exceeds MAX_EDGE is scaled down to it, keeping the aspect ratio, and the result is
 * re-encoded as JPEG so its memory and file size stay small.
 */
public class BitmapCompressor {

    /**
     * Longest edge in pixels kept after compression.
     */
    private static final int MAX_EDGE = 640;

    private static final int JPEG_QUALITY = 85;

    /**
     * Returns a compressed copy, or the bitmap itself when it cannot be re-encoded. A null bitmap
     * gives null.
     */
    public static Bitmap compress(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer > MAX_EDGE) {
            float scale = (float) MAX_EDGE / longer;
            scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
            return scaled;
        }
        byte[] bytes = out.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return decoded != null ? decoded : scaled;
    }
}
