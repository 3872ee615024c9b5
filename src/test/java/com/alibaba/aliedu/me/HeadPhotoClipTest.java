/*
 * Tests two steps of the head photo without any screen flow. AlbumLoader.groupByFolder gets a
 * hand-built MatrixCursor of path and bucket-name columns and must return one list per bucket,
 * each in cursor order. ClipImageView, sized to 480×800 on a bare activity, must clip a square
 * whose side is the view width less a 20 dp padding on each side.
 */
package com.alibaba.aliedu.me;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.alibaba.aliedu.attachment.photo.AlbumLoader;
import com.alibaba.aliedu.crop.ClipImageView;
import com.alibaba.aliedu.photo.PhotoItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The head photo's pick and crop steps: the picker groups the media store's images by folder, and
 * the crop view returns the square inside its frame.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadPhotoClipTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void pickerGroupsImagesByFolderInQueryOrder() {
        // Camera's two rows are split by a Screenshots row, so grouping must gather rows that are
        // not adjacent; b.jpg comes first and must therefore lead the Camera list.
        MatrixCursor cursor = new MatrixCursor(new String[]{
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
        cursor.addRow(new Object[]{"/sdcard/DCIM/Camera/b.jpg", "Camera"});
        cursor.addRow(new Object[]{"/sdcard/Pictures/Screenshots/s.png", "Screenshots"});
        cursor.addRow(new Object[]{"/sdcard/DCIM/Camera/a.jpg", "Camera"});

        HashMap<String, ArrayList<PhotoItem>> folders = AlbumLoader.groupByFolder(cursor);
        assertEquals(2, folders.size());
        assertEquals(2, folders.get("Camera").size());
        // the first row of a folder is its cover
        assertEquals("/sdcard/DCIM/Camera/b.jpg", folders.get("Camera").get(0).getPath());
        assertEquals("/sdcard/Pictures/Screenshots/s.png", folders.get("Screenshots").get(0).getPath());
    }

    @Test
    public void clipReturnsTheSquareInsideTheFrame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClipImageView clip = new ClipImageView(activity);
        // The source is 400×300, not square; the clip must come back square anyway.
        clip.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        clip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        clip.layout(0, 0, 480, 800);

        Bitmap clipped = clip.clip();
        assertNotNull(clipped);
        assertEquals(clipped.getWidth(), clipped.getHeight());
        // The padding is 20 dp in pixels: at density 1.0 it is 20, so the side is 480 − 2 × 20 =
        // 440; the cast drops any fraction.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        assertEquals(480 - 2 * padding, clipped.getWidth());
    }
}
