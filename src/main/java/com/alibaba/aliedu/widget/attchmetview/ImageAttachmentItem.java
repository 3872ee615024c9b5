/*
 * Pager page that shows either a zoomable PhotoView with a bitmap or a progress bar while none is
 * available. Both children are looked up in onFinishInflate, so the item must be inflated from a
 * layout that contains image_view and progressBar before setBitmap or setOnPhotoTapListener is
 * called.
 */
package com.alibaba.aliedu.widget.attchmetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.photo.PhotoView;
import com.alibaba.aliedu.photo.PhotoViewAttacher;

public class ImageAttachmentItem extends FrameLayout {
    private PhotoView imageView;
    private ProgressBar progressBar;

    public ImageAttachmentItem(Context context) {
        super(context);
    }

    public ImageAttachmentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageAttachmentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can only be found after inflation has added them, which is why lookup happens
        // here and not in the constructors.
        imageView = (PhotoView) findViewById(R.id.image_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap hides the image and shows the spinner; a non-null one does the reverse.
        // null is still passed to setImageBitmap, clearing any earlier image.
        imageView.setVisibility(bitmap == null ? GONE : VISIBLE);
        progressBar.setVisibility(bitmap == null ? VISIBLE : GONE);
        imageView.setImageBitmap(bitmap);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        // Tap handling belongs to the PhotoView; the item only passes the listener through.
        imageView.setOnPhotoTapListener(listener);
    }
}
