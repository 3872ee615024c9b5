package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A RefreshMoreListView with a text shown instead of it when there is nothing to list. The
 * children are built here, so a layout only declares this view.
 */
public class RefreshListview extends FrameLayout {
    private RefreshMoreListView listView;
    private TextView emptyView;

    public RefreshListview(Context context) {
        super(context);
        init(context);
    }

    public RefreshListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        listView = new RefreshMoreListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        emptyView = new TextView(context);
        emptyView.setText("暂无照片，点击上传");
        emptyView.setTextColor(Color.GRAY);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RefreshMoreListView getRefreshMoreListView() {
        return listView;
    }

    /**
     * A tap on the empty text runs this listener.
     */
    public void setOnEmptyClickListener(View.OnClickListener listener) {
        emptyView.setOnClickListener(listener);
    }

    /**
     * Hides the list and shows the empty text.
     */
    public void showEmptyView() {
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the empty text and shows the list.
     */
    public void showListView() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
}
