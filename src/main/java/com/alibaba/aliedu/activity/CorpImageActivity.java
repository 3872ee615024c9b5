/*
 * Square-crop screen. It is started for a result with request code 10001 and an image file path in
 * the "url" extra. It loads a downscaled, EXIF-rotated copy of the image into a ClipImageView. The
 * next item clips the image, saves the clip through BitmapDecoder.saveBitmap, reloads that file at
 * a density-scaled 80-pixel target, saves it again, and returns the last saved path as "fileUrl"
 * with RESULT_OK. If the image cannot be loaded, a toast is shown and the screen backs out, and
 * slide-to-dismiss is turned off.
 */
package com.alibaba.aliedu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.crop.ClipImageView;
import com.alibaba.aliedu.util.BitmapDecoder;
import com.alibaba.aliedu.util.ToastHelper;

import java.io.IOException;

public class CorpImageActivity extends AliEduActionBarBaseActivity  {

    private String imageUrl;
    private ClipImageView clipImageView;

    /**
     * Both starters use request code 10001, which AliEduPhotoBaseActivity.onActivityResult routes
     * to handlePickResult.
     */
    public static void startFromActivity(Activity activity, String url){
        Intent intent = new Intent(activity,CorpImageActivity.class);
        intent.putExtra("url",url);
        activity.startActivityForResult(intent,10001);
    }

    public static void startFromFragment(Fragment fragment, String url){
        Intent intent = new Intent(fragment.getActivity(),CorpImageActivity.class);
        intent.putExtra("url",url);
        fragment.startActivityForResult(intent,10001);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edu_image_crop);
        setTitleIds(-1, R.string.edu_photo_crop_tip, R.string.edu_photo_crop_use);
        imageUrl = getIntent().getStringExtra("url");
        clipImageView = (ClipImageView) findViewById(R.id.src_pic);
        // Orientation is read from the file's EXIF data because BitmapFactory decodes pixels
        // without applying it.
        int rotation = getExifRotation(imageUrl);
        // Targets 240 by 360; loadScaledBitmap scales the image so it covers at least that area.
        Bitmap bitmap = loadScaledBitmap(imageUrl, 240, 360);
        if (bitmap == null){
            ToastHelper.show("图片获取失败,请重试");
            // Backing out here finishes with the default cancelled result, which the caller's
            // handlePickResult ignores.
            onBackPressed();
        }else {
            if (rotation != 0) {
                bitmap = rotateBitmap(rotation, bitmap);
            }
            clipImageView.setImageBitmap(bitmap);
        }
    }

    private static final int DEFAULT_SIZE = 80;

    /**
     * Maps only the 90, 180 and 270 orientation tags to degrees. A missing tag, the mirrored
     * orientations and a read IOException all give 0, meaning no rotation.
     */
    public int getExifRotation(String imgPath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = null;
            exifInterface = new ExifInterface(imgPath);
            // 读取图片中相机方向信息
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }  catch (IOException e) {
            e.printStackTrace();
        }

        return degree;
    }


    /**
     * Returns a new bitmap, with width and height swapped for 90 or 270 degrees; the input bitmap
     * is left as it is.
     */
    public Bitmap rotateBitmap (int degree , Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap ,0,0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
    }

    @Override
    public void onNextClick(View v) {
        super.onNextClick(v);
        // If clipping returns null, url stays null, loadScaledBitmap returns null, and the result
        // carries a null "fileUrl". If only the second save fails, the first saved path is
        // returned.
        Bitmap fileMap = clipImageView.clip();
        String url = null;

        try {
            if (fileMap != null)
                url = BitmapDecoder.saveBitmap(this , fileMap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Target of 80 scaled by density; at density 3.0 the clip is rescaled to cover 240 by 240.
        Bitmap smallBitmap = loadScaledBitmap(url, scaleByDensity(DEFAULT_SIZE),
                scaleByDensity(DEFAULT_SIZE));

        if (smallBitmap != null){
            try {
                url = BitmapDecoder.saveBitmap(this, smallBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("fileUrl",url);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Decodes in two passes: bounds only, to choose inSampleSize, then the real decode. It then
     * scales by the larger of the two request-to-source ratios so that both sides reach the
     * request. Example: a decoded 480x270 image for 240x360 has ratios 0.5 and 1.33, so the scale
     * is 1.33 and the result is about 640x360.
     */
    public Bitmap loadScaledBitmap(String imageUrl, int reqWidth, int reqHeight){

        // Covers a null path passed in from a failed save in onNextClick, as well as non-positive
        // sizes.
        if (imageUrl == null || reqWidth <= 0 || reqHeight <= 0){
            return null;
        }

        Bitmap bitmap = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageUrl, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        Bitmap sourceBitmap = BitmapFactory.decodeFile(imageUrl, options);
        // A null decode, from a missing or non-image file, returns null and leads to the failure
        // toast in onCreate.
        if (sourceBitmap == null){
            return bitmap;
        }


        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        float scale = 1.0f;
        if (reqWidth * 1.0f / sourceWidth < reqHeight * 1.0f / sourceHeight){
            scale = reqHeight * 1.0f / sourceHeight;
        }else{
            scale = reqWidth * 1.0f / sourceWidth;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
        return bitmap;
    }

    /**
     * Rounds the smaller source-to-request ratio to the nearest integer, with a minimum of 1.
     * Example: 1920x1080 for 240x360 gives ratios 8 and 3, so 3.
     */
    public int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int sourceWidth = options.outWidth;
        final int sourceHeight = options.outHeight;
        // Float division keeps fractional ratios; adding 0.5 before the int cast rounds halves up,
        // so 2.5 becomes 3.
        float ratioWidth = sourceWidth * 1.0f / reqWidth;
        float ratioHeight = sourceHeight * 1.0f / reqHeight;

        return ratioWidth < ratioHeight ?
                Math.max(1, (int) (ratioWidth + 0.5f)):Math.max(1, (int) (ratioHeight + 0.5f));
    }

    private int scaleByDensity(int pixels) {

        return (int) (Email.getDensity() * pixels);
    }

    @Override
    public boolean canSlide(float start_x, float start_y) {
        return false;
    }
}
