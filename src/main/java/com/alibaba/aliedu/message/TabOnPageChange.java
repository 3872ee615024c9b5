package com.alibaba.aliedu.message;

/**
 * Interface definition for a callback to updating title while scrolling.
 */
public interface TabOnPageChange {

    /**
     * This method will be invoked when a new page becomes selected. Animation is not necessarily complete.
     * 
     * @param position Position index of the new selected page.
     */
    public void onTabPageSelected(int position);
}
