/*
 * Builds chat-bubble images and decodes, scales, rotates and saves Android bitmaps. Decoding from
 * a path, Uri or stream follows one two-pass pattern: a bounds-only decode fills
 * BitmapFactory.Options, then calculateInSampleSize or a pixel budget picks a sample size. A
 * second decode reads the pixels, and a Matrix scale brings the result to the requested box. Uri
 * sources are opened twice because the first pass consumes the stream, while decodeStreamScaled
 * buffers the bytes once with readFully. Bubble images are composed on ARGB_4444 canvases from
 * nine-patch resources, using createCanvas and createAntiAliasPaint, with SRC_IN transfer modes
 * clipping content to the bubble's alpha shape.
 */
package com.alibaba.aliedu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.alibaba.aliedu.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/***
 * 进行各种图片的操作，包括decode，resample，合成等等。
 */
public class BitmapUtils {

    private static final String LOG_TAG = "ImageUtils";
    /**
     * Gates the LogUtil messages in decodeUriWithMaxPixels; the other decode paths print or log
     * regardless of it.
     */
    private static final boolean debugEnabled = true;
    /**
     * Pixel budget of 1,228,800. isLargeImage compares against it with >=, and decodeScaledUri
     * passes it as the first budget to decodeUriWithMaxPixels.
     */
    private static final int maxPixelCount = 1280 * 960;

    /**
     * With a null bitmap, a default grey bubble of RequestWidth x RequestHeight is built first;
     * the request sizes are used only in that case. Either way the pressed nine-patch is drawn
     * over a copy, so the result has the input's size.
     */
    public static Bitmap applyOutgoingBubble(Context context, Bitmap bitmap, int RequestWidth, int RequestHeight) {
        Bitmap bubbleNormal = bitmap == null ? createDefaultOutgoingBubble(context, RequestWidth, RequestHeight,
                R.drawable.chat_img_to_default_bg, R.drawable.chat_img_to_bg_mask) : bitmap;
        return maskBitmapWithDrawable(context, bubbleNormal, R.drawable.chat_img_to_bg_mask_press);
    }

    /**
     * Incoming counterpart of applyOutgoingBubble: the same flow with the from-side resources,
     * still built through createDefaultOutgoingBubble.
     */
    public static Bitmap applyIncomingBubble(Context context, Bitmap bitmap, int RequestWidth, int RequestHeight) {
        Bitmap bubbleNormal = bitmap == null ? createDefaultOutgoingBubble(context, RequestWidth, RequestHeight,
                R.drawable.chat_img_from_default_bg, R.drawable.chat_img_from_bg_mask) : bitmap;
        return maskBitmapWithDrawable(context, bubbleNormal, R.drawable.chat_img_from_bg_mask_press);
    }

    /**
     * Copies origin into a fresh ARGB_4444 bitmap of the same size and draws the nine-patch over
     * it with default blending, so origin itself is not drawn on. The drawable id must resolve to
     * a nine-patch, or the cast throws ClassCastException.
     */
    private static Bitmap maskBitmapWithDrawable(Context context, Bitmap origin, int drawable) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas maskCanvas = createCanvas(mask);
        Paint xPaint = createAntiAliasPaint();

        Rect dstRect = new Rect(0, 0, width, height);
        maskCanvas.drawBitmap(origin, dstRect, dstRect, xPaint);

        NinePatchDrawable drawable2 = (NinePatchDrawable) context.getResources().getDrawable(drawable);
        if (drawable2 != null) {
            drawable2.setBounds(dstRect);
            drawable2.draw(maskCanvas);
        }

        return mask;
    }

    /***
     * 在原图的基础上贴上指定的气泡图
     * @param origin 输入图片
     */
    public static Bitmap makeOutgoingBubble(Context context, Bitmap origin) {
        return applyBubbleMask(context, origin, R.drawable.chat_img_to_default_bg, R.drawable.chat_img_to_bg_mask);

    }

    public static Bitmap makeIncomingBubble(Context context, Bitmap origin) {
        return applyBubbleMask(context, origin, R.drawable.chat_img_from_default_bg, R.drawable.chat_img_from_bg_mask);
    }

    /**
     * Clips origin to a bubble shape in four draws on a transparent canvas of origin's size. The
     * background nine-patch lays down the bubble's alpha. A black rectangle with SRC_IN keeps that
     * alpha, and origin drawn with SRC_IN then fills only those pixels. Finally the mask
     * nine-patch is drawn normally on top as the border. Reordering the steps changes which pixels
     * show the photo.
     */
    private static Bitmap applyBubbleMask(Context context, Bitmap origin, int drawable, int mask) {
        if (origin == null) {
            return null;
        }

        // 1. Create an image with border
        int width = origin.getWidth();
        int height = origin.getHeight();

        Bitmap mask1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas maskCanvas = createCanvas(mask1);
        // RGB_565 has no alpha channel, so the copy is opaque and its visible area is decided only
        // by the bubble alpha it is drawn into.
        Bitmap originBitmap = origin.copy(Bitmap.Config.RGB_565, true);

        Paint xPaint = createAntiAliasPaint();

        Rect dstRect = new Rect(0, 0, width, height);
        NinePatchDrawable drawable2 = (NinePatchDrawable) context.getResources().getDrawable(drawable);
        if (drawable2 != null) {
            drawable2.setBounds(dstRect);
            drawable2.draw(maskCanvas);
        }
        Log.d(LOG_TAG, "rect = " + dstRect);
        xPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawRect(dstRect, xPaint);

        xPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(originBitmap, dstRect, dstRect, xPaint);

        NinePatchDrawable drawable1 = (NinePatchDrawable) context.getResources().getDrawable(mask);
        if (drawable1 != null) {
            drawable1.setBounds(dstRect);
            drawable1.draw(maskCanvas);
        }

        return mask1;
    }

    /**
     * Wraps bm in a Canvas and draws fully transparent black over it; every composite in this
     * class starts from such a canvas.
     */
    private static Canvas createCanvas(Bitmap bm) {
        Canvas canvas = new Canvas(bm);
        canvas.drawARGB(0, 0, 0, 0);
        return canvas;
    }

    /**
     * Returns a fresh opaque-black anti-aliased Paint on each call, so the colour or Xfermode
     * changes one caller makes do not reach another.
     */
    private static Paint createAntiAliasPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff000000);
        return paint;
    }

    /**
     * Returns the larger of the two size ratios, rounded to nearest and at least 1. Example: a
     * 4000x3000 source with an 800x800 request gives ratios 5.0 and 3.75, so 5 is returned. The
     * decoder may use a power of two below this value, which is why the decode methods rescale
     * afterwards. reqWidth and reqHeight must be positive.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        Log.d(LOG_TAG, "width = " + width + ", height = " + height + ", reqWidth = " + reqWidth + ", reqHeight = "
                + reqHeight);

        // 计算请求的宽高与实际宽高的比值
        float widthRatio = 1.0f * width / reqWidth;
        float heightRatio = 1.0f * height / reqHeight;

        // 选择比值较大的一个作为采样率，四舍五入且至少为1
        return widthRatio > heightRatio ? Math.max(1, (int) (widthRatio + 0.5f)) : Math.max(1,
                (int) (heightRatio + 0.5f));
    }

    /**
     * Decode a bitmap by using decode bounds
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        if (path == null || reqWidth <= 0 || reqHeight <= 0) {
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header, filling outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        // 采样后的尺寸不精确，这里再按请求的宽高缩放一次。
        int realWidth = bitmap.getWidth();
        int realHeight = bitmap.getHeight();
        float realScale;
        // Takes the smaller of the two ratios, so the image fits inside the request box with its
        // aspect kept. Example: a sampled 1000x750 bitmap with an 800x800 request gives 0.8 and
        // about 1.07, so the scale is 0.8 and the result is 800x600. If sampling overshot, the
        // scale is above 1 and the image is enlarged.
        if (reqWidth * 1.0f / realWidth > reqHeight * 1.0f / realHeight) {
            realScale = reqHeight * 1.0f / realHeight;
        } else {
            realScale = reqWidth * 1.0f / realWidth;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(realScale, realScale);
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, realWidth, realHeight, matrix, true);

        return bitmap1;
    }

    /**
     * True only when the header reports at least maxPixelCount pixels. A null or unopenable Uri
     * returns false. An unreadable header leaves both sizes at -1, whose product 1 stays below the
     * limit.
     */
    public static boolean isLargeImage(Context context, Uri uri) {
        InputStream inputStream = null;
        if (uri != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (inputStream == null) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (options.outHeight * options.outWidth >= maxPixelCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes a Uri under a pixel budget starting from maxPixelCount. It returns null when the Uri
     * is null, cannot be opened, or every budget above the floor in decodeUriWithMaxPixels fails.
     */
    public static Bitmap decodeScaledUri(Context context, Uri uri) {
        return decodeUriWithMaxPixels(context, uri, maxPixelCount);
    }

    // 解码失败时以一半的像素上限重试，上限过小则放弃
    private static Bitmap decodeUriWithMaxPixels(Context context, Uri uri, int maxPixels) {
        InputStream inputStream = null;
        // The floor of 480,000 pixels bounds the recursion: starting from 1,228,800, the budgets
        // tried are 1,228,800 and 614,400, and the next halving to 307,200 stops here with null.
        if (maxPixels < 480 * 1000) {
            if (debugEnabled) {
                LogUtil.log(LOG_TAG, "image compress failed!");
            }
            return null;
        }
        if (uri != null) {
            try {
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    if (debugEnabled) {
                        LogUtil.log(LOG_TAG, " FileNotFoundException");
                        LogUtil.logException(e);
                    }
                }
                if (inputStream == null) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // The bounds-only decode consumed the first stream, so the Uri is opened again for
                // the pixel decode.
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    if (debugEnabled) {
                        LogUtil.log(LOG_TAG, " FileNotFoundException");
                        LogUtil.logException(e);
                    }
                    return null;
                }
                options.inJustDecodeBounds = false;
                // Derives a target width that keeps the aspect ratio and has about maxPixels
                // pixels: newWidth = sqrt(maxPixels / ratio) * ratio. Example: 4000x3000 with
                // 1,228,800 gives ratio 1.333, sqrt(921,600) = 960 and newWidth 1280. inSampleSize
                // is (int)(3.125 + 0.5) = 3, and the decoded bitmap is then scaled by 1280 divided
                // by its width, ending at 1280x960.
                if (options.outHeight * options.outWidth > maxPixels) {
                    float ratio = options.outWidth * 1.0f / options.outHeight;
                    double newWidth = Math.sqrt(maxPixels / ratio) * ratio;
                    options.inSampleSize = (int) (options.outWidth / newWidth + 0.5);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    float realScale = (float) (newWidth / bitmap.getWidth());

                    Matrix matrix = new Matrix();
                    matrix.postScale(realScale, realScale);
                    Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
                    return bitmap1;
                } else {
                    // At or under the budget, the image is decoded at full size, with no sample
                    // size and no rescale.
                    return BitmapFactory.decodeStream(inputStream, null, options);
                }
            } catch (Exception e) {
                // Any Exception from the decode or scale lands here. The stream is closed, and the
                // whole method reruns with half the pixel budget, whose result is returned.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                    }
                }
                return decodeUriWithMaxPixels(context, uri, maxPixels / 2);
            } finally {
                // Runs on every exit from the try, including the successful returns, so the second
                // stream is closed once decoding is done.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get image orientation
     */
    public static int getExifRotation(String picPath) {
        int rotateAngle = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(picPath);
            // Only the three pure rotation tags map to an angle. Normal, undefined, mirrored and
            // transposed orientations, a missing tag and an IOException all give 0.
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateAngle = 270;
                    break;
            }
        } catch (IOException e) {
            LogUtil.log(LOG_TAG, "getBitmapDegree catch IOException");
        }
        return rotateAngle;
    }

    /**
     * createBitmap maps the source bounds through the rotation, so 90 and 270 swap width and
     * height, and other angles yield the enclosing bounding box.
     */
    public static Bitmap rotateBitmap(Bitmap origin, int angle) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }

    /***
     * 从URI所指定的数据源中decode图片，请求的图片宽高为(RequestWidth, RequestHeight)。
     * 内部已经处理了解码的Bitmap尺寸比期望的尺寸略大的情况。
     * @param resizeLongImage 是否需要处理长图，true的话，长宽比超过2的图会被居中裁剪。
     */
    public static Bitmap decodeUriScaled(Context context, Uri uri, int RequestWidth, int RequestHeight,
            boolean resizeLongImage) {
        if (uri == null || RequestWidth <= 0 || RequestHeight <= 0) {
            return null;
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inputStream == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        // 以前Decode过，但是没有关闭，现在需要关闭以前的流。
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // The header pass consumed the first stream, so the Uri is opened again; if this open
            // fails, the exception is only printed and the pixel decode receives a null stream.
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        options.inSampleSize = calculateInSampleSize(options, RequestWidth, RequestHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            return null;
        }
        // 采样后的尺寸不精确，这里再按请求的宽高缩放一次。
        int realWidth = bitmap.getWidth();
        int realHeight = bitmap.getHeight();
        float realScale;
        // Uses the same fit-inside scale as decodeSampledFile. It is applied only when
        // resizeLongImage is true and the image is not long.
        if (RequestWidth * 1.0f / realWidth > RequestHeight * 1.0f / realHeight) {
            realScale = RequestHeight * 1.0f / realHeight;
        } else {
            realScale = RequestWidth * 1.0f / realWidth;
        }
        // With resizeLongImage false, the sampled bitmap is returned as decoded, without the exact
        // scale. With it true, an aspect ratio above 2 in either direction goes to cropToRatio
        // instead of being scaled to fit.
        if (resizeLongImage) {
            if (realWidth * 1.0f / realHeight > 2.0f || realHeight * 1.0f / realWidth > 2.0f) {
                bitmap = cropToRatio(bitmap, RequestWidth, RequestHeight);
            } else {
                Matrix matrix = new Matrix();
                matrix.postScale(realScale, realScale);
                Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, realWidth, realHeight, matrix,
                        true);
                return bitmap1;
            }
        }

        return bitmap;
    }

    // 长图处理方式：短边缩放到请求尺寸的一半，长边居中裁剪为请求尺寸。
    private static Bitmap cropToRatio(Bitmap bitmap, int RequestWidth, int RequestHeight) {
        if (bitmap == null) {
            return null;
        }

        int realWidth = bitmap.getWidth();
        int realHeight = bitmap.getHeight();
        boolean isDirForWidth = realWidth * 1.0f / realHeight > 2.0f ? true : false;

        // Returns the input unchanged unless one side exceeds twice the other, the same test
        // decodeUriScaled applies before calling.
        if (!isDirForWidth && !(realHeight * 1.0f / realWidth > 2.0f)) {
            return bitmap;
        }

        if (isDirForWidth) {
            // RequestWidth / 2 is integer division, and the height is scaled to it. Example:
            // 1500x500 with RequestWidth 400 gives scale 200 / 500 = 0.4 and a 600x200 bitmap. A
            // 400-wide window starting at x = 100 is cut from it, giving 400x200. RequestHeight
            // plays no part in this branch.
            float scale = RequestWidth / 2 * 1.0f / realHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            int newWidth = RequestWidth;

            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, realWidth, realHeight, matrix, true);
            bitmap = Bitmap.createBitmap(bitmap1, (bitmap1.getWidth() - newWidth) / 2, 0, newWidth,
                    bitmap1.getHeight());
        } else {
            // The tall case runs the same steps on the other axis: the width becomes RequestHeight
            // / 2, and a RequestHeight-tall window is cut from the vertical centre; RequestWidth
            // is not used.
            float scale = RequestHeight / 2 * 1.0f / realWidth;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            int newHeight = RequestHeight;

            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, realWidth, realHeight, matrix, true);
            bitmap = Bitmap.createBitmap(bitmap1, 0, (bitmap1.getHeight() - newHeight) / 2, bitmap1.getWidth(),
                    newHeight);
        }
        return bitmap;
    }

    /**
     * The stream is read to its end once and both decodes use those bytes. The stream is left
     * open for the caller. The request sizes are not checked here, so they must be positive.
     */
    public static Bitmap decodeStreamScaled(InputStream inputStream, int RequestWidth, int RequestHeight) {
        if (inputStream != null) {
            byte[] data;
            try {
                // Buffering the whole stream lets the bounds pass and the pixel pass read the same
                // bytes without reopening the source, at the cost of holding the encoded image in
                // memory.
                data = readFully(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = calculateInSampleSize(options, RequestWidth, RequestHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            int realWidth = bitmap.getWidth();
            int realHeight = bitmap.getHeight();
            float realScale;
            if (RequestWidth * 1.0f / realWidth > RequestHeight * 1.0f / realHeight) {
                realScale = RequestHeight * 1.0f / realHeight;
            } else {
                realScale = RequestWidth * 1.0f / realWidth;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(realScale, realScale);
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, realWidth, realHeight, matrix, true);
            return bitmap1;
        }
        return null;
    }

    /**
     * Reads in 8192-byte chunks until read returns -1 and returns every byte read. An empty stream
     * yields an empty array, and an IOException propagates to the caller.
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /**
     * Adds an existence check before delegating to decodeSampledFile, so a missing file yields
     * null without a decode attempt.
     */
    public static Bitmap decodeFileScaled(File file, int RequestWidth, int RequestHeight) {
        if (file == null || !file.exists() || RequestWidth <= 0 || RequestHeight <= 0) {
            return null;
        }
        return decodeSampledFile(file.getAbsolutePath(), RequestWidth, RequestHeight);
    }

    /**
     * Decodes at full size; the request sizes only take part in the argument check. The
     * FileInputStream is closed after the decode.
     */
    public static Bitmap decodeFileStream(File file, int RequestWidth, int RequestHeight) {
        if (file == null || !file.exists() || RequestWidth <= 0 || RequestHeight <= 0) {
            return null;
        }
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            // A FileNotFoundException, for example from an unreadable file, is only printed, and
            // null is returned.
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns {height, width}, height first, read from the header only. The array is non-null even
     * when decoding fails; in that case BitmapFactory leaves both values at -1.
     */
    public static int[] getImageSize(String picPath) {
        if (picPath == null) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picPath, options);

        int[] imageSize = new int[2];
        imageSize[0] = options.outHeight;
        imageSize[1] = options.outWidth;
        return imageSize;
    }

    /**
     * Same {height, width} order as getImageSize but for a Uri; null when the Uri is null or
     * cannot be opened.
     */
    public static int[] getUriImageSize(Context context, Uri uri) {
        InputStream inputStream = null;
        if (uri != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (inputStream == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int[] imageSize = new int[2];
            imageSize[0] = options.outHeight;
            imageSize[1] = options.outWidth;
            return imageSize;
        }

        return null;
    }

    /**
     * Both public default-bubble overloads delegate to the five-argument form, the incoming one
     * with the from-side resources.
     */
    public static Bitmap createDefaultOutgoingBubble(Context context, int RequestWidth, int RequestHeight) {
        return createDefaultOutgoingBubble(context, RequestWidth, RequestHeight, R.drawable.chat_img_to_default_bg,
                R.drawable.chat_img_to_bg_mask);
    }

    public static Bitmap createDefaultIncomingBubble(Context context, int RequestWidth, int RequestHeight) {
        return createDefaultOutgoingBubble(context, RequestWidth, RequestHeight, R.drawable.chat_img_from_default_bg,
                R.drawable.chat_img_from_bg_mask);
    }

    /**
     * Builds a placeholder of exactly RequestWidth x RequestHeight, which must both be positive
     * for createBitmap. The background nine-patch gives the bubble shape, and a 0xffcccccc
     * rectangle with SRC_IN fills that shape grey while keeping its alpha. The adu_send_pressed
     * icon is drawn centred on top with normal blending, and the mask nine-patch is drawn last as
     * the border.
     */
    public static Bitmap createDefaultOutgoingBubble(Context context, int RequestWidth, int RequestHeight,
            int bgDrawable, int maskDrawable) {
        Bitmap mask1 = Bitmap.createBitmap(RequestWidth, RequestHeight, Bitmap.Config.ARGB_4444);
        Canvas maskCanvas = createCanvas(mask1);
        Paint xPaint = createAntiAliasPaint();
        Rect dstRect = new Rect(0, 0, RequestWidth, RequestHeight);

        NinePatchDrawable drawable2 = (NinePatchDrawable) context.getResources().getDrawable(bgDrawable);
        if (drawable2 != null) {
            drawable2.setBounds(dstRect);
            drawable2.draw(maskCanvas);
        }

        xPaint.setColor(0xffcccccc);
        xPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawRect(dstRect, xPaint);

        Bitmap download = BitmapFactory.decodeResource(context.getResources(), R.drawable.adu_send_pressed);
        int downloadWidth = download.getWidth();
        int downloadHeight = download.getHeight();

        // Centres the icon by halving the spare space with a shift. Example: a 200x120 bubble and
        // a 48x48 icon give left 76 and top 36. A bubble smaller than the icon gives a negative
        // offset, and the icon is clipped at the edges.
        int left = (RequestWidth - downloadWidth) >> 1;
        int top = (RequestHeight - downloadHeight) >> 1;
        Rect downloadRect = new Rect(left, top, left + downloadWidth, top + downloadHeight);
        Rect downloadSrcRect = new Rect(0, 0, downloadWidth, downloadHeight);
        maskCanvas.drawBitmap(download, downloadSrcRect, downloadRect, null);

        NinePatchDrawable drawable1 = (NinePatchDrawable) context.getResources().getDrawable(maskDrawable);
        if (drawable1 != null) {
            drawable1.setBounds(dstRect);
            drawable1.draw(maskCanvas);
        }

        return mask1;
    }

    /**
     * Creates sdcardpath if needed, replaces any existing file named filename, and writes the
     * bitmap as JPEG at quality 70. If the directory cannot be made or is a plain file, nothing is
     * written and nothing is reported; a FileNotFoundException is only printed.
     */
    public static void saveBitmapToDir(String sdcardpath, String filename, Bitmap bitmap) {
        if (sdcardpath != null && bitmap != null) {
            File dir = new File(sdcardpath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (dir.isDirectory()) {
                File picture = new File(dir, filename);
                if (picture.exists()) {
                    picture.delete();
                }
                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(picture));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same JPEG quality-70 write as saveBitmapToDir but to an exact path, with no directory
     * creation and no null checks on path or bitmap.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {

        File picture = new File(path);
        if (picture.exists()) {
            picture.delete();
        }
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(picture));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static Bitmap decodeLocalFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        return BitmapFactory.decodeFile(filePath);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int RequestWidth, int RequestHeight) {
        // 按请求的宽高等比缩放，取较小的缩放比例。
        if (bitmap == null) {
            return null;
        }
        int realWidth = bitmap.getWidth();
        int realHeight = bitmap.getHeight();
        float realScale;
        if (RequestWidth * 1.0f / realWidth > RequestHeight * 1.0f / realHeight) {
            realScale = RequestHeight * 1.0f / realHeight;
        } else {
            realScale = RequestWidth * 1.0f / realWidth;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(realScale, realScale);
        Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, realWidth, realHeight, matrix, true);
        return bitmap1;
    }
    
    /**
     * Produces a pWidth x pHeight ARGB_4444 bitmap filled with pColor. pColor's own alpha is kept,
     * because the canvas starts transparent and the fill uses default blending.
     */
    public static Bitmap createSolidBitmap(Context context, int pWidth, int pHeight, int pColor) {
        Bitmap mask1 = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_4444);
        Canvas maskCanvas = createCanvas(mask1);
        Rect dstRect = new Rect(0, 0, pWidth, pHeight);
        Paint xPaint = createAntiAliasPaint();
        xPaint.setColor(pColor);
        maskCanvas.drawRect(dstRect, xPaint);
        return mask1;
    }

    /**
     * Returns {x, y} for a box whose longer side is maxLen. If the long side is under twice the
     * short one, the short side is scaled proportionally; otherwise it is fixed at maxLen / 2. In
     * width / height >> 1 < 1 the division runs first, then the shift, then the comparison, so the
     * test means the integer ratio is below 2. Examples with maxLen 120: 300x200 gives {120, 80},
     * 500x200 gives {120, 60}, and equal sides give {120, 120}.
     */
    public static int[] computeScaledSize(int width, int height, int maxLen) {
        int xSize = maxLen;
        int ySize = maxLen;
        if (width > height) {
            if (width / height >> 1 < 1) {
                ySize = (maxLen * height) / width;
            } else {
                xSize = maxLen;
                ySize = maxLen >> 1;
            }
        } else {
            if (height / width >> 1 < 1) {
                xSize = (maxLen * width) / height;
            } else {
                ySize = maxLen;
                xSize = maxLen >> 1;
            }
        }

        return new int[] {
                xSize, ySize
        };
    }
}
