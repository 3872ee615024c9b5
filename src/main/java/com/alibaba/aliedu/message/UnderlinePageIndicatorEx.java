/*
 * An underline page indicator that also forwards each page selection to a TabOnPageChange
 * listener, so that tab titles can follow the pager.
 */
package com.alibaba.aliedu.message;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.alibaba.aliedu.R;
import com.viewpagerindicator.UnderlinePageIndicator;

public class UnderlinePageIndicatorEx extends UnderlinePageIndicator {
    private TabOnPageChange pageChangeListener;

    public UnderlinePageIndicatorEx(Context context) {
        super(context, null);
    }

    public UnderlinePageIndicatorEx(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.vpiUnderlinePageIndicatorStyle);
    }

    public UnderlinePageIndicatorEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageChangeListener(TabOnPageChange listener) {
        pageChangeListener = listener;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Setting the same pager again returns early, and a pager without an adapter is rejected
        // with an exception.
        if (mViewPager == viewPager) {
            return;
        }
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        mViewPager = viewPager;
        invalidate();
        // The fade is posted so that it starts after the current message, and only when fading is
        // enabled.
        post(new Runnable() {
            @Override
            public void run() {
                if (mFades) {
                    post(mFadeRunnable);
                }
            }
        });
    }

    @Override
    public void onPageSelected(int position) {
        // super runs the underline's own selection handling first, and then the listener gets the
        // same position.
        super.onPageSelected(position);

        if (pageChangeListener != null) {
            pageChangeListener.onTabPageSelected(position);
        }
    }
}
