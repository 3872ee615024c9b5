/*
 * Base activity that lets a subclass offer a choice between a photo picker and the camera for a
 * given ImageView, then shows the chosen image in that view. showImageSourceMenu records the
 * target view. The camera writes to a timestamped file, and a successful capture opens
 * CorpImageActivity with that file's path. Picker results (codes 106 and 10001) carry a "fileUrl"
 * extra, which is decoded and displayed. REQUEST_PICK_IMAGE results go through a square crop and
 * are then reloaded from imageUri when REQUEST_CROP returns. Every displayed bitmap first passes
 * through BitmapCompressor.
 */
package com.alibaba.aliedu.activity.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.CorpImageActivity;
import com.alibaba.aliedu.activity.PhotoPickerActivity;
import com.alibaba.aliedu.contacts.common.BitmapCompressor;
import com.alibaba.aliedu.util.BitmapDecoder;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.OperatePopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoBaseActivity extends ContactsBaseActivity{
    private static final String TAG = PhotoBaseActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult branches on; 106 and 10001 are also handled there as
     * literals.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    private static final int REQUEST_PICK_IMAGE = 101;
    private static final int REQUEST_CROP = 200;

    /**
     * Select the file prefix and extension in createOutputFile.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * Set before the camera starts, read when its result returns, and overwritten by pick and
     * picker results.
     */
    protected Uri imageUri;

    /**
     * setPreviewBitmap writes into this view, so it must be set or restored before any image
     * result is handled.
     */
    private ImageView targetView;

    /**
     * Crop size in dp, scaled by density before cropping; 80 at density 2.0 gives 160px.
     */
    private int outputWidth = 80;
    private int outputHeight = 80;

    /**
     * The view passed in must be an ImageView, since it is cast; each popup item dismisses the
     * popup before launching.
     */
    protected void showImageSourceMenu(View view) {
        targetView = (ImageView)view;

        final OperatePopup popup = new OperatePopup(this, view);
        popup.addOperateItem(getString(R.string.alm_attachment_photo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                launchPhotoPicker();
            }
        });

        popup.addOperateItem(getString(R.string.alm_attachment_camara), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                launchCamera();
            }
        });

        popup.show();
    }

    /**
     * The target view and the image uri outlive a recreation while the picker or camera is open,
     * so the result that follows still has them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restoring by id works only if the view has an id in the recreated layout.
        if (targetView != null) {
            outState.putInt("targetViewId", targetView.getId());
        }
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("targetViewId")) {
            targetView = findViewById(savedInstanceState.getInt("targetViewId"));
        }
        // getParcelable yields null when imageUri was saved as null.
        imageUri = savedInstanceState.getParcelable("imageUri");
    }

    private void launchCamera() {
        Intent takePPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If the output file can't be created, this is null and the capture result later shows a
        // failure toast.
        imageUri = getOutputUri(TYPE_IMAGE);
        takePPicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Starts the camera only if some app handles the capture intent; otherwise a toast is
        // shown.
        if (takePPicture.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePPicture, REQUEST_CAPTURE_IMAGE);
        } else {
            ToastHelper.show("没有可用的相机");
        }

    }

    /**
     * 发起图片的选择
     */
    private void launchPhotoPicker(){
        // Requests one image with request code 106, which onActivityResult routes to
        // handlePickerResult.
        PhotoPickerActivity.startPicker(this, 1, 106);
    }

    private Uri getOutputUri(int type) {
        File outputFile = createOutputFile(type);
        return outputFile == null ? null : Uri.fromFile(outputFile);
    }

    private File createOutputFile(int type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "AliMail");
        if (!dir.exists()) {
            // If the directory can't be created, null is returned, and getOutputUri turns that
            // into a null Uri.
            if (!dir.mkdirs()) {
                Log.v(TAG, "failed to create directory");
                return null;
            }
        }

        File outputFile = null;
        // Names have one-second resolution (IMG_yyyyMMdd_HHmmss.jpg), so two captures within the
        // same second share a file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == TYPE_IMAGE) {
            outputFile = new File(dir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if (type == TYPE_VIDEO) {
            outputFile = new File(dir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        }

        // Stays null for any type other than TYPE_IMAGE or TYPE_VIDEO.
        return outputFile;
    }

    /**
     * The parameters shadow the fields; the crop output is written back to the same uri, and
     * return-data is false, so the result is read from that uri.
     */
    private void cropImage(Uri imageUri, int outputWidth, int outputHeight) {
        final Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", true);

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputWidth);
        intent.putExtra("outputY", outputHeight);

        intent.putExtra("scale", true);
        intent.putExtra("output", imageUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAPTURE_IMAGE:
                if (resultCode == RESULT_OK) {
                    if (imageUri != null) {
                        // A successful capture passes the file path to the image editor instead of
                        // showing it directly.
                        openImageEditor(imageUri.getPath());
                    } else {
                        ToastHelper.show("图像获取失败");
                    }
                } else if (resultCode == RESULT_CANCELED){
                    Log.v(TAG, "image capture cancel");
                } else {
                    ToastHelper.show("image get error");
                }
                break;

            case REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK && data != null) {
                    // The picked content URI is resolved to a file path through the MediaStore
                    // DATA column, converted back to a Uri, then cropped to a density-scaled
                    // square.
                    imageUri = BitmapDecoder.toUri(getPathFromUri(data.getData()));
                    cropImage(imageUri, scaleByDensity(outputWidth), scaleByDensity(outputHeight));
                }
                break;


            // Both codes go to the same picker handler.
            case 106:
        	case  10001:
                handlePickerResult(resultCode, data);
                break;

            case REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    if (imageUri != null) {
                        try {
                            // The bitmap is reloaded from imageUri because the crop wrote its
                            // output there; on an exception the trace is printed and the preview
                            // stays unchanged.
                            Bitmap bmp = MediaStore.Images.Media.
                                    getBitmap(this.getContentResolver(), imageUri);
                            setPreviewBitmap(bmp);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    /**
     * 打开图片编辑
     * @param filepath
     */
    private void openImageEditor(String filepath){
        //编辑器
        CorpImageActivity.startFromActivity(PhotoBaseActivity.this, filepath);
    }

    private void handlePickerResult(int resultCode, Intent data) {
        if(resultCode == RESULT_OK && data != null){
            String fileUrl = data.getStringExtra("fileUrl");
            // Decodes the file first, then rejects it if the path is empty or the decode failed;
            // imageUri is updated only on success.
            Bitmap bitmap = BitmapFactory.decodeFile(fileUrl);
            if(TextUtils.isEmpty(fileUrl) || bitmap == null){
                ToastHelper.show("图片获取失败");
                return;
            }
            imageUri = Uri.parse(fileUrl);
            setPreviewBitmap(bitmap);
        }
    }
    private int scaleByDensity(int pixel) {
        // The result is truncated; 80 at density 1.5 gives 120.
        return (int) (Email.getDensity() * pixel);
    }

    private String getPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // Reads the DATA column of the first row as the file path.
        Cursor actualImageCursor = managedQuery(contentUri, proj, null, null, null);

        int columnIndex = actualImageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        actualImageCursor.moveToFirst();
        String path = actualImageCursor.getString(columnIndex);

        return path;
    }

    protected void setPreviewBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Bitmaps are compressed before being shown; null is ignored.
            Bitmap targetBitmap = BitmapCompressor.compress(bitmap);
            targetView.setImageBitmap(targetBitmap);
        }
    }
}
