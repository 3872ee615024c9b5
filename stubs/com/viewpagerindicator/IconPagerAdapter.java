/*
 * A stand-in for IconPagerAdapter of the ViewPagerIndicator library (com.viewpagerindicator),
 * which is served only as an apklib and so can't be put on a Maven class path. Written from how
 * this app calls it; only the members the app uses.
 */
package com.viewpagerindicator;

/**
 * A pager adapter whose tabs carry an icon: TabPageIndicator shows getIconResId(i) beside the
 * title of page i.
 */
public interface IconPagerAdapter {

    /** The drawable shown on the tab of page index. */
    int getIconResId(int index);

    int getCount();
}
