/*
 * Combines a tab title row, a cursor image and a ViewPager in one RelativeLayout, and listens to
 * the pager itself. Tabs are added with addTab, and initCursor then sizes the cursor's slot from
 * the screen width. Each page selection slides the cursor between slots and notifies the
 * ViewPagerChangeListener shortly afterwards.
 */
package com.alibaba.aliedu.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.aliedu.R;

public class TabPagerView extends RelativeLayout implements OnPageChangeListener {
    private int tabCount;
    private LinearLayout tabTitleLayout;
    private ImageView cursor;
    private ViewPager pager;
    private ViewPagerChangeListener listener;
    private View splitLine;
    private View tabContainer;
    private int cursorWidth;
    private int tabWidth = 0;
    /**
     * Index of the page the cursor sits under; it is the start point of the next slide.
     */
    private int currentPage = 0;

    public void setContainerVisibility(int visibility) {
        tabContainer.setVisibility(visibility);
    }

    public TabPagerView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context).inflate(R.layout.edu_tab_view, null);
        addView(v);
        tabCount = 0;
        tabTitleLayout = (LinearLayout) v.findViewById(R.id.tab_title);
        cursor = (ImageView) v.findViewById(R.id.tab_cursor);
        pager = (ViewPager) v.findViewById(R.id.tab_pager);
        splitLine = v.findViewById(R.id.split_line);
        tabContainer = v.findViewById(R.id.tabhost_container);
        pager.setOnPageChangeListener(this);
    }

    /**
     * Call after every addTab. tabWidth is the screen width split evenly, and with no tabs the
     * integer division throws ArithmeticException. For a 1080 px screen, 3 tabs and a 120 px
     * cursor bitmap, tabWidth is 360 and the cursor is offset by 180 - 60 = 120 px, centering it
     * under the first tab.
     */
    public void initCursor(Activity activty){
        cursorWidth = BitmapFactory.decodeResource(getResources(), R.drawable.edu_tab_switch_bg).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        activty.getWindowManager().getDefaultDisplay().getMetrics(dm);
        tabWidth = dm.widthPixels / tabCount;
        Matrix matrix = new Matrix();
        matrix.postTranslate(((tabWidth / 2) - cursorWidth /2), 0);
        cursor.setImageMatrix(matrix);
    }

    public void setViewPagerChangeListener(ViewPagerChangeListener listener) {
        this.listener = listener;
    }

    public ViewPager getPager(){
        return pager;
    }

    /**
     * Each added view counts toward tabCount, which initCursor divides the screen width by.
     */
    public void addTab(View v){
        tabCount++;
        tabTitleLayout.addView(v);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(final int position) {
        // The translation is measured from the cursor's centered start, so moving from page 0 to
        // page 2 with tabWidth 360 slides from x 0 to 720. currentPage is read for the start point
        // before it is updated.
        Animation animation = new TranslateAnimation(currentPage* tabWidth, tabWidth * position, 0,0);
        currentPage = position;
        // fillAfter keeps the cursor at its new slot once the 300 ms slide ends.
        animation.setFillAfter(true);
        animation.setDuration(300);
        cursor.startAnimation(animation);
        Handler handler = new Handler();
        // The listener is read only when the 240 ms delay runs, before the slide has finished; a
        // listener cleared in the meantime is not called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onTabChanged(position);
                }
            }
        }, 240);
    }

    public interface ViewPagerChangeListener {
        public void onTabChanged(int position);
    }

}
