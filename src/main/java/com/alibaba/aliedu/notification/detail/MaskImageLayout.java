/*
 * Frame that inflates an image cell layout into itself and exposes its image view, progress bar
 * and percent text. The image setters forward to the inner ImageView. Touch handling forces the
 * pressed state on ACTION_DOWN and redraws whenever pressed state is sent to the children.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.aliedu.R;

public class MaskImageLayout extends FrameLayout {

    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView percentText;

    public MaskImageLayout(Context context) {
        this(context, null);
    }

    public MaskImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views as children of this frame, so the findViewById
        // lookups below search them.
        inflater.inflate(R.layout.notification_img_item, this, true);

        imageView = (ImageView) findViewById(R.id.image);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        percentText = (TextView) findViewById(R.id.percent);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Writes the value as text, for example 45 becomes "45%", and leaves both the progress bar and
     * the percent text GONE when the call returns.
     */
    public void setPercent(int percent) {
        if (percentText.getVisibility() != VISIBLE) {
            percentText.setVisibility(VISIBLE);
        }

        if (progressBar.getVisibility() != VISIBLE) {
            progressBar.setVisibility(VISIBLE);
        }

        this.percentText.setText(String.valueOf(percent) + "%");
        this.progressBar.setVisibility(GONE);
        this.percentText.setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super runs first so its return value is passed through unchanged.
        boolean ret = super.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Sets pressed on every ACTION_DOWN, whatever super returned.
            setPressed(true);
        }

        return ret;
    }

    @Override
    public void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // Redraws the frame itself whenever pressed state reaches the children.
        invalidate();
    }
}
