/*
 * Wraps the platform scrollers behind one fling API: create picks Scroller below API level 9 and
 * OverScroller from 9 on, and each subclass forwards every call to the scroller it owns. A caller
 * starts motion with fling, then on each frame calls computeScrollOffset and, while it returns
 * true, reads getCurrX and getCurrY. forceFinished stops the motion where it is.
 */
package com.alibaba.aliedu.photo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

public abstract class ScrollerCompat {
    /**
     * For example, on API 8 this returns the Scroller-based subclass, and on API 9 or higher the
     * OverScroller-based one, so the over-scroll arguments only take effect from 9 on.
     */
    public static ScrollerCompat create(Context context) {
        return Build.VERSION.SDK_INT < 9 ? new LegacyScrollerCompat(context): new OverScrollerCompat(context);
    }
    
    public abstract boolean computeScrollOffset();
    
    /**
     * overX and overY give how far past the min and max bounds the fling may travel; the legacy
     * subclass ignores them.
     */
    public abstract void fling(int startX, int startY
            , int velocityX, int velocityY, 
              int minX, int maxX, int minY, int maxY, 
              int overX, int overY);
    
    public abstract void forceFinished(boolean finished);
    
    public abstract int getCurrX();
    
    public abstract int getCurrY();


    private static class LegacyScrollerCompat extends ScrollerCompat {
        private Scroller scroller;

        public LegacyScrollerCompat(Context context) {
            super();
            scroller = new Scroller(context);
        }

        @Override
        public boolean computeScrollOffset() {
            return scroller.computeScrollOffset();
        }


        @Override
        public void fling(int startX, int startY,
                          int velocityX, int velocityY,
                          int minX, int maxX, int minY, int maxY, int overX, int overY) {
            // Scroller.fling has no over-scroll parameters, so overX and overY are dropped here
            // and the fling stops at the bounds.
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        @Override
        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }

        @Override
        public int getCurrX() {
            return scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return scroller.getCurrY();
        }
    }
    
    /**
     * TargetApi(9) matches the version guard in create, the only place this private class is
     * constructed.
     */
    @TargetApi(9)
    private static class OverScrollerCompat extends ScrollerCompat {
        private OverScroller scroller;

        public OverScrollerCompat(Context context) {
            super();
            scroller = new OverScroller(context);
        }

        @Override
        public boolean computeScrollOffset() {
            return scroller.computeScrollOffset();
        }


        @Override
        public void fling(int startX, int startY,
                          int velocityX, int velocityY,
                          int minX, int maxX, int minY, int maxY, int overX, int overY) {
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
        }

        @Override
        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }

        @Override
        public int getCurrX() {
            return scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return scroller.getCurrY();
        }
    }

}
