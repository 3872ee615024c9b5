package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.andraskindler.quickscroll.QuickScroll;

/**
 * The list of the contacts pages: a ListView, a text shown instead of it when there is nothing to
 * list, and a quick scroll strip on its right edge, hidden until showQuickScroll(true). The
 * children are built here, so a layout only declares this view.
 */
public class ContactListView extends FrameLayout {
    private ListView listView;
    private TextView emptyView;
    private QuickScroll quickScroll;

    public ContactListView(Context context) {
        super(context);
        init(context);
    }

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        listView = new ListView(context);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(null);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        emptyView = new TextView(context);
        emptyView.setText("暂无内容");
        emptyView.setTextColor(Color.GRAY);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        quickScroll = new QuickScroll(context);
        quickScroll.setVisibility(View.GONE);
        addView(quickScroll, new LayoutParams((int) (30 * density), LayoutParams.MATCH_PARENT,
                Gravity.RIGHT));
    }

    public ListView getListView() {
        return listView;
    }

    public QuickScroll getQuickScroll() {
        return quickScroll;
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
    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    public void showQuickScroll(boolean show) {
        quickScroll.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
