/*
 * Runs the gesture lock's setup and lock screens against each other. The same pattern drawn twice
 * on LockSetupActivity stores it, LockManager reads it back as "0124" and reports the lock set;
 * LockActivity, built afterwards, must refuse another pattern with its error row visible and
 * finish on the stored one. draw() lays the 300×300 grid out and replays one stroke as down, move
 * and up events.
 */
package com.alibaba.aliedu.me;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.guesturelock.LockActivity;
import com.alibaba.aliedu.guesturelock.LockManager;
import com.alibaba.aliedu.guesturelock.LockPatternView;
import com.alibaba.aliedu.guesturelock.LockSetupActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Gesture lock: a pattern drawn twice on the setup screen is stored and switches the lock on; the
 * lock screen then opens on that pattern and refuses another one.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    /** Top row, then the centre: cells 0, 1, 2, 4. */
    private static final float[][] PATTERN = {{50, 50}, {150, 50}, {250, 50}, {150, 150}};
    /** Left column: cells 0, 3, 6, 7. */
    private static final float[][] OTHER = {{50, 50}, {50, 150}, {50, 250}, {150, 250}};

    @Test
    public void patternSetThenAcceptedAndWrongOneRefused() {
        // The first draw only records the pattern and leaves the screen open; the second, matching
        // draw confirms it and finishes setup.
        LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        LockPatternView setupGrid = (LockPatternView) setup.findViewById(R.id.lock_pattern);
        draw(setupGrid, PATTERN);
        assertFalse(setup.isFinishing());
        draw(setupGrid, PATTERN);
        assertTrue(setup.isFinishing());
        // Cells are numbered across rows: on a 300-pixel grid the dots sit at 50, 150 and 250, so
        // (150, 150) is the centre, cell 4, and PATTERN reads "0124".
        assertEquals("0124", LockManager.getPassword(setup));
        assertTrue(LockManager.isLockSet(setup));

        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        LockPatternView lockGrid = (LockPatternView) lock.findViewById(R.id.lock_pattern);
        draw(lockGrid, OTHER);
        assertFalse(lock.isFinishing());
        // A wrong pattern keeps the lock screen open and shows the error row.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.error_message).getVisibility());
        draw(lockGrid, PATTERN);
        assertTrue(lock.isFinishing());
    }

    private static void draw(LockPatternView grid, float[][] points) {
        // Measuring and laying out before every stroke gives the grid the 300×300 size the touch
        // coordinates assume.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        // All events share one timestamp; the down starts the stroke, each move passes over the
        // dot under it, and the up ends it at the last point.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (int i = 1; i < points.length; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }
}
