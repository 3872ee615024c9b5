package com.alibaba.aliedu.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A {@link RelativeLayout} that reports size and layout changes caused by the
 * soft keyboard to an {@link OnKeyboardListener}.
 */
public class ChatResizeLayout extends RelativeLayout {

    private final static String LOG_TAG = "ChatResizeLayout";

    public interface OnKeyboardListener {
        /**
         * the first time when layout this list.
         */
        public final static int STATE_INIT = 1;
        /**
         * the bottom moved up, the keyboard is shown
         */
        public final static int STATE_SHOWN = 2;
        /**
         * means the keyboard is just hidden
         */
        public final static int STATE_RESIZED = 3;


        /**
         * called with STATE_INIT, STATE_SHOWN or STATE_RESIZED when the layout changes.
         */
        public void onLayoutStateChanged(int state);

        /**
         * called when the measured height changes by more than the threshold.
         *
         * @param height the new height
         * @param oldHeight the previously measured height
         */
        public void onKeyboardResized(int height, int oldHeight);
    }

    private int lastBottom;
    private boolean layoutInitialized;
    private OnKeyboardListener keyboardListener;
    /**
     * Static, and scaled once per process by density: 20 at 1.0, 30 px at 1.5 and 40 px at 2.0,
     * truncated to int.
     */
    private static int keyboardThreshold = 20;
    private static boolean densityApplied = false;

    public ChatResizeLayout(Context context) {
        super(context);
        initDensity(context);
    }

    public ChatResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDensity(context);
    }

    /**
     * densityApplied stops each new instance from multiplying the shared threshold again.
     */
    private void initDensity(Context context) {
        if (!densityApplied) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.density;
            if (density != 1) {
                keyboardThreshold *= density;
            }
            densityApplied = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // getMeasuredHeight still holds the previous pass's value here, because super.onMeasure
        // runs afterwards.
        int oldHeight = getMeasuredHeight();
        // Both heights must be positive, so the first measure, where the old height is 0, never
        // reports a resize.
        if (height > 0 && oldHeight > 0 && Math.abs(height - oldHeight) > keyboardThreshold) {
            if (keyboardListener != null) {
                keyboardListener.onKeyboardResized(height, oldHeight);
            }
        }
        Log.d(LOG_TAG, "onMeasure height = " + height + ", oldHeight = " + oldHeight);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.d(LOG_TAG, "onLayout changed = " + changed + ", l = " + l + ", t = " + t + ", r = " + r + ", b = " + b);
        // The first layout records the bottom edge as the baseline and reports STATE_INIT.
        if (!layoutInitialized) {
            layoutInitialized = true;
            lastBottom = b;
            if (keyboardListener != null) {
                keyboardListener.onLayoutStateChanged(OnKeyboardListener.STATE_INIT);
            }
        } else {
            // first check show
            lastBottom = lastBottom < b ? b : lastBottom;
            // lastBottom only grows, so it keeps the tallest bottom seen. On a changed layout, a
            // lower bottom reports STATE_SHOWN, and a bottom equal to it reports STATE_RESIZED. A
            // first move to a taller bottom also reports STATE_RESIZED, because lastBottom is
            // raised before the check. Unchanged layouts report nothing.
            if (changed && lastBottom > b && keyboardListener != null) {
                keyboardListener.onLayoutStateChanged(OnKeyboardListener.STATE_SHOWN);
            }
            // check resized
            if (changed && lastBottom == b && keyboardListener != null) {
                keyboardListener.onLayoutStateChanged(OnKeyboardListener.STATE_RESIZED);
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d(LOG_TAG, "onSizeChanged  w = " + w + ", h = " + h + ", oldw = " + oldw + ", oldh = " + oldh);
    }

    public void setKeyboardListener(OnKeyboardListener listener) {
        keyboardListener = listener;
    }

}
