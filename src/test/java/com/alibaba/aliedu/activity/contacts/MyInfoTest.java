/*
 * Drives the first-configuration flow of the my-info screen under Robolectric, against a
 * LocalServer started and logged into before each test. The screen is opened from the home screen
 * through a controller event. The test waits for the screen's school sync, sets a nickname and
 * feeds back a picture as the photo picker would, then saves. A full contacts sync follows, and
 * the provider is polled until the user's own card carries the new name and a photo file id.
 */
package com.alibaba.aliedu.activity.contacts;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * My info, opened as the setup opens it after signing in (first configuration): a new nickname
 * and a picture picked from the album are saved to the server, and the next contacts sync brings
 * both back as the user's own card.
 */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts before the login below, which is what it answers first.
        server = LocalServer.start();
        ContactsHome.logIn(ContactsHome.WANG_PHONE, ContactsHome.WANG_PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears app-wide state after the server stops, so the next test starts logged out.
        AppStateReset.reset();
    }

    @Test
    public void nicknameAndAvatarAreSavedAndComeBackOnTheNextSync() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Posts the event the setup uses to open my info, with true as its argument; the screen is
        // then built from the started intent.
        AliEduController.getInstance(home).postEvent(AliEduController.EventType.OPEN_CONTACT_INFO, true);
        Intent next = AppTestSupport.waitForStartedActivity(10000);
        assertEquals(ContactOfMyInfoActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ContactOfMyInfoActivity> screen = Robolectric.buildActivity(ContactOfMyInfoActivity.class, next).setup();
        // The screen syncs the school before anything may be saved, so the test waits for that
        // first.
        ContactOfMyInfoActivity info = awaitDomainSync(screen.get());

        ((EditText) info.findViewById(R.id.nick_name)).setText("王大明");
        // the picture: "相册" in the photo menu, and the picker hands back a file
        info.findViewById(R.id.photo_container).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppTestSupport.findText(menu.getContentView(), info.getString(R.string.alm_attachment_photo)).performClick();
        // The picker is only recorded as started for a result; the test supplies its result below
        // instead of running it.
        assertNotNull(shadowOf(info).getNextStartedActivityForResult());
        // the system may recreate the screen while the picker is in front
        info = awaitDomainSync(screen.recreate().get());
        // A 40×40 red JPEG, written at quality 90 into the cache dir, serves as the picked picture
        // file.
        File picture = new File(info.getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Delivers the picker's result to the recreated screen, with the file path in the
        // "fileUrl" extra.
        shadowOf(info).callOnActivityResult(106, Activity.RESULT_OK, new Intent().putExtra("fileUrl", picture.getPath()));

        // The save sends both changes; the screen finishing within 15 s signals that the save
        // completed.
        info.findViewById(R.id.first_save).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (!info.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("the save did not finish", info.isFinishing());

        // the next sync of the contact folders brings the user's own card with both
        ContactController.getInstance(home).fullSync(ContactsAccountManager.getCurrentAccount(home),
                new ContactControllerCallback());
        String[] card = null;
        end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            card = ownCard();
            // The card can arrive before its photo id is filled in, so polling goes on until both
            // the name and a non-empty photo id are present.
            if (card != null && "王大明".equals(card[0]) && !TextUtils.isEmpty(card[1])) {
                break;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(card);
        assertEquals("王大明", card[0]);
        assertFalse(TextUtils.isEmpty(card[1]));
    }

    /** The first configuration syncs the school before anything is saved. */
    private static ContactOfMyInfoActivity awaitDomainSync(ContactOfMyInfoActivity info) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // domainSynced is a private field, so it is read by reflection; the wait gives up after 10
        // s without failing.
        while (!(Boolean) ReflectionHelpers.getField(info, "domainSynced") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle pass lets work queued by the sync finish before the caller goes on.
        ShadowLooper.idleMainLooper();
        return info;
    }

    /** The user's own card (contact type 17): {display name, photo file id}, or null. */
    private static String[] ownCard() {
        // Ordered by _id DESC, so when a sync has left several own cards the newest one is
        // returned.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"),
                new String[] {"display_name", "photo_file_id"},
                "contact_type=17 AND deleted=0 AND default_email=?", new String[] {ContactsHome.WANG}, "_id DESC");
        try {
            // The cursor is closed in finally, whether or not a row was found.
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }

}
