/*
 * Wraps each subclass's content in a sliding container under a shared title bar, and adds a
 * progress dialog, soft-keyboard helpers and a photo-selection flow. onCreateView inflates the
 * frame and asks createContentView for the body; once the activity exists, slide events route back
 * here, and a completed swipe-away acts as a back press. The photo flow starts in showPhotoMenu,
 * leaves through the gallery picker or the camera, and returns in onActivityResult, which ends in
 * setPreviewBitmap. imageUri, mShowImage and imageView are written before an external screen opens
 * and read when its result comes back, so showPhotoMenu must run before any result arrives.
 */
package com.alibaba.aliedu.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.CorpImageActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.PhotoPickerActivity;
import com.alibaba.aliedu.activity.SlideView;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.view.SetupTitleBar;
import com.alibaba.aliedu.contacts.common.BitmapCompressor;
import com.alibaba.aliedu.util.BitmapDecoder;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.OperatePopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * app的fragment基类
 */
public class BaseSlideFragment extends UserTrackFragment implements View.OnClickListener, SlideView.Callback,
                                                          SetupTitleBar.OnTitleBarClickListener{

    /**
     * Root view returned by onCreateView; it gets this fragment as its slide callback only in
     * onActivityCreated.
     */
    private SlideView slideView;

    private ViewGroup contentView;

    private SetupTitleBar titleBar;

    /**
     * Kept after the first show so later shows reuse it; cleared on hide so the next show builds a
     * new one.
     */
    private Dialog loadingDialog;

    /**
     * Captured in onAttach and used by the back and keyboard helpers, so those must not run before
     * attach.
     */
    protected Activity mActivity;

    private View topBottomLine;

    /**
     * Built lazily on the first showPhotoMenu call and reused afterwards.
     */
    private OperatePopup photoMenu = null;

    // 拍照请求码
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    // 拾取照片请求码
    private static final int REQUEST_PICK_IMAGE = 101;
    // 裁剪请求码
    private static final int REQUEST_CROP_IMAGE = 200;

    /**
     * Base crop edge before density scaling; getScaledSize turns 80 into 160 on a density of 2.0.
     */
    private int cropWidth = 80;
    private int cropHeight = 80;

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    /**
     * Location of the photo being processed; launchCamera, the crop step and handlePickResult each
     * overwrite it.
     */
    protected Uri imageUri;
    private boolean mShowImage;
    private ImageView imageView;

    public static final String TAG = "BaseFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        slideView = (SlideView) inflater.inflate(R.layout.edu_base_slide_fragment, null);

        contentView = (ViewGroup) slideView.findViewById(R.id.view_content);

        titleBar = FileTypeUtils.findChildView(slideView, R.id.title_bar);

        titleBar.setOnTitleBarClickListener(this);

        this.topBottomLine = titleBar.findViewById(R.id.top_bottom_line);

        // The returned view is added to the content area at full size in both directions.
        View childView = createContentView(inflater, contentView, savedInstanceState);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        contentView.addView(childView, params);

        return slideView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here rather than in onCreateView, so slide callbacks start only after the
        // activity is created.
        slideView.setCallback(this);
    }

    /**
     * Subclasses override this to supply the body view; the base returns null.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public boolean canSlide(float moveX, float moveY) {
        return true;
    }

    @Override
    public void onSlideStart() {
    }

    @Override
    public void onViewDissmissed(View dissmissedView) {
        // Only dismissal of the whole slide container counts as leaving the screen, and it reuses
        // the activity's back handling.
        if (dissmissedView instanceof SlideView) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onBackClick(View view) {
        mActivity.onBackPressed();
    }

    @Override
    public void onNextClick(View view) {
    }

    @Override
    public void onLeftNextClick(View view) {
    }

    public void setTitleBarButtons(int leftResId, int centerResId, int rightResId) {
        titleBar.setTitleResIds(leftResId, centerResId, rightResId, this);
    }

    public void setTitleBarTexts(String leftText, String centerText, String rightText) {
        titleBar.setTitles(leftText, centerText, rightText, this);
    }

    public void setTitleBarTextsFour(String leftText, String centerText, String rightText, String leftNext) {
        titleBar.setTitlesWithLeftNext(leftText, centerText, rightText, leftNext, this);
    }

    public void setTitleBarEnabled(boolean enabled) {
        titleBar.setNextEnabled(enabled);
    }

    public void setTitleText(String title) {
        titleBar.setTitleText(title);
    }

    public void showTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
    }

    public void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    public void setRightText(String rightText) {
        titleBar.setBackText(rightText);
    }

    public void setLeftText(String leftText) {
        titleBar.setBackTextPlain(leftText);
    }

    public void setTitleResource(int res) {
        titleBar.setBackPlaceholder(res);
    }

    public void setRightVisible(boolean show) {
        titleBar.setBackVisible(show);
    }

    public void setLeftIcon(Drawable drawable) {
        titleBar.setNextIcon(drawable);
    }

    public void setRightIcon(Drawable drawable) {
        titleBar.setLeftNextIcon(drawable);
    }

    public void startTitleBarAnimation(Animation animation) {
        titleBar.setNextAnimation(animation);
    }

    public void setTitleBarBackground(int colorRes) {
        titleBar.setTitleColor(colorRes);
    }

    public void setItemEnabled(int id, boolean enable) {
        titleBar.setBackIconRes(id, enable);
    }

    public View getTitleBarCustomView() {
        return titleBar.getNextButton();
    }

    /**
     * 显示或隐藏关闭按钮
     */
    public void setCloseVisible(boolean visible) {
        // Makes the same title bar call as setTitleBarEnabled, so both change one shared state.
        titleBar.setNextEnabled(visible);
    }

    /**
     * 显示或取消进度条
     */
    public void toggleProgress(boolean show) {
        toggleProgressWithMessage(show, null);
    }

    /**
     * 显示或取消带消息的进度条
     */
    public void toggleProgressWithMessage(boolean show, String message) {
        // Fixes the timeout at 3000, so toggleProgress(true) passes a null message and 3000.
        toggleProgressWithDuration(show, message, 3000);
    }

    /**
     * 显示或取消带消息的进度条
     */
    public void toggleProgressWithDuration(boolean show, String message, int duration) {
        try {
            if (show) {
                // The message and duration matter only when the dialog is created; re-showing an
                // existing dialog keeps its original settings until a hide clears it.
                if (null == loadingDialog) {
                    loadingDialog = SetupUtil.showTimedDialog(getActivity(), message, duration);
                } else {
                    loadingDialog.show();
                }
            } else {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        } catch (Exception e) {
            // Any failure to show or dismiss is only printed, so callers are never interrupted by
            // it.
            e.printStackTrace();
        }
    }

    // 弹出输入法
    public void showKeyboard(final View view) {
        // Sleeps about 200 ms on a worker thread, then posts the request back to the UI thread, so
        // the caller is not blocked. If the sleep is interrupted, the keyboard is not shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) mActivity.getApplicationContext()
                                                                                   .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(view, 0);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 隐藏键盘
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mActivity.getApplicationContext()
                                                               .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for the hide to
        // take effect.
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
    }

    protected void showPhotoMenu(View anchor, boolean showImage) {
        mShowImage = showImage;
        // The anchor must be an ImageView, or this cast throws; the chosen image is later drawn
        // into it.
        imageView = (ImageView) anchor;
        // The popup keeps the anchor it was built with; later calls update imageView and
        // mShowImage but reuse that first popup.
        if (photoMenu == null) {
            photoMenu = new OperatePopup(getActivity(), anchor);
            photoMenu.addOperateItem(getString(R.string.alm_attachment_photo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each item dismisses the menu before opening the next screen.
                    getPhotoMenu().dismiss();
                    pickImageFromGallery();
                }
            });

            photoMenu.addOperateItem(getString(R.string.alm_attachment_camara), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoMenu().dismiss();
                    launchCamera();
                }
            });
        }
        photoMenu.show();
    }

    protected OperatePopup getPhotoMenu() {
        return photoMenu;
    }

    protected void setPhotoMenu(OperatePopup photoMenu) {
        this.photoMenu = photoMenu;
    }

    /**
     * 启动系统相机
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 调用系统的拍照功能
        imageUri = getOutputUri(TYPE_IMAGE);
        if (intent != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
        } else {
            // Shown when no installed app can handle the capture intent.
            ToastHelper.show("没有可用的相机");
        }
    }
    private void pickImageFromGallery() {
        // 单选图片，结果以请求码106返回
        PhotoPickerActivity.startPicker(this, 1, 106);
    }
    private Uri getOutputUri(int mediaType) {
        File folder = createOutputFile(mediaType);
        // Null when the output directory cannot be created.
        if (folder == null) {
            return null;
        }
        return Uri.fromFile(folder);
    }

    private File createOutputFile(int mediaType) {
        File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "AliMail");
        File returnFile = null;
        // Creates the public Pictures/AliMail folder on first use; if that fails, null propagates
        // up through getOutputUri.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            Log.v(TAG, "failed to create directory");
            return returnFile;
        }
        // 创建临时文件
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = timeStampFormat.format(new Date());
        if (mediaType == TYPE_IMAGE) {
            returnFile = new File(outputDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (mediaType == TYPE_VIDEO) {
            returnFile = new File(outputDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }
        return returnFile;
    }
    private void cropImage(Uri uri, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        // Aspect 1:1 requests a square crop sized outputX by outputY.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // The output goes back to the input uri, so the cropped image replaces the source file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // With no bitmap in the result intent, the crop branch reloads the image from imageUri.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed below are ignored.
        switch (requestCode) {
            case REQUEST_CAPTURE_IMAGE: // 拍照
                if (resultCode == Activity.RESULT_OK) {
                    if (imageUri != null) {
                        // Hands the captured file to the image editor instead of showing it
                        // directly.
                        openImageEditor(imageUri.getPath());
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
                    Uri uri = data.getData();
                    // Converts the content uri to a file path and back into a uri, so the crop
                    // reads and writes a file location.
                    imageUri = BitmapDecoder.toUri(getImagePath(uri));
                    // Crops to the density-scaled base size, for example 80 becomes 120 at a
                    // density of 1.5.
                    cropImage(imageUri, getScaledSize(cropWidth), getScaledSize(cropHeight));
                }
                break;
            // Results from the picker started in pickImageFromGallery, and code 10001, share one
            // handler.
            case 106:
			case 10001:
                // 图片选择结果
                handlePickResult(resultCode,data);
                break;
            case REQUEST_CROP_IMAGE:
                if (resultCode == Activity.RESULT_OK && imageUri != null) {
                    try {
                        // Reloads the cropped image from imageUri, the same uri the crop wrote to.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                        setPreviewBitmap(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
    /**
     * 调用图片编辑器
     */
    private void openImageEditor(String source) {
        CorpImageActivity.startFromFragment(this, source);
    }

    /**
     * 处理选取图片结果
     */
    private void handlePickResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            String filepath = data.getStringExtra("fileUrl");
            // Decodes before validating, and succeeds only when the path is non-empty and the file
            // decodes to a bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            if (!TextUtils.isEmpty(filepath) && bitmap != null) {
                // The raw file path is stored as the uri, so imageUri now has no scheme.
                imageUri = Uri.parse(filepath);
                setPreviewBitmap(bitmap);
            } else {
                ToastHelper.show("图片获取失败");
            }
        }
    }
    private int getScaledSize(int size) {
        // Truncates rather than rounds, for example 1.33 times 80 is 106.4, which becomes 106.
        float scale = Email.getDensity();
        // The cast applies to the product, so a density of 1.5 with size 80 gives 120, and 3.0
        // gives 240.
        return (int) (scale * size);
    }

    private String getImagePath(Uri imageUri) {
        String path = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        // The activity manages the cursor's lifecycle; only the first row's data column is read.
        Cursor cursor = getActivity().managedQuery(imageUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        path = cursor.getString(column_index);
        return path;
    }
    protected void setPreviewBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Compresses first, and shows the result in the anchor from showPhotoMenu only when
            // that call asked for it; null input does nothing.
            Bitmap scaledBitmap = BitmapCompressor.compress(bitmap);
            if (mShowImage) {
                imageView.setImageBitmap(scaledBitmap);
            }
        }
    }
}
