/*
 * Base activity that lets a subclass fill an ImageView with a photo chosen from a popup menu. One
 * item opens PhotoPickerActivity with request 106. The other starts the camera writing to a
 * timestamped file under the public Pictures/AliMail folder and passes the captured file to
 * CorpImageActivity, whose result comes back as 10001. Both 106 and 10001 end in handlePickResult,
 * which decodes the returned "fileUrl" path and hands the bitmap to setPhotoBitmap. photoUri is
 * shared across these steps and kept in the saved instance state. onActivityResult also handles
 * REQUEST_PICK and REQUEST_CROP, which send a media-store image through the system crop action and
 * read the result back from photoUri.
 */
package com.alibaba.aliedu.activity;

import android.app.Activity;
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
import com.alibaba.aliedu.contacts.common.BitmapCompressor;
import com.alibaba.aliedu.util.BitmapDecoder;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.OperatePopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AliEduPhotoBaseActivity extends AliEduActionBarBaseActivity {
    /**
     * Select the name prefix and extension in createOutputFile: IMG_ with .jpg, or VID_ with .mp4.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    private static final int REQUEST_CAPTURE = 100;
    private static final int REQUEST_PICK = 101;
    private static final int REQUEST_CROP = 200;

    private static final String TAG = AliEduPhotoBaseActivity.class.getSimpleName();


    /**
     * Holds the camera output target and is later replaced by the picked or cropped image; it is
     * saved and restored with the instance state under "photoUri".
     */
    protected Uri photoUri;

    /**
     * Base crop size before density scaling; at density 2.0, scaleByDensity(80) gives 160 pixels.
     */
    private int photoWidth = 80;
    private int photoHeight = 80;

    /**
     * Set on each showAttachmentMenu call; setPhotoBitmap changes imageView only when this is
     * true.
     */
    private boolean shouldSetImage;

    private ImageView imageView;

    private OperatePopup attachmentMenu = null ;

    /**
     * anchorView must be an ImageView because it is cast. The popup and its two listeners are
     * built only on the first call, so it stays tied to the first anchor. Later calls only update
     * shouldSetImage and imageView, then show the popup again.
     */
    protected void showAttachmentMenu(View anchorView, boolean shouldSetImage){
        this.shouldSetImage = shouldSetImage;
        imageView = (ImageView) anchorView;

        if (attachmentMenu == null) {
            attachmentMenu = new OperatePopup(this, anchorView);
            attachmentMenu.addOperateItem(getString(R.string.alm_attachment_photo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses whatever popup the field holds at click time, which includes one
                    // installed with setAttachmentMenu.
                    getAttachmentMenu().dismiss();
                    openPicker();
                }
            });
            attachmentMenu.addOperateItem(getString(R.string.alm_attachment_camara), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAttachmentMenu().dismiss();
                    canRefresh();
                }
            });

        }
        attachmentMenu.show();
    }
    protected OperatePopup getAttachmentMenu() {
        return attachmentMenu;
    }
    protected void setAttachmentMenu(OperatePopup oPopup) {
        this.attachmentMenu = oPopup;
    }
    /**
     * Sets photoUri before the camera starts so that the result handler knows which file was
     * written. The resolveActivity check keeps startActivityForResult from running when no camera
     * app exists. If the folder cannot be made, photoUri is null, and a successful capture then
     * shows the failure toast.
     */
    private void canRefresh() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = getOutputUri(TYPE_IMAGE);
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } else {
            ToastHelper.show("没有可用的相机");
        }
    }

    private void openPicker() {
        // 106 is the request code that onActivityResult sends to handlePickResult.
        PhotoPickerActivity.startPicker(this, 1, 106);
    }

    private Uri getOutputUri(int type){
        File file = createOutputFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Builds a File path but creates no file. It returns null if the folder is missing and cannot
     * be made, or if type is neither constant. Names are the prefix plus a yyyyMMdd_HHmmss
     * timestamp, so two captures in the same second get the same path.
     */
    private File createOutputFile(int type) {
        File mediaFile = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "AliMail");
        if(!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Log.v(TAG, "failed to create directory");
        }else{
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            if(type == TYPE_IMAGE){
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "IMG_"+ timeStamp + ".jpg");
            }else if(type == TYPE_VIDEO){
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "VID_"+ timeStamp + ".mp4");
            }

        }

        return mediaFile;
    }
    /**
     * Asks the system crop action for a 1:1 crop at the given output size, written back over
     * source. With return-data set to false, the REQUEST_CROP case reads the result from photoUri
     * instead of from the intent.
     */
    private void cropImage(Uri source, int outputWidth, int outputHeight){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source , "image/*");

        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", outputWidth);
        intent.putExtra("outputY", outputHeight);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, source);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoUri = savedInstanceState.getParcelable("photoUri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAPTURE:
                if(resultCode == Activity.RESULT_OK){
                    if (photoUri != null) {
                        // A successful capture passes the file path to CorpImageActivity; its
                        // result arrives later with request code 10001.
                        startCorp(photoUri.getPath());

                    }else{
                        ToastHelper.show("图像获取失败");
                    }
                }else if(resultCode == Activity.RESULT_CANCELED){
                    Log.v(TAG, "image capture cancel");
                }else{
                    ToastHelper.show("image get error");
                }
                break;
            case REQUEST_PICK:
                if(resultCode == Activity.RESULT_OK && data != null){
                    // Turns the media-store uri into a file path and back into a file uri, then
                    // crops it to a square; at density 1.5 that is 120 by 120.
                    photoUri = BitmapDecoder.toUri(getRealPathFromUri(data.getData()));
                    cropImage(photoUri,
                            scaleByDensity(photoWidth), scaleByDensity(photoHeight));
                }
                break;
            case REQUEST_CROP:
                // Reads the cropped image from photoUri, which cropImage set as the output target.
                if(resultCode == Activity.RESULT_OK && photoUri != null){
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                        setPhotoBitmap(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // 10001 comes from CorpImageActivity and 106 from the picker, and both return a
            // "fileUrl" extra. The cases fall through into default, which only breaks.
            case 10001:
            case 106:
                handlePickResult(resultCode,data);
            default:
                break;
        }
    }
    private void startCorp(String url){
        CorpImageActivity.startFromActivity(this , url);
    }

    /**
     * Decodes the path before checking it. On an empty path or a failed decode it shows a toast
     * and leaves photoUri unchanged; when resultCode is not RESULT_OK or data is null it does
     * nothing.
     */
    private void handlePickResult(int resultCode, Intent data){
        if(resultCode == Activity.RESULT_OK && data != null){
            String fileUri = data.getStringExtra("fileUrl");
            Bitmap bitmap = BitmapFactory.decodeFile(fileUri);
            if (TextUtils.isEmpty(fileUri) || bitmap == null) {
                ToastHelper.show("图片获取失败");
                return;
            }
            photoUri = Uri.parse(fileUri);
            setPhotoBitmap(bitmap);
        }
    }

    private int scaleByDensity(int pixels) {

        // The cast truncates: density 1.33 times 80 is 106.4, which becomes 106.
        return (int) (Email.getDensity() * pixels);
    }


    /**
     * Queries only the DATA column and reads it from the first row. managedQuery ties the cursor
     * to this activity's lifecycle, so it is not closed here.
     */
    private String getRealPathFromUri(Uri uri) {
        String filePath = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
        cursor.moveToFirst();
        filePath = cursor.getString(columnIndex);
        return filePath;
    }



    /**
     * Compresses any non-null bitmap, even when shouldSetImage is false, and shows the result only
     * if shouldSetImage is true. Subclasses can override this to use the bitmap differently.
     */
    protected void setPhotoBitmap(Bitmap bitmap){

        if (bitmap != null){
            Bitmap outputBitmap = BitmapCompressor.compress(bitmap);
            if (shouldSetImage){
               imageView.setImageBitmap(outputBitmap);
            }
        }
    }
}
