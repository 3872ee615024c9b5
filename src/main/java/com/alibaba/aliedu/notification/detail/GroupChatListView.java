/*
 * ListView that lets its owner react to any touch-down, for example to hide the keyboard, and that
 * can scroll by set amounts and later undo them. When an OnMyTouchListener is set, both
 * dispatchTouchEvent and onTouchEvent consume ACTION_DOWN and notify it, so the down never reaches
 * the list's own handling. scrollByOffset adds each requested distance to a running offset, and
 * restoreScroll scrolls back by that total and resets it.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

public class GroupChatListView extends ListView {

    private static final String TAG = "ChatListView";
    private static final boolean DEBUG = true;
    /**
     * Duration of every smooth scroll started here, in milliseconds.
     */
    private static final int SCROLL_DURATION_MS = 500;
    private OnMyTouchListener touchListener;

    /**
     * Sum of the distances passed to scrollByOffset since the last restoreScroll, recorded as
     * requested rather than as actually scrolled.
     */
    private int offset = 0;

    public GroupChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMyTouchListener(OnMyTouchListener listener) {
        touchListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            if (touchListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchListener.onTouchDown();
                return true;
            } else {
                return super.onTouchEvent(ev);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Returning true at dispatch consumes the down here, so neither the list's scrolling
            // nor its children see it.
            if (touchListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchListener.onTouchDown();
                return true;
            } else {
                return super.dispatchTouchEvent(ev);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return true;
        }
    }

    public void scrollByOffset(int offsetY) {
        // Negative distances scroll toward the top, so they are ignored once the first item is
        // already visible.
        if (offsetY < 0) {
            if (getFirstVisiblePosition() == 0) {
                return;
            }
        }

        smoothScrollBy(offsetY, SCROLL_DURATION_MS);
        offset += offsetY;

        if (DEBUG) {
            Log.d(TAG, "scrollBy," + "offsetY:" + offsetY + "," + "mOffsetY:" + offset);
        }
    }

    /**
     * Example: scrollByOffset(200) and then scrollByOffset(150) leave offset at 350, and restore
     * calls smoothScrollBy(-350, 500).
     */
    public void restoreScroll() {
        if (DEBUG) {
            Log.d(TAG, "restore," + "mOffsetY:" + offset);
        }
        if (offset == 0) return;

        // At the first item no scroll-back happens, but the offset is still cleared.
        if (getFirstVisiblePosition() != 0) {
            smoothScrollBy(-offset, SCROLL_DURATION_MS);
        }
        offset = 0;
    }


    /**
     * 列表被按下时回调
     */
    public interface OnMyTouchListener {
        public void onTouchDown();
    }

}
