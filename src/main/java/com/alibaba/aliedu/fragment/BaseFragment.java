/*
 * Base fragment with a shared image-attachment flow and soft-keyboard helpers. showAttachmentMenu
 * remembers the target ImageView and opens a popup, built once, that offers a photo picker or the
 * camera. The camera writes to a timestamped file under the public Pictures directory whose Uri is
 * kept in photoUri. onActivityResult passes each result on to an in-app crop screen, a system crop
 * intent or a picked-file decode, and showBitmap compresses the image and puts it into the
 * remembered ImageView when the menu was opened with showImage true.
 */
package com.alibaba.aliedu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.ActionBarListener;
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

public class BaseFragment extends UserTrackFragment implements View.OnClickListener {
    public static final String TAG = "BaseFragment";

    /**
     * Request codes handled in onActivityResult; capture and crop activities are also started with
     * theirs.
     */
    private static final int REQUEST_CAPTURE = 100;
    private static final int REQUEST_PICK_IMAGE = 101;
    private static final int REQUEST_CROP = 200;

    /**
     * Crop edge before scaling; scaleSize turns it into pixels for the system crop intent.
     */
    private int cropWidth = 80;
    private int cropHeight = 80;

    /**
     * Target of showBitmap, replaced by each showAttachmentMenu call; showImage decides whether
     * the result is put into it.
     */
    private ImageView imageView;
    private boolean showImage;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Uri of the current image (the capture file, the picked image or the picker's path), read by
     * onActivityResult after the other activity returns.
     */
    protected Uri photoUri;

    /**
     * Set only when the host activity implements ActionBarListener; otherwise null.
     */
    protected ActionBarListener actionBarListener;

    private OperatePopup attachmentMenu = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ActionBarListener) {
            actionBarListener = (ActionBarListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
    }

    protected void showAttachmentMenu(View view, boolean showImage) {
        this.showImage = showImage;
        imageView = (ImageView) view;
        // The popup is created once and reused, so later calls keep the first anchor view while
        // imageView points to the new view.
        if (attachmentMenu == null) {
            attachmentMenu = new OperatePopup(getActivity(), view);
            attachmentMenu.addOperateItem(getString(R.string.alm_attachment_photo), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismisses through the getter, so a menu replaced by setAttachmentMenu is the
                    // one dismissed.
                    getAttachmentMenu().dismiss();
                    pickPhoto();
                }
            });
            attachmentMenu.addOperateItem(getString(R.string.alm_attachment_camara), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAttachmentMenu().dismiss();
                    capturePhoto();
                }
            });

        }

        attachmentMenu.show();

    }

    protected OperatePopup getAttachmentMenu() {
        return attachmentMenu;
    }

    protected void setAttachmentMenu(OperatePopup attachmentMenu) {
        this.attachmentMenu = attachmentMenu;
    }

    private void capturePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Set before checking for a camera app; it is null when the directory can't be made, and a
        // RESULT_OK capture then shows an error toast.
        photoUri = getMediaUri(MEDIA_TYPE_IMAGE);
        // resolveActivity returns null when no app handles the capture intent, and a toast is
        // shown instead.
        if (intent != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } else {
            ToastHelper.show("没有可用的相机");
        }

    }

    private void pickPhoto() {
        // Starts the picker with request code 106, which onActivityResult hands to onPhotoPicked.
        PhotoPickerActivity.startPicker(this, 1, 106);
    }

    private Uri getMediaUri(int mediaType) {
        File file = createMediaFile(mediaType);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Returns null when the directory can't be created or the type is neither image nor video.
     */
    private File createMediaFile(int type) {
        File file = null;
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AliMail");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.v(TAG, "failed to create directory");
                return file;
            }
        }

        // Names carry the time only to the second, so two captures in the same second get the same
        // path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            file = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            file = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }
        return file;
    }

    /**
     * Asks a system crop activity for a square crop of outputX by outputY written back over the
     * same uri instead of returned as data, so REQUEST_CROP reads the result from photoUri.
     */
    private void cropImage(Uri uri, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    if (photoUri != null) {
                        // Camera output goes to the in-app crop screen by file path, not to the
                        // system crop intent.
                        startImageCrop(photoUri.getPath());
                    } else {
                        ToastHelper.show("图像获取失败");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.v(TAG, "image capture cancel");
                } else {
                    ToastHelper.show("image get error");
                }
                break;
            case REQUEST_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // 压缩进行裁剪
                    photoUri = BitmapDecoder.toUri(getPathFromUri(data.getData()));
                    cropImage(photoUri, scaleSize(cropWidth), scaleSize(cropHeight));

                }
                break;
            case REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK && photoUri != null) {
                    try {
                        // A failure to read the cropped image is only printed, leaving the
                        // ImageView unchanged.
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
                        showBitmap(bm);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Both codes are treated as photo-picker results.
            case 106:
            case 10001:
                onPhotoPicked(resultCode, data);
                break;
        }
    }

    private void startImageCrop(String path) {
        CorpImageActivity.startFromFragment(this, path);
    }

    private void onPhotoPicked(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The picker returns a file path in the fileUrl extra; it is decoded before the path
            // is checked, and both the path and the bitmap must be present.
            String path = data.getStringExtra("fileUrl");
            Bitmap bm = BitmapFactory.decodeFile(path);
            if (!TextUtils.isEmpty(path) && bm != null) {
                photoUri = Uri.parse(path);
                showBitmap(bm);
            } else {
                ToastHelper.show("图片获取失败");
            }
        }
    }

    private int scaleSize(int size) {
        // The product is truncated after multiplying. With size
        // 80, density 1.5 gives 120, and density 3.0 gives 240.
        return (int) (Email.getDensity() * size);
    }

    /**
     * Queries the DATA column for the uri and returns the first row's value; managedQuery ties the
     * cursor to the activity.
     */
    private String getPathFromUri(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        @SuppressWarnings("deprecation")
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    protected void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Compression runs even when showImage is false, but the result is shown only when it
            // is true.
            Bitmap compressBitmap = BitmapCompressor.compress(bitmap);
            if (showImage) {
                imageView.setImageBitmap(compressBitmap);
            }
        }
    }

    /**
     * Waits 200 ms on a new thread, then shows the keyboard for v on the UI thread; if the
     * fragment has been detached by then, nothing happens.
     */
    public void showSoftInput(final View v) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    Thread.sleep(200);
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) activity
                                    .getApplicationContext().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, 0);
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void hideSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the view's application window token, so v must be attached to a window.
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }
}
