package com.android.emailcommon.utility;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The notification intents are built the way activity/Welcome's buildMailboxIntent and
 * buildMailboxIntentByType build them (with NotificationController's arguments) and read back
 * with the readers Welcome's openHomePage uses. (Welcome itself does not compile yet, so its two
 * builders are repeated here call for call.)
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxIntentTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private static final String MAILBOX_VIEW_PATH = "/view/mailbox";

    // Welcome.buildMailboxIntent(accountId, type, keyword, mailboxUri, mailBoxServerId)
    private static Intent buildMailboxIntent(String accountId, String type, String keyword,
            String mailboxUri, int mailBoxServerId) {
        Uri.Builder builder = h.a(MAILBOX_VIEW_PATH);
        h.e(builder, accountId);
        h.d(builder, type);
        h.f(builder, keyword);
        h.g(builder, mailboxUri);
        h.a(builder, mailBoxServerId);
        return h.a(builder.build());
    }

    // Welcome.buildMailboxIntentByType(accountId, type)
    private static Intent buildMailboxIntentByType(String accountId, int type) {
        Uri.Builder builder = h.a(MAILBOX_VIEW_PATH);
        h.c(builder, accountId);
        h.a(builder, type);
        return h.a(builder.build());
    }

    @Test
    public void chatNotificationIntentReadsBack() {
        // NotificationController: buildMailboxIntent(fromdisp, fromemail, latestSubject, toemail, 257)
        Intent intent = buildMailboxIntent("李老师", "li@school.edu", "王小明家长",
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
        Intent intent = buildMailboxIntentByType("school-42", 256);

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
