/*
 * A GridView that, while fitContent is true, measures tall enough to show every item instead of
 * scrolling. It can also report touches that land outside any item to a listener. Blank-area
 * detection runs only once a listener is set; without one, touch handling is GridView's own.
 */
package com.alibaba.aliedu.message;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class NoScrollGridView extends GridView {

    /**
     * boolean true will plus all the item's view height.
     */
    public boolean fitContent = true;

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a very large size lets GridView measure every row. The value is
        // shifted right by two because a MeasureSpec packs its mode into the top two bits, and a
        // larger size would spill into the mode.
        if (fitContent) {
            // NO scroll
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public interface OnTouchBlankPositionListener {
        public boolean onBlankTouch();
    }

    public OnTouchBlankPositionListener blankPositionListener;

    public void setBlankPositionListener(OnTouchBlankPositionListener l) {
        blankPositionListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blankPositionListener != null) {
            if (!isEnabled()) {
                // A disabled view that is clickable still consumes the touch
                // events, it just doesn't respond to them.
                return isClickable() || isLongClickable();
            }
            // Only a release is checked. If it falls on no item, the listener's return value
            // decides whether the event counts as consumed, and GridView's handling is skipped.
            // Releases on items, and all other actions, go to GridView.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {

                int position = pointToPosition((int) event.getX(), (int) event.getY());

                if (position == INVALID_POSITION) {
                    Log.d("aliedu", "click the blank!!!!");
                    return blankPositionListener.onBlankTouch();
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
