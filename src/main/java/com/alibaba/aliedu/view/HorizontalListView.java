/*
 * Places one child per adapter item side by side and scrolls the whole row with scrollTo. Adapter
 * changes only set dataChanged and request a layout; onLayout then rebuilds every child from the
 * adapter, measures each at its natural width and at most the view's height, and lines them up
 * left to right. All touches are intercepted and fed to one GestureDetector, whose scroll callback
 * moves the row within the content width and whose tap callback maps the touch to a child.
 */
package com.alibaba.aliedu.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out in one row, scrolled sideways by dragging. Every item of the adapter is a child
 * (the rows it holds are short: selected contacts, attachment thumbnails), so nothing is recycled.
 * A tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * True when the next onLayout must discard and recreate all children.
     */
    private boolean dataChanged;
    private GestureDetector gestureDetector;

    /**
     * Both callbacks do the same thing, so a changed or invalidated adapter is rebuilt on the next
     * layout pass.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector reporting the scroll and tap that
                // follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous minus the current x, so dragging left gives a positive
                // value and moves the content further right.
                scrollToClamped(getScrollX() + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Converts the tap to content coordinates: a tap at x 50 with scroll 120 lands at
                // 170, inside a child spanning 150 to 230.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // The child index works as the adapter position because children are added
                        // in adapter order, one per item.
                        performItemClick(child, i, adapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * The name FileTypeUtils.isListScrollable reads the adapter by.
     */
    public ListAdapter getItemAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // A new adapter always rebuilds the row and starts it scrolled to the left edge.
        dataChanged = true;
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        // A count mismatch also triggers a rebuild, covering changes the observer did not report;
        // each child is created with no view to reuse.
        if (dataChanged || getChildCount() != adapter.getCount()) {
            removeAllViewsInLayout();
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
            dataChanged = false;
        }
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each child take its natural width.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Re-clamps because the rebuilt content may now be narrower than the current scroll
        // allows.
        scrollToClamped(getScrollX());
    }

    private void scrollToClamped(int x) {
        int contentWidth = 0;
        if (getChildCount() > 0) {
            contentWidth = getChildAt(getChildCount() - 1).getRight();
        }
        // Content 300 wide in a view 200 wide allows scrolling to 100; content that fits allows 0.
        int max = Math.max(0, contentWidth - getWidth());
        scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Drags and taps are handled here rather than by the children.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall through to the default handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
