package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a text shown instead of it when there is nothing to list. While the list is
 * flung, the scroll load listener is told to hold back image loading (onScrollLoad(false)), and
 * told to load again once it rests (onScrollLoad(true)). The children are built here, so a layout
 * only declares this view.
 */
public class CommonListView extends FrameLayout {

    /**
     * Told whether the rows on screen should load their images now.
     */
    public interface ScrollLoadListener {
        void onScrollLoad(boolean bStartLoad);
    }

    private ListView listView;
    private TextView emptyView;
    private ScrollLoadListener scrollLoadListener;
    /** Rows a page of the list holds; the owner reads it to size what it loads. */
    private int pageSize = 10;

    public CommonListView(Context context) {
        super(context);
        init(context);
    }

    public CommonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommonListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        listView = new ListView(context);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollLoadListener != null) {
                    scrollLoadListener.onScrollLoad(scrollState != SCROLL_STATE_FLING);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        emptyView = new TextView(context);
        emptyView.setText("暂无内容");
        emptyView.setTextColor(Color.GRAY);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return listView;
    }

    public void setScrollLoadListener(ScrollLoadListener listener) {
        scrollLoadListener = listener;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * A tap on the empty text runs this listener (e.g. to add the first item).
     */
    public void setEmptyClickListener(View.OnClickListener listener) {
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
    public void showContentView() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    public void showEmpty() {
        showEmptyView();
    }

    public void showContent() {
        showContentView();
    }
}
