/*
 * Builds intents with Welcome's two notification builders and reads each field back through
 * IntentUtilities. Each reader returns what the builder was given, and fields the builder was not
 * given read back as null. The third test shows that an intent with no extras gives -1 for the
 * message type and null for the domain.
 */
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
        assertEquals(257, IntentUtilities.getNewMessageType(intent));
        assertEquals("李老师", IntentUtilities.getChatFromName(intent));
        assertEquals("li@school.edu", IntentUtilities.getChatFromEmail(intent));
        assertEquals("王小明家长", IntentUtilities.getChatToName(intent));
        assertEquals("wang&parent@school.edu", IntentUtilities.getChatToEmail(intent));
        // The chat builder sets no domain, so reading one gives null.
        assertNull(IntentUtilities.getDomain(intent));
    }

    @Test
    public void noticeNotificationIntentReadsBack() {
        // NotificationController: buildMailboxIntentByType(uid, 256)
        Intent intent = Welcome.buildMailboxIntentByType("school-42", 256);

        assertEquals(256, IntentUtilities.getNewMessageType(intent));
        assertEquals("school-42", IntentUtilities.getDomain(intent));
        // The notice builder sets no chat fields, so the sender name reads back as null.
        assertNull(IntentUtilities.getChatFromName(intent));
    }

    @Test
    public void launcherIntentHasNoMessageType() {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        // -1 is the reader's answer when no message type was set.
        assertEquals(-1, IntentUtilities.getNewMessageType(launcher));
        assertNull(IntentUtilities.getDomain(launcher));
    }
}
