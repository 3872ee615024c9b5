package com.alibaba.aliedu.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view for clipping a head photo: a square frame sits in the middle of the view, the picture
 * behind it can be dragged and pinched, and clip() returns the part of the picture inside the
 * frame.
 */
public class ClipImageView extends ImageView {

    /** Gap between the frame and the left and right edges of the view, in dp. */
    private static final int FRAME_PADDING_DP = 20;

    private final Matrix matrix = new Matrix();
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();

    private float lastX;
    private float lastY;
    private float lastSpacing;
    private boolean pinching;
    private boolean placed;

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        maskPaint.setColor(0xaa000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        placed = false;
        placeImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int padding = (int) (FRAME_PADDING_DP * getResources().getDisplayMetrics().density);
        int side = Math.min(w, h) - 2 * padding;
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        placed = false;
        placeImage();
    }

    /**
     * Scales the picture so it just covers the frame and centres it on the frame.
     */
    private void placeImage() {
        Drawable drawable = getDrawable();
        if (placed || drawable == null || frame.width() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return;
        }
        float scale = Math.max(frame.width() * 1f / dw, frame.height() * 1f / dh);
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(frame.centerX() - dw * scale / 2, frame.centerY() - dh * scale / 2);
        setImageMatrix(matrix);
        placed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                pinching = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(event);
                pinching = lastSpacing > 10f;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() > 1) {
                    float newSpacing = spacing(event);
                    if (newSpacing > 10f) {
                        float factor = newSpacing / lastSpacing;
                        matrix.postScale(factor, factor, frame.centerX(), frame.centerY());
                        lastSpacing = newSpacing;
                    }
                } else if (!pinching) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                keepFrameCovered();
                setImageMatrix(matrix);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger drags from where it is now.
                pinching = false;
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Scales the picture up when it became smaller than the frame, and moves it back so no edge of
     * the frame shows empty space.
     */
    private void keepFrameCovered() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        if (rect.width() < frame.width() || rect.height() < frame.height()) {
            float factor = Math.max(frame.width() / rect.width(), frame.height() / rect.height());
            matrix.postScale(factor, factor, frame.centerX(), frame.centerY());
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        float dx = 0;
        float dy = 0;
        if (rect.left > frame.left) {
            dx = frame.left - rect.left;
        } else if (rect.right < frame.right) {
            dx = frame.right - rect.right;
        }
        if (rect.top > frame.top) {
            dy = frame.top - rect.top;
        } else if (rect.bottom < frame.bottom) {
            dy = frame.bottom - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Darkens everything outside the frame, then outlines the frame.
        canvas.drawRect(0, 0, w, frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, w, h, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * Returns the part of the picture inside the frame, at the size the frame has on screen, or
     * null when there is no picture or the view has not been laid out.
     */
    public Bitmap clip() {
        Drawable drawable = getDrawable();
        if (drawable == null || frame.width() <= 0 || frame.height() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-frame.left, -frame.top);
        canvas.concat(matrix);
        drawable.draw(canvas);
        return bitmap;
    }
}
