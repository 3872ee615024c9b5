package com.alibaba.aliedu.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewExt extends GridView {

    public GridViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Measure with a large AT_MOST height so every row is laid out
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted right by two because MeasureSpec keeps the mode in the top two bits, and the
        // size must fit in the remaining 30.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
