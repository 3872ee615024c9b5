/*
 * Decodes an image behind a content Uri into a bitmap scaled down to roughly a target size,
 * defaulting to the screen size. The three-argument decode opens the Uri twice: once to read only
 * the bounds, then again to decode with a sample size from computeSampleSize. Any exception or
 * OutOfMemoryError is logged and turned into a null result, and both streams are closed in every
 * case. A static soft reference to the latest bitmap is cleared at the start of each decode.
 */
package com.alibaba.aliedu.widget.attchmetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class BitmapDecoder {
    private static final String TAG = "ImageCreater";
    /**
     * Soft reference to the bitmap from the most recent decode, shared by all calls and dropped
     * when the next decode starts.
     */
    private static SoftReference<Bitmap> cachedBitmap;

    public static Bitmap decode(Context context, long accountId, long attachmentId) {
        // Builds the attachment Uri from the two ids; note the helper takes the attachment id
        // first and the account id second.
        Uri uri = com.android.emailcommon.utility.AttachmentUris.getAttachmentUri(attachmentId, accountId);
        return decode(context, uri);
    }

    public static Bitmap decode(Context context, Uri attachmentUri) {
        // Target size is the display's current width and height in pixels, so rotation changes the
        // sample size chosen.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        return decode(context, attachmentUri, screenWidth, screenHeight);
    }

    public static Bitmap decode(Context context, Uri attachmentUri, int width, int height) {
        if (cachedBitmap != null) {
            cachedBitmap.clear();
            cachedBitmap = null;
        }

        Bitmap result;
        InputStream isSize = null;
        InputStream isBitmap = null;
        try {
            // The first pass, with inJustDecodeBounds set, only fills outWidth and outHeight and
            // allocates no pixels.
            isSize = context.getContentResolver().openInputStream(attachmentUri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(isSize, null, opts);

            opts.inSampleSize = computeSampleSize(opts, width, height);
            opts.inJustDecodeBounds = false;
            // A fresh stream is opened because the bounds pass has already read from the first
            // one.
            isBitmap = context.getContentResolver().openInputStream(attachmentUri);
            Bitmap bitmap = BitmapFactory.decodeStream(isBitmap, null, opts);
            cachedBitmap = new SoftReference<Bitmap>(bitmap);
            // The local variable bitmap still holds a strong reference, so get returns the bitmap
            // just decoded rather than null.
            result = cachedBitmap.get();
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Attachment preview failed with OOM  " + e.getMessage());
            result = null;
        } catch (Exception e) {
            Log.d(TAG, "Attachment preview failed with exception " + e.getMessage());
            result = null;
        } finally {
            closeQuietly(isSize);
            closeQuietly(isBitmap);
        }

        return result;
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.d(TAG, "Failed to close attachment stream " + e.getMessage());
            }
        }
    }

    /**
     * Public helper not used by decode; it picks the smaller rounded ratio. For a 4000x3000 image
     * and a 1080x1920 request, heightRatio is round(1.5625)=2 and widthRatio is round(3.70)=4,
     * giving 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Uses the larger of the two ratios, rounded half up and at least 1. For 4000x3000 into
     * 1080x1920, scaleWidth is 3.70 and scaleHeight 1.56, so (int)(3.70+0.5)=4; BitmapFactory may
     * round this down to a power of two.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int width, int height) {
        int widthTo = options.outWidth;
        int heightTo = options.outHeight;

        float scaleWidth = widthTo * 1.0f / width;
        float scaleHeight = heightTo * 1.0f / height;
        return scaleWidth > scaleHeight ? Math.max(1, (int) (scaleWidth + 0.5f)) : Math.max(1, (int) (scaleHeight + 0.5f));
    }
}
