/*
 * Shows the introduction as swipeable pages, one for each entry of GUIDE_IMAGES, with a row of
 * dots marking the current page. The last page uses its own layout, whose tv_enter button ends the
 * guide through finishGuide, as the back key does. firstStart, read from the intent, decides
 * whether ending also records the guide as done and opens login, or only closes the screen.
 */
package com.alibaba.aliedu.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.BaseFragmentActivity;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导：介绍应用的几页图片，最后一页有"立即体验"按钮。
 * On the first start (from Welcome) leaving it marks the guide as seen ("isNeedGuide" in prefs
 * Email) and opens the login screen; opened again from the about screen it just closes.
 */
public class GuideActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /**
     * Intent extra read in onCreate; when it is absent the screen behaves as a first start.
     */
    private static final String EXTRA_FIRST_START = "first_start";

    private static final int[] GUIDE_IMAGES = {
            R.drawable.edu_guide_page_1, R.drawable.edu_guide_page_2, R.drawable.edu_guide_page_3
    };

    private boolean firstStart;
    private ImageView[] indexDots;

    /**
     * Shortcut for a first start.
     */
    public static void start(Activity activity) {
        start(activity, true);
    }

    public static void start(Activity activity, boolean firstStart) {
        Intent intent = new Intent(activity, GuideActivity.class);
        intent.putExtra(EXTRA_FIRST_START, firstStart);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(GuideActivity.class.getSimpleName());
        setContentView(R.layout.edu_feed_guide);
        // Defaults to true, so an intent without the extra also writes the flag and opens login.
        firstStart = getIntent().getBooleanExtra(EXTRA_FIRST_START, true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        LinearLayout indexContainer = (LinearLayout) findViewById(R.id.index_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        List<View> pageViews = new ArrayList<View>();
        indexDots = new ImageView[GUIDE_IMAGES.length];
        for (int i = 0; i < GUIDE_IMAGES.length; i++) {
            View view;
            // All pages but the last share one layout; only the last has the enter button wired to
            // onClick.
            if (i < GUIDE_IMAGES.length - 1) {
                view = inflater.inflate(R.layout.edu_feed_guide_view, null);
            } else {
                view = inflater.inflate(R.layout.edu_feed_guide_view_last, null);
                view.findViewById(R.id.tv_enter).setOnClickListener(this);
            }
            ((ImageView) view.findViewById(R.id.image)).setImageResource(GUIDE_IMAGES[i]);
            pageViews.add(view);

            ImageView dotView = new ImageView(this);
            dotView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dotView.setPadding(18, 0, 18, 0);
            // Dots start with page 0 selected, matching the pager's first page.
            dotView.setImageResource(i == 0 ? R.drawable.alm_point_select : R.drawable.alm_point_normal);
            indexContainer.addView(dotView);
            indexDots[i] = dotView;
        }
        viewPager.setAdapter(new ViewPagerAdapter(pageViews));
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        finishGuide();
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the button instead of only closing, so on a first start it still
        // leads to login.
        finishGuide();
    }

    private void finishGuide() {
        if (firstStart) {
            // commit writes the flag synchronously before the login screen is started.
            getSharedPreferences("Email", Context.MODE_PRIVATE).edit()
                    .putBoolean("isNeedGuide", false).commit();
            LoginActivity.start(this, null, SetupUtil.getLastLoginAccount());
        }
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the dot at the selected page shows the selected image.
        for (int i = 0; i < indexDots.length; i++) {
            indexDots[i].setImageResource(i == position ? R.drawable.alm_point_select
                    : R.drawable.alm_point_normal);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
