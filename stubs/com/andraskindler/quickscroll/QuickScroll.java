/*
 * Stand-in for the QuickScroll view of the QuickScroll library (com.andraskindler.quickscroll),
 * which is served as an Android library project only, with no jar on Maven Central. Only the
 * members the app calls are here: init, setFixedSize and setTextSize (inherited from TextView).
 * It is a narrow strip beside a ListView: dragging along it moves the list to the matching item and
 * shows that item's indicator text in the strip.
 */
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class QuickScroll extends TextView {

    private ListView listView;
    private Scrollable scrollable;
    /**
     * Number of characters the indicator keeps; 0 shows the whole text.
     */
    private int fixedSize;

    public QuickScroll(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
    }

    /**
     * The type (popup or indicator, with or without handle) and the style are accepted as the
     * library's callers pass them; this stand-in always shows the indicator in the strip itself.
     */
    public void init(final int type, final ListView list, final Scrollable scrollable, final int style) {
        this.listView = list;
        this.scrollable = scrollable;
    }

    public void setFixedSize(final int size) {
        this.fixedSize = size;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listView == null || scrollable == null || listView.getAdapter() == null || getHeight() == 0) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setText("");
            return true;
        }
        int count = listView.getAdapter().getCount() - listView.getHeaderViewsCount()
                - listView.getFooterViewsCount();
        if (count <= 0) {
            return true;
        }
        int position = (int) (event.getY() / getHeight() * count);
        if (position < 0) {
            position = 0;
        } else if (position >= count) {
            position = count - 1;
        }
        String indicator = scrollable.getIndicatorForPosition(position, 0);
        if (indicator != null && fixedSize > 0 && indicator.length() > fixedSize) {
            indicator = indicator.substring(0, fixedSize);
        }
        setText(indicator);
        listView.setSelection(scrollable.getScrollPosition(position, 0) + listView.getHeaderViewsCount());
        return true;
    }
}
