/*
 * Stand-in for the Scrollable interface of the QuickScroll library (com.andraskindler.quickscroll),
 * which is served as an Android library project only, with no jar on Maven Central. It holds just
 * the two calls the app's adapters and lists implement.
 */
package com.andraskindler.quickscroll;

public interface Scrollable {

    /**
     * The text shown in the indicator while the scroller is dragged over the given item.
     */
    String getIndicatorForPosition(final int childposition, final int groupposition);

    /**
     * The list position to jump to for the given item.
     */
    int getScrollPosition(final int childposition, final int groupposition);
}
