/*
 * Starts the lookup service, saves one message into a new mailbox, runs every background looper
 * one second ahead so the service's delayed indexing happens, and then queries LookupProvider with
 * LIKE patterns on the lookup column. The sender, written with a Chinese name, must be found by
 * the full pinyin of that name, with all four columns checked and the lookup text also holding the
 * initials "zs". The recipient, written with a Latin name, is found by that name in lower case.
 */
package com.alibaba.aliedu.service;

import com.alibaba.aliedu.AppStateReset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.LookupProvider;
import com.android.emailcommon.provider.Mailbox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A message saved while EmailContactsLookupService runs makes it index the message's addresses
 * into the recipient lookup table, and the sender is then found there by the pinyin of his name.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailContactsLookupServiceTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    @After
    public void resetDatabases() {
        AppStateReset.reset();
    }

    @Test
    public void messageAddressesAreIndexedAndFoundByName() {
        Context context = RuntimeEnvironment.getApplication();
        // The service is created and started before anything is saved, so the save below happens
        // while it runs, as the class comment requires.
        ServiceController<EmailContactsLookupService> service =
                Robolectric.buildService(EmailContactsLookupService.class).create().startCommand(0, 1);

        // The mailbox is saved first because the message below takes chat.mId as its mailbox key.
        Mailbox chat = Mailbox.newMailbox(1, 81, "chat");
        chat.save(context);
        EmailContent.EmailMessage message = new EmailContent.EmailMessage();
        message.mMailboxKey = chat.mId;
        message.mAccountKey = 1;
        message.mServerId = "m-1";
        message.mTimeStamp = 1000L;
        // The key column is expected to hold this whole "name <address>" string, while the name
        // and email columns hold its two parts.
        message.mFrom = "张三 <zhangsan@school.edu>";
        message.mTo = "Li Lei <lilei@school.edu>";
        message.save(context);

        // the service gathers changes for a moment on its own thread before it indexes
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idleFor(Duration.ofSeconds(1));
            }
        }

        Cursor c = context.getContentResolver().query(LookupProvider.CONTENT_URI,
                new String[] {"key", "name", "email", "lookup"}, "lookup LIKE ?",
                new String[] {"%zhangsan%"}, null);
        try {
            // Exactly one matching row means the sender was indexed once, though the same message
            // carries two addresses.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("张三 <zhangsan@school.edu>", c.getString(0));
            assertEquals("张三", c.getString(1));
            assertEquals("zhangsan@school.edu", c.getString(2));
            // The failure message is the lookup text itself, so a failing run shows what was
            // indexed.
            assertTrue(c.getString(3), c.getString(3).contains("zs"));
        } finally {
            c.close();
        }

        // Only the email column is projected here, so index 0 is the recipient's address.
        c = context.getContentResolver().query(LookupProvider.CONTENT_URI,
                new String[] {"email"}, "lookup LIKE ?", new String[] {"%li lei%"}, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("lilei@school.edu", c.getString(0));
        } finally {
            c.close();
        }
        // Destroying the service runs its onDestroy.
        service.destroy();
    }
}
