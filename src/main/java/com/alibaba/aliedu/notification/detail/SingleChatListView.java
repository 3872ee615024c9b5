/*
 * A ListView that reports touch-down to an optional listener and keeps track of how far it has
 * been smooth-scrolled, so that scroll can be undone. scrollByOffset adds each shift to mOffsetY,
 * and restoreScroll scrolls back by the total and resets it. The measure, layout and draw
 * overrides only call through to ListView.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

public class SingleChatListView extends ListView {
    private static final String TAG = "ChatListView";
    private static final boolean DEBUG_LOGS = true;
    private static final int SCROLL_DURATION = 500;
    /**
     * Running sum of offsets applied by scrollByOffset, e.g. shifts of 80 and 40 give 120;
     * restoreScroll sets it back to 0.
     */
    private int mOffsetY = 0;

    public interface OnMyTouchListener{
        public void onTouchDown();
    }

    private OnMyTouchListener touchListener;
    public void setOnMyTouchListener(OnMyTouchListener listener){
        this.touchListener = listener;
    }

    public SingleChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if(touchListener != null){
                // The listener runs before the list handles the event, and the event is still
                // passed on so scrolling and clicks keep working.
                touchListener.onTouchDown();
            }
            break;
        default:
            break;
        }

        return super.onTouchEvent(ev);
    }

    public void scrollByOffset(int offset) {
        // already at the top, nothing to scroll back
        if (offset < 0 && getFirstVisiblePosition() == 0) {
            return;
        }
        this.smoothScrollBy(offset, SCROLL_DURATION);
        mOffsetY += offset;
        if (DEBUG_LOGS) {
            Log.d(TAG, "scrollBy,offsetY:" + offset + ",mOffsetY:" + mOffsetY);
        }
    }
    
    public void restoreScroll() {
        if (DEBUG_LOGS) {
            Log.d(TAG, "restore,mOffsetY:" + mOffsetY);
        }
        
        // When the first item is visible the reverse scroll is skipped, but the sum is still
        // cleared.
        if (mOffsetY != 0) {
            if (getFirstVisiblePosition() != 0) {
                this.smoothScrollBy(-mOffsetY, SCROLL_DURATION);
            }
            mOffsetY = 0;
        }
    }

}
