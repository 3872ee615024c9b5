/*
 * Drives LockPatternView directly with touch events on a 300×300 layout and captures the cell list
 * it reports when a stroke ends. That list goes through patternToString for storage and back
 * through stringToPattern, and the round trip must equal the original under List.equals while
 * another stored string must not.
 */
package com.alibaba.aliedu.me;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.aliedu.guesturelock.LockPatternView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The gesture-lock grid: a stroke over the dots gives the pattern in drawing order, which is
 * stored as its string and compared with List.equals on the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void strokeGivesPatternThatMatchesItsStoredString() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LockPatternView view = new LockPatternView(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);

        // A one-slot array carries the detected pattern out of the anonymous listener; the other
        // three callbacks do nothing here.
        final Object[] detected = new Object[1];
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() {
            }

            public void onPatternCleared() {
            }

            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                detected[0] = pattern;
            }
        });

        // An L: down the left column, then along the bottom row. Dots sit at 50, 150 and 250.
        long t = SystemClock.uptimeMillis();
        // onTouchEvent is called directly, bypassing dispatch; every point lands on a dot centre,
        // so each cell is hit squarely.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 150, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 250, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 250, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 250, 250, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 250, 250, 0));

        assertNotNull(detected[0]);
        @SuppressWarnings("unchecked")
        List<LockPatternView.Cell> pattern = (List<LockPatternView.Cell>) detected[0];
        String stored = LockPatternView.patternToString(pattern);
        // Cells number as row × 3 + column: the left column gives 0, 3, 6 and the bottom row then
        // adds columns 1 and 2, cells 7 and 8, hence "03678".
        assertEquals("03678", stored);
        // The round trip holds only if the Cell objects from stringToPattern compare equal to
        // those the view reported.
        assertEquals(pattern, LockPatternView.stringToPattern(stored));
        // a different stroke does not match
        assertEquals(false, pattern.equals(LockPatternView.stringToPattern("0124")));
    }
}
