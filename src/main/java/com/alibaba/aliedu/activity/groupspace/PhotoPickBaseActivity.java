/*
 * Base activity that lets the user add photos from the album picker or the camera, keeping a
 * running count against a limit of nine. showPickerMenu opens a popup whose two items start
 * AttachmentPhotoListActivity with request code 30 or the camera with request code 31.
 * onActivityResult turns either result into selectedUris, readable through getSelectedUris, and
 * adds their number to the count. increaseSelectedCount, decreaseSelectedCount and canRefresh
 * change the count directly.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.attachment.photo.AttachmentPhotoListActivity;
import com.alibaba.aliedu.view.OperatePopup;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickBaseActivity extends AliEduActionBarBaseActivity {
    /**
     * Kept so a back press can dismiss the popup while it is showing.
     */
    protected OperatePopup actionSheet;

    /**
     * Target file handed to the camera. It is used on return when the camera sends back no data
     * URI.
     */
    protected File cameraFile;
    private static final int maxSelectCount = 9;
    /**
     * Photos counted so far against maxSelectCount; the difference is how many the picker may
     * return.
     */
    private int selectedCount = 0;
    private ArrayList<Uri> selectedUris;

    protected void showPickerMenu(View v) {
        final OperatePopup popup = new OperatePopup(this, v);
        actionSheet = popup;
        popup.addOperateItem(getResources().getString(R.string.aliedu_open_alibum), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                hideKeyboard();
                final Intent intent = new Intent(PhotoPickBaseActivity.this, AttachmentPhotoListActivity.class);
                intent.putExtra("max_picture_threshold", true);
                intent.putExtra("send_pic", true);
                // The picker is told the remaining room, e.g. with 3 already counted it may return
                // at most 6.
                intent.putExtra("extra_max_select_count", maxSelectCount - selectedCount);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivityForResult(intent, 30);
                overridePendingTransition(R.anim.enter_bottom, 0);
            }
        });
        popup.addOperateItem(getResources().getString(R.string.aliedu_camera), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                hideKeyboard();
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // The photo is written to the public Pictures directory, created if missing, under
                // a name built from the current time in milliseconds.
                File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!f.exists()) {
                    f.mkdirs();
                }
                cameraFile = new File(f, System.currentTimeMillis() + ".jpg");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                startActivityForResult(intent, 31);
            }
        });
        popup.show();
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when the input method is active and some view has focus,
        // since its window token is needed for the call.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 当actionsheet已经显示的时候，按返回，隐藏actionsheet，
        // 否则，走原来的逻辑
        if (actionSheet != null && actionSheet.isShowing()) {
            actionSheet.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            // Album result: the list is replaced by the URIs in EXTRA_STREAM, and their number is
            // added to the count. With no data the list stays empty and the count is unchanged.
            case 30:
                selectedUris = new ArrayList<Uri>();
                if (data != null) {
                    selectedUris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    selectedCount = selectedCount + selectedUris.size();
                }
                break;
            // Camera result: on RESULT_OK the saved cameraFile is used when the intent carries no
            // data URI, and is then cleared; otherwise the returned URI is used. The count grows
            // by the number of URIs added, one or zero.
            case 31:
                selectedUris = new ArrayList<Uri>();
                if(resultCode == RESULT_OK) {
                    selectedUris = new ArrayList<Uri>();
                    if ((data == null || data.getData() == null) && cameraFile != null) {
                        selectedUris.add(Uri.fromFile(cameraFile));
                        cameraFile = null;
                    } else if (data != null && data.getData() != null){
                        selectedUris.add(data.getData());
                    }
                    selectedCount = selectedCount + selectedUris.size();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the list from the latest result. Each result replaces it, and it is null before any
     * result.
     */
    public ArrayList<Uri> getSelectedUris(){
        return selectedUris;
    }

    public void decreaseSelectedCount(int count){
         selectedCount = selectedCount - count;
    }

    public void increaseSelectedCount(int count){
        selectedCount = selectedCount + count;
    }
    /**
     * Resets the count to zero, so the next album pick may return all nine photos.
     */
    public void canRefresh(){
        selectedCount = 0;
    }
}
