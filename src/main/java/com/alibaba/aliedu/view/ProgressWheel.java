package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round progress shown over a picture while it downloads: a turning arc until the size is
 * known, then an arc of {@code progress} degrees out of 360.
 */
public class ProgressWheel extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress = 0;
    private boolean mSpinning = false;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /** @param progress degrees of the circle done, 0 to 360 */
    public void setProgress(int progress) {
        mSpinning = false;
        mProgress = progress;
        invalidate();
    }

    public void startSpinning() {
        mSpinning = true;
        invalidate();
    }

    public boolean isSpinning() {
        return mSpinning;
    }

    public void stopSpinning() {
        mSpinning = false;
        mProgress = 0;
        invalidate();
    }

    public void resetCount() {
        mProgress = 0;
        invalidate();
    }

    /** Called when the page that holds the wheel is destroyed. */
    public void release() {
        stopSpinning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mPaint.getStrokeWidth();
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (mSpinning) {
            canvas.drawArc(mBounds, (SystemClock.uptimeMillis() / 3) % 360, 90, false, mPaint);
            postInvalidateDelayed(16);
        } else {
            canvas.drawArc(mBounds, -90, mProgress, false, mPaint);
        }
    }
}
