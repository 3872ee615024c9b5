package com.alibaba.aliedu.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.fragment.ActionBarBaseFragment;
import com.alibaba.aliedu.fragment.HomePageFragment;
import com.alibaba.aliedu.newmessage.CommonInfo;

/**
 * 主界面：消息、校园通讯录、成长、我 四个标签页，标题栏显示当前标签的标题。
 * Each tab reports its title through onActionBarEvent when its view is created. The pager builds
 * the neighbouring pages early, so the titles are kept per tab and only the current one is shown.
 */
public class HomePageActivity extends AliEduActionBarBaseActivity implements ActionBarListener,
        ViewPager.OnPageChangeListener, View.OnClickListener {

    public static final int TAB_MESSAGE = 0;
    public static final int TAB_CONTACTS = 1;
    public static final int TAB_DISCOVER = 2;
    public static final int TAB_ME = 3;

    /**
     * The tab fragments, by class name in tab order. They are made with Fragment.instantiate, so
     * this screen builds on its own while the tabs are built with their own areas.
     */
    private static final String[] TAB_FRAGMENTS = {
            "com.alibaba.aliedu.fragment.MessageFragment",
            "com.alibaba.aliedu.fragment.AddressListFragment",
            "com.alibaba.aliedu.fragment.DiscoverFragment",
            "com.alibaba.aliedu.fragment.MeFragment"
    };

    private static final int[] TAB_IDS = {
            R.id.tab_message, R.id.tab_contacts, R.id.tab_discover, R.id.tab_me
    };

    private static HomePageActivity instance;

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TextView[] tabViews = new TextView[TAB_FRAGMENTS.length];
    private String[] tabTitles = new String[TAB_FRAGMENTS.length];
    private int currentTab = TAB_MESSAGE;

    /**
     * The live home screen, or null when there is none.
     */
    public static HomePageActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setPageName(HomePageActivity.class.getSimpleName());
        setContentView(R.layout.edu_home_page);
        // No back button and no right button until a tab asks for one.
        setTitleTexts("", getString(R.string.app_name), "");

        tabTitles[TAB_MESSAGE] = getString(R.string.edu_home_tab_message);
        tabTitles[TAB_CONTACTS] = getString(R.string.edu_home_tab_contacts);
        tabTitles[TAB_DISCOVER] = getString(R.string.edu_home_tab_discover);
        tabTitles[TAB_ME] = getString(R.string.edu_home_tab_me);
        for (int i = 0; i < TAB_IDS.length; i++) {
            tabViews[i] = (TextView) findViewById(TAB_IDS[i]);
            tabViews[i].setOnClickListener(this);
        }

        viewPager = (ViewPager) findViewById(R.id.home_pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setOffscreenPageLimit(TAB_FRAGMENTS.length - 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        showTab(TAB_MESSAGE);
        handleNewMessage();
    }

    /**
     * Welcome passes the kind of a tapped new-message notification (256 notice with its domain,
     * 257 chat, 258 service reminder, with the chat names and emails): those conversations are
     * listed on the message tab, so it is brought to the front.
     */
    private void handleNewMessage() {
        int type = getIntent().getIntExtra(CommonInfo.EXTRA_NEW_MESSAGE_TYPE, CommonInfo.TYPE_NO);
        if (type == CommonInfo.TYPE_NOTICE || type == CommonInfo.TYPE_CHAT
                || type == CommonInfo.TYPE_SERVICE) {
            viewPager.setCurrentItem(TAB_MESSAGE, false);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onActionBarEvent(int event_type, String action) {
        if (event_type < 0 || event_type >= tabTitles.length) {
            return;
        }
        tabTitles[event_type] = action;
        if (event_type == currentTab) {
            setTitleBarSubtitle(action);
        }
    }

    /**
     * Shows the title and the right-hand button of a tab: "+" on the message tab, search on the
     * contacts tab, none on the others.
     */
    private void showTab(int position) {
        currentTab = position;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == position);
        }
        setTitleBarSubtitle(tabTitles[position]);
        if (position == TAB_MESSAGE) {
            setTitleBarRightResId(R.drawable.edu_home_title_add);
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.add_button_rotate);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setFillAfter(true);
            setTitleBarAnimation(rotate);
        } else if (position == TAB_CONTACTS) {
            setTitleBarRightResId(R.drawable.edu_home_title_search);
            setTitleBarAnimation(null);
        } else {
            setTitleBarRightResId(-1);
            setTitleBarAnimation(null);
        }
    }

    /**
     * The fragment of the current tab, or null before the pager has made it.
     */
    private HomePageFragment getCurrentFragment() {
        return pagerAdapter.getFragment(currentTab);
    }

    @Override
    public void onNextClick(View v) {
        ActionBarBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onSearchClick(v);
        }
    }

    @Override
    public void onLeftNextClick(View v) {
        ActionBarBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onAddClick(v);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                if (i == currentTab) {
                    // A tap on the current tab refreshes it; the message tab then jumps to the
                    // next conversation with news.
                    HomePageFragment fragment = getCurrentFragment();
                    if (fragment != null) {
                        fragment.refresh();
                        fragment.capturePhoto();
                    }
                } else {
                    viewPager.setCurrentItem(i, false);
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        HomePageFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The home screen is never swiped away.
     */
    @Override
    public boolean canSlide(float start_x, float start_y) {
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The four tab fragments. Each is kept once the pager has made or restored it.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private HomePageFragment[] fragments = new HomePageFragment[TAB_FRAGMENTS.length];

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return Fragment.instantiate(HomePageActivity.this, TAB_FRAGMENTS[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            fragments[position] = (HomePageFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_FRAGMENTS.length;
        }

        HomePageFragment getFragment(int position) {
            return fragments[position];
        }
    }
}
