package com.alibaba.aliedu.message.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The tick of the success dialog: a short stroke down to the right, then a long one up to the
 * right. startTickAnimation draws the two strokes in over 750 ms.
 */
public class SuccessTickView extends View {

    private static final int TICK_COLOR = 0xFFA5DC86;
    private static final long TICK_DURATION = 750;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * How much of the tick is drawn, from 0 (nothing) to 1 (both strokes). A tick that is never
     * animated is drawn whole.
     */
    private float progress = 1f;

    public SuccessTickView(Context context) {
        super(context);
        init();
    }

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(TICK_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        paint.setStrokeWidth(Math.max(2f, w / 12f));
        // The short stroke is the first 40% of the animation, the long stroke the rest.
        float startX = w * 0.22f, startY = h * 0.52f;
        float cornerX = w * 0.42f, cornerY = h * 0.72f;
        float endX = w * 0.80f, endY = h * 0.30f;
        float shortPart = Math.min(1f, progress / 0.4f);
        canvas.drawLine(startX, startY, startX + (cornerX - startX) * shortPart,
                startY + (cornerY - startY) * shortPart, paint);
        if (progress > 0.4f) {
            float longPart = (progress - 0.4f) / 0.6f;
            canvas.drawLine(cornerX, cornerY, cornerX + (endX - cornerX) * longPart,
                    cornerY + (endY - cornerY) * longPart, paint);
        }
    }

    public void startTickAnimation() {
        progress = 0f;
        Animation tickAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                progress = interpolatedTime;
                invalidate();
            }
        };
        tickAnimation.setDuration(TICK_DURATION);
        startAnimation(tickAnimation);
    }
}
