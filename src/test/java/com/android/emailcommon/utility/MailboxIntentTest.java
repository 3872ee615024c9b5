package com.android.emailcommon.utility;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.activity.Welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The notification intents built by activity/Welcome's buildMailboxIntent and
 * buildMailboxIntentByType (with NotificationController's arguments) read back with the readers
 * Welcome's openHomePage uses.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxIntentTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @Test
    public void chatNotificationIntentReadsBack() {
        // NotificationController: buildMailboxIntent(fromdisp, fromemail, latestSubject, toemail, 257)
        Intent intent = Welcome.buildMailboxIntent("李老师", "li@school.edu", "王小明家长",
                "wang&parent@school.edu", 257);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(257, h.a(intent));
        assertEquals("李老师", h.c(intent));
        assertEquals("li@school.edu", h.d(intent));
        assertEquals("王小明家长", h.e(intent));
        assertEquals("wang&parent@school.edu", h.f(intent));
        assertNull(h.b(intent));
    }

    @Test
    public void noticeNotificationIntentReadsBack() {
        // NotificationController: buildMailboxIntentByType(uid, 256)
        Intent intent = Welcome.buildMailboxIntentByType("school-42", 256);

        assertEquals(256, h.a(intent));
        assertEquals("school-42", h.b(intent));
        assertNull(h.c(intent));
    }

    @Test
    public void launcherIntentHasNoMessageType() {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        assertEquals(-1, h.a(launcher));
        assertNull(h.b(launcher));
    }
}
