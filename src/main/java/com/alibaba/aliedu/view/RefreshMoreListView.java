package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a refresh header (row 0: pull down past it, or tap it, to refresh) and, while
 * loading more is enabled, a "more" footer (tap it, or scroll to it, to load the next page). The
 * owner is told through DynamicListViewListener.onLoadMore(list, true) for a refresh and through
 * the more listener's onLoadMore(list, false) for the next page, and ends each with
 * onRefreshComplete / onLoadMoreComplete. Adapter positions start at 1 because of the header.
 */
public class RefreshMoreListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Asked to refresh (refresh true) or to load the next page (refresh false). The return value
     * is not used.
     */
    public interface DynamicListViewListener {
        boolean onLoadMore(RefreshMoreListView listView, boolean refresh);
    }

    /**
     * Told when the list comes to rest (idle true) or starts to move.
     */
    public interface ScrollCompleteListener {
        void onListStateChanged(boolean idle);
    }

    private static final String TEXT_PULL = "下拉刷新";
    private static final String TEXT_RELEASE = "松开刷新";
    private static final String TEXT_REFRESHING = "正在刷新…";
    private static final String TEXT_MORE = "加载更多";
    private static final String TEXT_LOADING = "正在加载…";

    private TextView headerView;
    private TextView footerView;
    private DynamicListViewListener refreshListener;
    private DynamicListViewListener moreListener;
    private ScrollCompleteListener scrollCompleteListener;
    private boolean loadMoreEnabled;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY = -1;
    private int pullDistance;

    public RefreshMoreListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        pullDistance = (int) (60 * density);
        setCacheColorHint(Color.TRANSPARENT);
        setDivider(null);

        headerView = newRow(context, TEXT_PULL, density);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });
        addHeaderView(headerView, null, false);

        footerView = newRow(context, TEXT_MORE, density);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setOnScrollListener(this);
    }

    private static TextView newRow(Context context, String text, float density) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(Color.GRAY);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
        return row;
    }

    public void setDynamicListViewListener(DynamicListViewListener listener) {
        refreshListener = listener;
    }

    public void setOnMoreListener(DynamicListViewListener listener) {
        moreListener = listener;
    }

    public void setScrollCompleteListener(ScrollCompleteListener listener) {
        scrollCompleteListener = listener;
    }

    /**
     * Adds or removes the "more" footer.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        if (enabled == loadMoreEnabled) {
            return;
        }
        loadMoreEnabled = enabled;
        if (enabled) {
            addFooterView(footerView, null, false);
        } else {
            removeFooterView(footerView);
        }
    }

    /** Runs the refresh listener once, until onRefreshComplete. */
    private void startRefresh() {
        if (refreshing || refreshListener == null) {
            return;
        }
        refreshing = true;
        headerView.setText(TEXT_REFRESHING);
        refreshListener.onLoadMore(this, true);
    }

    /** Runs the more listener once, until onLoadMoreComplete. */
    private void startLoadMore() {
        if (!loadMoreEnabled || loadingMore || moreListener == null) {
            return;
        }
        loadingMore = true;
        footerView.setText(TEXT_LOADING);
        moreListener.onLoadMore(this, false);
    }

    public void onRefreshComplete() {
        refreshing = false;
        headerView.setText(TEXT_PULL);
    }

    public void onLoadMoreComplete() {
        loadingMore = false;
        footerView.setText(TEXT_MORE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing) {
                    headerView.setText(ev.getY() - downY > pullDistance ? TEXT_RELEASE : TEXT_PULL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downY >= 0 && ev.getY() - downY > pullDistance) {
                    startRefresh();
                } else if (!refreshing) {
                    headerView.setText(TEXT_PULL);
                }
                downY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean idle = scrollState == SCROLL_STATE_IDLE;
        if (scrollCompleteListener != null) {
            scrollCompleteListener.onListStateChanged(idle);
        }
        // Resting with the footer on screen asks for the next page.
        if (idle && loadMoreEnabled && getLastVisiblePosition() >= getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}
