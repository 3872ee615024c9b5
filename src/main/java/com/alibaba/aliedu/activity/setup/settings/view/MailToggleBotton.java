/*
 * Draws a ToggleButton as a rounded switch: a pill-shaped track plus a white circular knob with a
 * shadow. draw calls drawSwitch, which returns true, so the base draw is not reached. ThumbState
 * holds the geometry and knob position, and ensureThumbState builds it from the view size.
 * TouchState records the press, last and starting knob positions. A release without a drag toggles
 * the switch; a drag of more than 5 px moves the knob and, on release, sets the state by drag
 * direction. animateThumb then steps the knob on a background thread and posts redraws through a
 * Handler. The track colour blends from off to on while dragging or animating.
 */
package com.alibaba.aliedu.activity.setup.settings.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ToggleButton;

public class MailToggleBotton extends ToggleButton {

    /**
     * constant values *
     */
    private static final float TRACK_RATIO = (float) 1.8;
    /**
     * The knob radius as a fraction of the track end radius. With radius 20, the shadow circle is
     * 20*0.85-4 = 13 and the knob is 20*0.85-1 = 16.
     */
    private static final float KNOB_RATIO = (float) 0.85;

    /**
     * Each mask picks one 8-bit channel of an ARGB int at its own bit position, without shifting,
     * for the blend in computeTrackColor.
     */
    private static final int RED_MASK = 0x00ff0000;
    private static final int GREEN_MASK = 0x0000ff00;
    private static final int BLUE_MASK = 0x000000ff;

    static int OVERLAY_COLOR = 0x33FFFFFF;
    static int TRACK_ON_COLOR = 0xff5ece47;
    static int THUMB_COLOR = 0xffFFFFFF;
    static int TRACK_OFF_COLOR = 0xffc2c2c2;
    static int SHADOW_COLOR = 0xff555555;
    static int DISABLED_COLOR = 0xffcccccc;
    static int BORDER_COLOR = 0xffD8D8D8;
    /**
     * Null until the first draw. onTouchEvent checks it before reading the knob position.
     */
    private ThumbState thumbState;

    private TouchState touchState;
    /**
     * Set once a move goes more than 5 px from the press point; cleared on release.
     */
    private boolean dragging;
    /**
     * Set while the animation thread runs. While this or dragging is true, drawSwitch leaves x
     * alone instead of snapping it to the checked side.
     */
    private boolean animating;

    public MailToggleBotton(Context context) {
        super(context);
    }

    public MailToggleBotton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailToggleBotton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        boolean drawn = drawSwitch(canvas);
        if (!drawn) super.draw(canvas);
    }

    private boolean drawSwitch(Canvas canvas) {
        thumbState = ensureThumbState();


        /* determine thumb position */
        if (!dragging && !animating) {
            // At rest, the knob sits on the side that matches isChecked.
            thumbState.x = this.isChecked() ? thumbState.onX : thumbState.offX;
        }

        canvas.save();

        Paint paint = new Paint();

        // track
        paint.setAntiAlias(true);
        int trackColor = TRACK_OFF_COLOR;
        if (!dragging && !animating) {
            if (this.isChecked()) {
                trackColor = TRACK_ON_COLOR;
            }
        } else {
            trackColor = computeTrackColor();
        }
        paint.setColor(trackColor);
        canvas.drawPath(this.thumbState.trackPath, paint);

        // Drawing shadow
        paint.setStyle(Paint.Style.FILL);
        // The shadow circle is drawn in the track colour with a shadow offset 4 px down. The
        // larger white knob drawn next covers it, so mostly the shadow below shows.
        paint.setShadowLayer(3, 0, 4, SHADOW_COLOR);
        canvas.drawCircle(thumbState.clampedX(), thumbState.centerY, thumbState.radius * KNOB_RATIO - 4, paint);

        paint.clearShadowLayer();

        // Drawing thumb
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumbState.clampedX(), thumbState.centerY, thumbState.radius * KNOB_RATIO - 1, paint);

        return true;
    }

    private int computeTrackColor() {
        // progress is the knob's position from off to on as a fraction. For example, offX 84, onX
        // 116 and a clamped x of 100 give 16/32 = 0.5.
        float progress = (thumbState.clampedX() - thumbState.offX) / (thumbState.onX - thumbState.offX);
        int toRed = (TRACK_ON_COLOR & RED_MASK);
        int toGreen = (TRACK_ON_COLOR & GREEN_MASK);
        int toBlue = (TRACK_ON_COLOR & BLUE_MASK);
        int fromRed = (TRACK_OFF_COLOR & RED_MASK);
        int fromGreen = (TRACK_OFF_COLOR & GREEN_MASK);
        int fromBlue = (TRACK_OFF_COLOR & BLUE_MASK);

        // Each channel is interpolated while still at its bit position and masked back into place.
        // At progress 0.5, red goes from 0xc20000 toward 0x5e0000 and lands at 0x900000.
        int newRed = (int) (fromRed + progress * (toRed - fromRed)) & RED_MASK;
        int newGreen = (int) (fromGreen + progress * (toGreen - fromGreen)) & GREEN_MASK;
        int newBlue = (int) (fromBlue + progress * (toBlue - fromBlue)) & BLUE_MASK;

        // Alpha is forced to fully opaque.
        int sum = (0xFF000000 | newRed | newGreen | newBlue);
        return sum;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always returns true and never calls super, so the base click handling never runs; state
        // changes come only from finishTouch. A disabled switch takes the touch and stays as it is.
        if (!isEnabled()) {
            return true;
        }
        if (touchState == null) {
            touchState = new TouchState();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 当按下时记录按下的位置信息
                touchState.downX = ev.getX();
                if (thumbState != null) {
                    // clampedX is used so the drag starts from where the knob is actually drawn,
                    // not from an overshot x.
                    touchState.startThumbX = thumbState.clampedX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 记住最后位置信息
                touchState.lastX = ev.getX();
                updateDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                finishTouch();
                break;
            default:
                // Any other action clears the drag flag without changing the checked state.
                dragging = false;
                break;
        }
        return true;
    }

    private void finishTouch() {
        // A release without a drag counts as a tap and flips the state.
        if (!dragging) { // touchedDown
            // 未拖动，视为点击
            toggle();
        } else if (Math.abs(touchState.lastX - touchState.downX) > 5) {
            boolean nowX = touchState.lastX > touchState.downX;
            setChecked(nowX);
        }
        // The animation runs after every release, including ACTION_CANCEL, to move the knob from
        // wherever it is to the side the state now names.
        animateThumb();
        dragging = false;
    }

    private void animateThumb() {
        // Only one animation thread is started at a time. A release during a running animation is
        // picked up by the loop re-reading isChecked on each step.
        if (!animating) {
            animating = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (thumbState != null) {
                        animating = true;
                        float target = isChecked() ? thumbState.onX : thumbState.offX;
                        // Each pass moves x 2 px toward the side isChecked names, then sleeps
                        // about 3 ms. The target is re-read on every pass, so a state change
                        // mid-run reverses the direction. The loop ends once clampedX equals the
                        // target, which happens as soon as x reaches or passes that limit.
                        while (thumbState.clampedX() != target) {
                            target = isChecked() ? thumbState.onX : thumbState.offX;
                            int offset = isChecked() ? 2 : -2;
                            thumbState.x += offset; // 每次移动2px
                            // The redraw is posted through the Handler that ensureThumbState
                            // created during drawing, so invalidate runs on that thread rather
                            // than on this worker.
                            thumbState.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    invalidate();
                                }
                            });
                            try {
                                Thread.sleep(3);
                            } catch (InterruptedException ex) {}
                            ;
                        }
                        animating = false;
                    }
                }
            }).start();

        }


    }

    private void updateDrag() {
        // A move counts as a drag only beyond 5 px from the press point. Once set, dragging stays
        // true until release, even if the finger comes back.
        if (Math.abs(touchState.lastX - touchState.downX) > 5) {
            dragging = true;
        }
        if (dragging) {
            // The knob follows the finger from where it started. x may go past the limits; it is
            // clamped only when read through clampedX.
            thumbState.x = touchState.startThumbX + touchState.lastX - touchState.downX;
            invalidate();
        }
    }

    private Path buildTrackPath(float centerX, float centerY, float radius, Path path, float trackRatio) {
        // Builds a stadium shape that is 2*radius*trackRatio wide, with half-circle ends of the
        // given radius. With radius 20 and ratio 1.8 it is 72 wide: straight edges of 32 joined by
        // two arcs 40 wide.
        float toRight = radius * 2 * trackRatio;
        RectF rect = new RectF();
        path.moveTo(centerX - toRight / 2 + radius, centerY - radius);
        path.lineTo(centerX + toRight / 2 - radius, centerY - radius);
        rect.set(centerX + toRight / 2 - 2 * radius, centerY - radius,
                centerX + toRight / 2, centerY + radius);
        path.arcTo(rect, -90, 180);
        path.lineTo(centerX - toRight / 2 + radius, centerY + radius);
        rect.set(centerX - toRight / 2,
                centerY - radius, centerX - toRight / 2 + 2 * radius, centerY + radius);
        path.arcTo(rect, 90, 180);
        path.close();
        return path;
    }

    private float computeCornerRadius(Rect bounds) {
        float radius;
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;
        // Whichever dimension is tighter sets the radius. Bounds of 100×40 give 40*1.8 = 72 ≤ 100,
        // so radius = 40/1.8 ≈ 22.2. Bounds of 60×40 give 72 > 60, so radius = 60/2/1.8 ≈ 16.7.
        if (height * TRACK_RATIO > width) {
            radius = width / 2 / TRACK_RATIO;
        } else {
            radius = height / TRACK_RATIO;
        }
        return radius;
    }

    private ThumbState ensureThumbState() {
        if (this.thumbState != null && thumbState.bounds != null
                && thumbState.bounds.width() == (getWidth() - 4)
                && thumbState.bounds.height() == (getHeight() - 4)) {
            return this.thumbState;
        }
        // The ThumbState object and its Handler are created only once, so x and the Handler
        // survive a geometry rebuild.
        if (this.thumbState == null) {
            this.thumbState = new ThumbState();
        }
        if (this.thumbState.handler == null) {
            this.thumbState.handler = new Handler();
        }
        // The track is laid out inside a 16 px inset on every side, centred in the view.
        thumbState.bounds = new Rect(16, 16, getWidth() - 16, getHeight() - 16);
        thumbState.centerX = thumbState.bounds.centerX();
        thumbState.centerY = thumbState.bounds.centerY();
        thumbState.radius = computeCornerRadius(thumbState.bounds);

        // Track path
        thumbState.trackPath = new Path();
        buildTrackPath(thumbState.centerX, thumbState.centerY, thumbState.radius, thumbState.trackPath, TRACK_RATIO);
        // With a centre of 100 and radius 20, the limits are 64 and 136, offX is 84 and onX is
        // 116. The knob centre therefore stops one radius inside each end of the track.
        thumbState.leftLimit = thumbState.centerX - thumbState.radius * TRACK_RATIO;
        thumbState.rightLimit = thumbState.centerX + thumbState.radius * TRACK_RATIO;

        thumbState.offX = thumbState.leftLimit + thumbState.radius;
        thumbState.onX = thumbState.rightLimit - thumbState.radius;

        thumbState.shadowPath = new Path();
        buildTrackPath(thumbState.centerX, thumbState.centerY + thumbState.radius / 2,
                thumbState.radius / 2, thumbState.shadowPath, TRACK_RATIO * (float) 1.8);

        return this.thumbState;
    }


    @Override
    public void toggle() {
        // Goes through setChecked, so a tap changes state the same way as any setChecked call.
        setChecked(!isChecked());
    }

    private class ThumbState {
        public Rect bounds;
        public float centerX;
        public float centerY;
        public float radius;
        public Path trackPath;
        public float leftLimit;
        public float rightLimit;
        public Path shadowPath;
        public float x;
        public float offX;
        public float onX;
        public Handler handler;

        /**
         * Keeps x within [offX, onX]. With offX 84 and onX 116, x 130 reads as 116 and x 70 reads
         * as 84.
         */
        public float clampedX() {
            return x > onX ? onX : (x < offX ? offX : x);
        }
    }

    private class TouchState {
        public float downX;
        public float lastX;
        public float startThumbX;

    }
}
