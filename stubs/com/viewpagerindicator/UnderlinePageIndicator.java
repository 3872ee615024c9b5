/*
 * A stand-in for UnderlinePageIndicator of the ViewPagerIndicator library (com.viewpagerindicator),
 * which is served only as an apklib and so can't be put on a Maven class path. Written from how
 * this app calls it (message/UnderlinePageIndicatorEx extends it); only the members the app uses.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A line under the current page's share of the width, following the pager as it scrolls. With
 * fades on, the line fades out a while after the pager comes to rest. Page changes come from the
 * pager itself (setViewPager) or from whoever forwards them (subclasses may bind without
 * listening).
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int FADE_DELAY = 300;
    private static final int FADE_LENGTH = 400;
    private static final int FADE_FRAME_MS = 30;

    protected ViewPager mViewPager;
    protected boolean mFades = true;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int mCurrentPage;
    protected float mPositionOffset;
    private int mScrollState;

    protected final Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mFades) {
                return;
            }
            int alpha = Math.max(mPaint.getAlpha() - 0xFF * FADE_FRAME_MS / FADE_LENGTH, 0);
            mPaint.setAlpha(alpha);
            invalidate();
            if (alpha > 0) {
                postDelayed(this, FADE_FRAME_MS);
            }
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setColor(0xFF33B5E5);
    }

    public void setFades(boolean fades) {
        if (fades == mFades) {
            return;
        }
        mFades = fades;
        if (fades) {
            post(mFadeRunnable);
        } else {
            removeCallbacks(mFadeRunnable);
            mPaint.setAlpha(0xFF);
            invalidate();
        }
    }

    public boolean getFades() {
        return mFades;
    }

    public void setSelectedColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(),
                mPaint);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        if (mFades) {
            removeCallbacks(mFadeRunnable);
            mPaint.setAlpha(0xFF);
            if (positionOffsetPixels == 0) {
                postDelayed(mFadeRunnable, FADE_DELAY);
            }
        }
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPositionOffset = 0;
            invalidate();
        }
    }
}
