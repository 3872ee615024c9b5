/*
 * Adds a header to a ListView and drives it from onTouchEvent through three states: IDLE, PULLING
 * while the finger drags down from the top, and REFRESHING from release until the caller calls
 * stopRefresh. The header's layout height is the only record of how far it was pulled, and
 * ACTION_UP compares it with headerHeight. IRefreshListener gates each pull through canRefresh and
 * starts the load through onRefresh. OnListTouchUpListener is told of every ACTION_UP.
 */
package com.alibaba.aliedu.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉加载更早消息的列表。列表已在顶部时向下拉出头部，松手时若拉出的高度够且
 * IRefreshListener.canRefresh()为真，则显示"正在加载"并调用onRefresh()，加载结束后由
 * stopRefresh收起头部。
 */
public class PullRefreshListView extends ListView {

    /**
     * 下拉时是否可以加载，以及开始加载的回调
     */
    public interface IRefreshListener {
        boolean canRefresh();

        void onRefresh();
    }

    /**
     * 手指离开列表时的回调（用于收起键盘或表情面板）
     */
    public interface OnListTouchUpListener {
        void onTouchUp();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_REFRESHING = 2;

    /**
     * 手指移动距离与头部拉出距离之比
     */
    private static final float PULL_RATIO = 2f;

    private LinearLayout headerView;
    private TextView headerText;
    private ProgressBar headerProgress;
    /**
     * 48 dp in pixels. A pull that reaches it arms the load, and the header may stretch to twice
     * this height while pulling.
     */
    private int headerHeight;

    private int state = STATE_IDLE;
    /**
     * -1 means no gesture is in progress; ACTION_MOVE sets the start point itself when no
     * ACTION_DOWN was seen.
     */
    private float downY = -1;

    private IRefreshListener refreshListener;
    private OnListTouchUpListener touchUpListener;

    public PullRefreshListView(Context context) {
        super(context);
        initHeader(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeader(context);
    }

    private void initHeader(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 96 px on a screen with density 2.0.
        headerHeight = (int) (48 * density);

        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.HORIZONTAL);
        headerView.setGravity(Gravity.CENTER);

        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.GONE);
        headerView.addView(headerProgress);

        headerText = new TextView(context);
        headerText.setPadding((int) (8 * density), 0, 0, 0);
        headerView.addView(headerText);

        headerView.setLayoutParams(new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, headerHeight));
        // Starts collapsed and GONE, so the list looks unchanged until a pull.
        setHeaderVisibleHeight(0);
        // 先于setAdapter加入头部
        addHeaderView(headerView, null, false);
    }

    public void setRefreshListener(IRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnListTouchUpListener(OnListTouchUpListener listener) {
        touchUpListener = listener;
    }

    /**
     * 头部完全展开时的高度，用于加载后保持列表位置
     */
    public int getHeaderViewHeight() {
        // Returns 0 except while loading, when the header is fixed at headerHeight.
        return state == STATE_REFRESHING ? headerHeight : 0;
    }

    /**
     * 加载结束，收起头部
     *
     * @param noMore 是否没有加载到新的消息
     */
    public void stopRefresh(boolean noMore) {
        // Works in any state. It also clears the loading text when new messages came.
        state = STATE_IDLE;
        headerProgress.setVisibility(View.GONE);
        headerText.setText(noMore ? "没有更多消息了" : "");
        setHeaderVisibleHeight(0);
    }

    private void setHeaderVisibleHeight(int height) {
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerView.getLayoutParams();
        // Negative heights are clamped to 0.
        params.height = Math.max(height, 0);
        headerView.setLayoutParams(params);
        // 高度为0时不占位
        headerView.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    private boolean isAtTop() {
        // At the top means the first row, which is the header, is visible with its top not above
        // the padding. An empty list counts as at the top.
        if (getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = getChildAt(0);
        return first == null || first.getTop() >= getPaddingTop();
    }

    private boolean canRefresh() {
        return refreshListener != null && refreshListener.canRefresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0) {
                    downY = ev.getRawY();
                }
                // No pull starts while loading, when the list is away from the top, or when the
                // listener refuses.
                if (state != STATE_REFRESHING && isAtTop() && canRefresh()) {
                    // For example, a finger 120 px below downY gives 60 px; against a headerHeight
                    // of 96 that is below the threshold, so the header shows 下拉加载更多.
                    int pulled = (int) ((ev.getRawY() - downY) / PULL_RATIO);
                    if (pulled > 0) {
                        state = STATE_PULLING;
                        headerText.setText(pulled >= headerHeight ? "松开加载更多" : "下拉加载更多");
                        // The header is capped at twice headerHeight. setSelection(0) keeps it in
                        // view, and returning true stops the list from scrolling with the finger.
                        setHeaderVisibleHeight(Math.min(pulled, headerHeight * 2));
                        setSelection(0);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                // ACTION_CANCEL resets the gesture but does not notify the touch-up listener.
                if (touchUpListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
                    touchUpListener.onTouchUp();
                }
                if (state == STATE_PULLING) {
                    // canRefresh is asked again because it may have changed during the drag. For
                    // example, a header pulled to 60 px against 96 collapses back to idle.
                    if (headerView.getLayoutParams().height >= headerHeight && canRefresh()) {
                        startRefresh();
                    } else {
                        state = STATE_IDLE;
                        setHeaderVisibleHeight(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh() {
        state = STATE_REFRESHING;
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText("正在加载...");
        setHeaderVisibleHeight(headerHeight);
        // Called last, after the header shows its loading state, so the listener may call
        // stopRefresh at once.
        refreshListener.onRefresh();
    }
}
