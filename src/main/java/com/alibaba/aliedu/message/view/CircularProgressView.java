/*
 * Draws a circular arc whose shape is set by ValueAnimator callbacks. Those callbacks write the
 * shared fields startAngle, sweep, offset and animatedProgress and then invalidate, and onDraw
 * only reads those fields. Styled attributes choose the mode. In determinate mode the arc grows
 * from zero to progress while its start point swings once around the circle. In indeterminate mode
 * a chain of per-segment animator sets grows and shrinks the arc, then rebuilds itself when it
 * ends. onMeasure must run before onDraw because it builds the square bounds the arc is drawn in,
 * and attaching or detaching the window stops and resumes the indeterminate chain.
 */
package com.alibaba.aliedu.message.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.alibaba.aliedu.AppAttrs;
import com.alibaba.aliedu.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Circular progress bar
 */
public class CircularProgressView extends View {
    private int color;
    private float progress;
    private int strokeWidth;
    private float max;
    private int duration;
    private int segments;
    private boolean indeterminate;
    private boolean autoStart;

    private Paint paint;

    private ValueAnimator rotateAnimator, progressAnimator;
    private AnimatorSet animatorSet;
    /**
     * Set only when detaching cancels an indeterminate set that had started, so attaching again
     * restarts animations only in that case.
     */
    private boolean stoppedOnDetach;
    /**
     * Angles in degrees written by the animators; offset is added to startAngle only in
     * indeterminate mode, where it turns the whole growing and shrinking arc around the circle.
     */
    float startAngle, sweep, offset;
    /**
     * Value that the determinate arc is drawn with, animated from 0 up to progress so the bar
     * fills in rather than jumping.
     */
    private float animatedProgress;
    private int size = 0;
    private RectF bounds;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.CircularProgressView, defStyleAttr, 0);
        attributes.recycle();

        // Attributes are read by position in the styleable array; the second arguments are the
        // defaults used when the layout leaves a value out, e.g. max 100, stroke 4 px, duration
        // 4000 ms and 3 segments.
        attributes = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.CircularProgressView, defStyleAttr, 0);

        progress = attributes.getFloat(0, 0);
        max = attributes.getFloat(1, 100);
        strokeWidth = attributes.getDimensionPixelSize(4, 4);
        indeterminate = attributes.getBoolean(5, false);
        autoStart = attributes.getBoolean(6, true);

        color = attributes.getColor(3,
                getResources().getColor(R.color.material_blue_500));

        duration = attributes.getInteger(2, 4000);
        segments = attributes.getInteger(7, 3);

        attributes.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With autoStart (default true) animations begin in the constructor, before the view is
        // measured; the callbacks only set fields and invalidate, so bounds are not needed yet.
        if (autoStart) {
            restartAnimations();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int horizontalMeasureExtra = getPaddingLeft() + getPaddingRight();
        int verticalMeasureExtra = getPaddingTop() + getPaddingBottom();

        int width = getMeasuredWidth() - horizontalMeasureExtra;
        int height = getMeasuredHeight() - verticalMeasureExtra;

        // The arc must be a circle, so the content box is squared to its smaller side. Example:
        // measured 200x150 with 10 px padding on every side gives 180x130 of content, size 130,
        // and a final view of 150x150.
        size = width >= height ? height : width;

        setMeasuredDimension(size + horizontalMeasureExtra, size + verticalMeasureExtra);

        // Create the bounds of the canvas
        int hPadding = getPaddingLeft();
        int vPadding = getPaddingTop();

        // Inset by half the stroke so the stroke stays inside the square; with strokeWidth 4 and
        // padding 10 the example gives bounds from 12,12 to 138,138. strokeWidth / 2 is integer
        // division, so an odd width rounds the inset down.
        bounds = new RectF(strokeWidth / 2 + hPadding,
                strokeWidth / 2 + vPadding,
                hPadding + size - strokeWidth / 2,
                vPadding + size - strokeWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the progress indicator
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.BUTT);

        float currentProgress;

        // In edit mode the arc is drawn straight from progress, skipping the animated value. The
        // fraction progress/max is mapped to degrees, so 25 of 100 gives a 90 degree arc.
        if (isInEditMode()) {
            currentProgress = (progress / max) * 360f;
        } else {
            currentProgress = (animatedProgress / max) * 360f;
        }

        // Determinate mode ignores sweep and offset; indeterminate mode ignores progress and max.
        if (!indeterminate) {
            canvas.drawArc(bounds, startAngle, currentProgress, false, paint);
        } else {
            canvas.drawArc(bounds, startAngle + offset, sweep, false, paint);
        }
    }

    public final void restartAnimations() {
        // Cancel any active animations
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }

        if (!indeterminate) {
            // Determinate: the start point swings once from the top (-90 degrees) through a full
            // turn over 5 s, slowing toward the end, while the arc grows from 0 to progress in 500
            // ms.
            startAngle = -90;

            rotateAnimator = ValueAnimator.ofFloat(-90, 270);
            rotateAnimator.setDuration(5000);
            rotateAnimator.setInterpolator(new DecelerateInterpolator(2f));
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    startAngle = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            rotateAnimator.start();

            // Reset so each restart fills the arc again from empty.
            animatedProgress = 0;

            progressAnimator = ValueAnimator.ofFloat(animatedProgress, progress);
            progressAnimator.setDuration(500);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedProgress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            progressAnimator.start();
        } else {
            // Indeterminate: each cycle begins as a 15 degree arc at the top.
            startAngle = -90f;
            sweep = 15f;

            animatorSet = new AnimatorSet();
            // Holds the previous segment's set so each new one is chained after it, making the
            // segments run one after another.
            AnimatorSet set = null;

            for (int i = 0; i < segments; i++) {
                // With 3 segments, maxSweep is 360*2/3+15 = 255, and each segment's head starts
                // 240 degrees further round: -90, 150, 390. Each of the two phases lasts
                // duration/segments/2, which is 4000/3/2 = 666 ms by integer division.
                final float maxSweep = 360f * (segments - 1) / segments + 15f;
                final float newStartAngle = -90f + (maxSweep - 15f) * i;

                // First phase: the head grows the arc from 15 to maxSweep degrees.
                ValueAnimator sweepAnimator = ValueAnimator.ofFloat(15, maxSweep);
                sweepAnimator.setDuration(duration / segments / 2);
                sweepAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
                sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        sweep = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });

                // Offset turns the whole arc forward 720/segments degrees per segment, half in
                // each phase, e.g. 0 to 120 and then 120 to 240 for segment 0 of 3. It never
                // invalidates because it runs alongside an animator that does.
                ValueAnimator offsetAnimator = ValueAnimator.ofFloat(720f * i / segments, (720f * (i + 0.5f) / segments));
                offsetAnimator.setDuration(duration / segments / 2);
                offsetAnimator.setInterpolator(new LinearInterpolator());
                offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        offset = (float) animation.getAnimatedValue();
                    }
                });

                // Second phase: the tail catches up. The start angle moves by maxSweep-15, and
                // sweep is derived so the head stays fixed. For segment 0 of 3, startAngle -90
                // gives sweep 255 and startAngle 150 gives 255-150-90 = 15.
                ValueAnimator startAngleAnimator = ValueAnimator.ofFloat(newStartAngle, newStartAngle + maxSweep - 15f);
                startAngleAnimator.setDuration(duration / segments / 2);
                startAngleAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
                startAngleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        startAngle = (float) animation.getAnimatedValue();
                        sweep = maxSweep - startAngle + newStartAngle;
                        invalidate();
                    }
                });

                ValueAnimator offsetAnimator2 = ValueAnimator.ofFloat((720f * (i + 0.5f) / segments), 720f * (i + 1) / segments);
                offsetAnimator2.setDuration(duration / segments / 2);
                offsetAnimator2.setInterpolator(new LinearInterpolator());
                offsetAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        offset = (float) animation.getAnimatedValue();
                    }
                });

                AnimatorSet currentSet = new AnimatorSet();
                // Within a segment the growth pair runs together, then the shrink pair starts
                // after it.
                currentSet.play(sweepAnimator).with(offsetAnimator);
                currentSet.play(startAngleAnimator).with(offsetAnimator2).after(offsetAnimator);

                AnimatorSet.Builder builder = animatorSet.play(currentSet);
                if (set != null) {
                    builder.after(set);
                }

                set = currentSet;
            }

            // When the whole chain ends normally it rebuilds and starts again, looping
            // indefinitely. A cancel first sets cancelled, so the end callback that follows it
            // does not restart the chain. Each new set gets its own listener and flag.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                boolean cancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        restartAnimations();
                    }
                }
            });

            animatorSet.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only what onDetachedFromWindow stopped, clearing the flag first.
        if (stoppedOnDetach) {
            stoppedOnDetach = false;
            restartAnimations();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the indeterminate set is checked here; determinate animators are left as they are.
        if (animatorSet != null && animatorSet.isStarted()) {
            animatorSet.cancel();
            stoppedOnDetach = true;
        }
        super.onDetachedFromWindow();
    }
}
