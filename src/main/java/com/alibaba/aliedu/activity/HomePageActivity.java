/*
 * Hosts the four home tabs in a ViewPager and drives the shared title bar from whichever tab is
 * current. Tab views and pager pages share one index: a tab tap moves the pager, and
 * onPageSelected calls showTab, which marks the tab and sets the title and the right-hand button.
 * Title-bar clicks, back presses and taps on the current tab are passed to that tab's fragment,
 * which the adapter records as it makes or restores each page. handleNewMessage reads the
 * launching intent once in onCreate and may post an open event to AliEduController.
 */
package com.alibaba.aliedu.activity;

import android.content.Intent;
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

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.fragment.ActionBarBaseFragment;
import com.alibaba.aliedu.fragment.AddressListFragment;
import com.alibaba.aliedu.fragment.DiscoverFragment;
import com.alibaba.aliedu.fragment.HomePageFragment;
import com.alibaba.aliedu.fragment.MeFragment;
import com.alibaba.aliedu.fragment.MessageFragment;
import com.alibaba.aliedu.newmessage.CommonInfo;

/**
 * 主界面：消息、校园通讯录、成长、我 四个标签页，标题栏显示当前标签的标题。
 * Each tab reports its title through onActionBarEvent when its view is created. The pager builds
 * the neighbouring pages early, so the titles are kept per tab and only the current one is shown.
 */
public class HomePageActivity extends AliEduActionBarBaseActivity implements ActionBarListener,
        ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Each tab index is also its pager position, its index into TAB_IDS, tabViews and tabTitles,
     * and the event_type its fragment passes to onActionBarEvent.
     */
    public static final int TAB_MESSAGE = 0;
    public static final int TAB_CONTACTS = 1;
    public static final int TAB_DISCOVER = 2;
    public static final int TAB_ME = 3;

    private static final int TAB_COUNT = 4;

    private static final int[] TAB_IDS = {
            R.id.tab_message, R.id.tab_contacts, R.id.tab_discover, R.id.tab_me
    };

    private static HomePageActivity instance;

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TextView[] tabViews = new TextView[TAB_COUNT];
    /**
     * Holds the string-resource titles at first, replaced by whatever each tab later reports.
     */
    private String[] tabTitles = new String[TAB_COUNT];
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
        // A limit of three keeps all four pages alive, so every fragment is made up front, can
        // report its title early, and is not torn down while swiping.
        viewPager.setOffscreenPageLimit(TAB_COUNT - 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // The page listener does not report the first page, so the message tab is set up directly.
        showTab(TAB_MESSAGE);
        handleNewMessage();
    }

    /**
     * Welcome passes on a tapped new-message notification: 256 opens the notices of its domain,
     * 257 the chat with its sender, 258 the sender's service reminders.
     */
    private void handleNewMessage() {
        Intent intent = getIntent();
        // Without the extra the type falls back to TYPE_NO; a type that matches none of the three
        // branches posts nothing.
        int type = intent.getIntExtra(CommonInfo.EXTRA_NEW_MESSAGE_TYPE, CommonInfo.TYPE_NO);
        String fromName = intent.getStringExtra(CommonInfo.EXTRA_FROM_NAME);
        String fromEmail = intent.getStringExtra(CommonInfo.EXTRA_FROM_EMAIL);
        String toName = intent.getStringExtra(CommonInfo.EXTRA_TO_NAME);
        String toEmail = intent.getStringExtra(CommonInfo.EXTRA_TO_EMAIL);
        AliEduController controller = AliEduController.getInstance(this);
        if (type == CommonInfo.TYPE_NOTICE) {
            // The cast gives the null a String type, so it is passed as a single argument.
            controller.postEvent(AliEduController.EventType.OPEN_MESSAGE_LIST,
                    intent.getStringExtra(CommonInfo.EXTRA_DOMAIN), (String) null);
        } else if (type == CommonInfo.TYPE_CHAT) {
            // the chat is with the sender; the recipient is this account's role
            controller.postEvent(AliEduController.EventType.OPEN_CHAT, fromName, fromEmail,
                    toEmail, toName);
        } else if (type == CommonInfo.TYPE_SERVICE) {
            controller.postEvent(AliEduController.EventType.OPEN_SERVICE_LIST, fromEmail, toEmail);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onActionBarEvent(int event_type, String action) {
        // Indices outside the four tabs are ignored, so a stray event cannot overrun the arrays.
        if (event_type < 0 || event_type >= tabTitles.length) {
            return;
        }
        // The title is stored even for a tab that is not shown. For example, if the contacts tab
        // reports while the message tab is current, nothing changes now, and showTab(1) shows the
        // new title on the next switch.
        tabTitles[event_type] = action;
        if (event_type == currentTab) {
            setTitleBarSubtitle(action);
        }
    }

    /**
     * Shows the title and the right-hand button of a tab: "+" (新建) on the message tab, search on
     * the contacts tab, none on the others.
     */
    private void showTab(int position) {
        currentTab = position;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == position);
        }
        setTitleBarSubtitle(tabTitles[position]);
        if (position == TAB_MESSAGE) {
            setTitleBarRightResId(R.drawable.edu_home_title_add);
            titleBar.setNextText(getString(R.string.edu_title_new));
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.add_button_rotate);
            rotate.setInterpolator(new LinearInterpolator());
            // Fill-after keeps the add icon in the rotation's end pose; the other tabs clear the
            // animation so it does not carry over.
            rotate.setFillAfter(true);
            setTitleBarAnimation(rotate);
        } else if (position == TAB_CONTACTS) {
            setTitleBarRightResId(R.drawable.edu_home_title_search);
            titleBar.setNextText(getString(R.string.edu_title_search));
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
        // The title bar's next button goes to the current fragment's onSearchClick; if the pager
        // has not made that fragment yet, the click is dropped.
        ActionBarBaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onSearchClick(v);
        }
    }

    @Override
    public void onLeftNextClick(View v) {
        // The left-next button goes to the current fragment's onAddClick.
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
                    // The jump is immediate, without smooth scrolling; the pager's onPageSelected
                    // then runs showTab, so the title bar is not updated here.
                    viewPager.setCurrentItem(i, false);
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        HomePageFragment fragment = getCurrentFragment();
        // The current tab sees the back press first and consumes it by returning true; otherwise
        // the activity handles it as usual.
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
        // The check keeps an older instance that is being destroyed from clearing a newer home
        // screen that has already set itself.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The four tab fragments. Each is kept once the pager has made or restored it.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Indexed by pager position, and filled in instantiateItem so that getFragment also finds
         * fragments the manager restored.
         */
        private HomePageFragment[] fragments = new HomePageFragment[TAB_COUNT];

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_MESSAGE:
                    return new MessageFragment();
                case TAB_CONTACTS:
                    return new AddressListFragment();
                case TAB_DISCOVER:
                    return new DiscoverFragment();
                default:
                    // Any position past the discover tab, that is TAB_ME, gets the me tab.
                    return new MeFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore, the base class reuses the fragment it finds in the manager without
            // calling getItem, so the reference is taken here, where both new and restored
            // fragments pass.
            Object fragment = super.instantiateItem(container, position);
            fragments[position] = (HomePageFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        HomePageFragment getFragment(int position) {
            return fragments[position];
        }
    }
}
