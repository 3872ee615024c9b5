/*
 * Builds TimeRangePicker on a bare activity with a 22:00 to 08:00 range, registers an ok listener
 * that copies the picker's start and end times, and turns its wheels. Wheel items map straight to
 * values: start hour item 23 with minute item 30 gives "23:30", and end hour item 7 with its
 * minute left at 0 gives "07:00".
 */
package com.alibaba.aliedu.me;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.view.TimeRangePicker;
import com.wheel.widget.WheelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The do-not-disturb range picker: it opens on the stored range, the wheels change it, and the ok
 * button hands the new "HH:mm" values to the settings page's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DndTimeRangePickerTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void wheelsChangeTheRangeTheOkButtonReports() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TimeRangePicker picker = new TimeRangePicker(activity, "22:00", "08:00");
        assertEquals("22:00", picker.getStartTime());
        assertEquals("08:00", picker.getEndTime());

        // A two-slot array lets the anonymous listener hand results back, since Java only lets it
        // capture effectively final locals.
        final String[] saved = new String[2];
        picker.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saved[0] = picker.getStartTime();
                saved[1] = picker.getEndTime();
            }
        });
        picker.show();

        // The wheels live in the picker's own view, so they are looked up there rather than in the
        // activity.
        View root = picker.getView();
        WheelView startHour = (WheelView) root.findViewById(R.id.start_hour);
        WheelView startMinute = (WheelView) root.findViewById(R.id.start_minute);
        WheelView endHour = (WheelView) root.findViewById(R.id.end_hour);
        // Opening positions follow the given range: hour 22 sits at item 22 and hour 8 at item 8.
        assertEquals(22, startHour.getCurrentItem());
        assertEquals(8, endHour.getCurrentItem());

        startHour.setCurrentItem(23);
        startMinute.setCurrentItem(30);
        endHour.setCurrentItem(7);
        root.findViewById(R.id.okay).performClick();

        assertEquals("23:30", saved[0]);
        assertEquals("07:00", saved[1]);
        // the dialog closes after its exit animation
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(picker.isDismissed());
    }
}
