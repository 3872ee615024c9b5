/*
 * Checks the crop screen end to end: a 600×400 blue PNG is written to the app's cache,
 * CorpImageActivity opens on its path through the "url" extra, the clip view is sized and the use
 * action runs. The screen must then finish with RESULT_OK and a "fileUrl" extra naming a file that
 * exists.
 */
package com.alibaba.aliedu.me;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.CorpImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The head photo's crop screen: opened on a picked image, its "use" button saves the clip and
 * hands its path back to the screen that asked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class CropScreenTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void cropScreenReturnsTheSavedClip() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        // The PNG is fully written and the stream closed before the screen opens, so the activity
        // reads a complete file.
        FileOutputStream out = new FileOutputStream(source);
        picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CorpImageActivity.class)
                .putExtra("url", source.getAbsolutePath());
        CorpImageActivity crop = Robolectric.buildActivity(CorpImageActivity.class, intent).setup().get();
        View clipView = crop.findViewById(R.id.src_pic);
        // An exact 480×800 measure and layout give the clip view a frame to cut from before the
        // clip is taken.
        clipView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        clipView.layout(0, 0, 480, 800);
        // Calls the use button's handler directly, passing null for the clicked view.
        crop.onNextClick(null);

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(crop).getResultCode());
        String path = Shadows.shadowOf(crop).getResultIntent().getStringExtra("fileUrl");
        assertNotNull(path);
        assertTrue(new File(path).exists());
    }
}
