/*
 * Runs the "me" tab's screens on Robolectric against LocalServer, which is started before each
 * test and stopped after it. Tests that need a session call logIn first, signing in through
 * AppTestSupport with the seeded phone and password. Server answers reach the screens through the
 * main looper, so the tests poll: waitForDialogText idles it until a shown dialog carries a text,
 * waitForProfile idles it for a fixed two seconds, and counted loops of 50 ms sleeps wait for
 * lists, toasts or deleted rows. Results between activities are handed over by hand with
 * receiveResult.
 */
package com.alibaba.aliedu.me;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.CorpImageActivity;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.PhotoPickerActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.guide.GuideActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.login.LoginActivity;
import com.alibaba.aliedu.login.ResetPasswordFragment;
import com.alibaba.aliedu.login.VerifyCodeFragment;
import com.alibaba.aliedu.me.help.FeedbackFragment;
import com.alibaba.aliedu.me.help.HelpFeedbackActivity;
import com.alibaba.aliedu.me.setting.SettingActivity;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.wheel.widget.WheelView;

import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

/**
 * The "me" tab's screens on the server replacement: help and feedback, settings → about (version
 * check), settings → new-message notifications (toggles, do-not-disturb range), settings →
 * account (share mobile, change phone, change password), logout, and the head photo.
 */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    /**
     * PHONE and PASSWORD must be an account LocalServer accepts; NEW_PHONE must differ from PHONE,
     * since the phone-change test signs in with it afterwards.
     */
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "wang1234";
    private static final String NEW_PHONE = "13800000009";

    private LocalServer server;

    @Before
    public void startServer() {
        server = LocalServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void feedbackSentIsAcceptedByTheServer() throws Exception {
        logIn();
        // the server was down for a while; back, it knows the signed-in user still
        server.stop();
        server.restart();
        HelpFeedbackActivity help = Robolectric.buildActivity(HelpFeedbackActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        help.findViewById(R.id.vg_feedback).performClick();
        ShadowLooper.idleMainLooper();

        FeedbackFragment form = (FeedbackFragment) help.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertNotNull(form);
        ((MailToggleBotton) help.findViewById(R.id.addAttachmentToggle)).setChecked(false);
        ((EditText) help.findViewById(R.id.edit_text)).setText("希望增加作业提醒");
        // The send control is the fragment's title bar view, and it must already be enabled once
        // text is in the form.
        View send = form.getTitleBarCustomView();
        assertTrue(send.isEnabled());
        send.performClick();

        String ok = help.getString(R.string.edu_settings_feedback_ok);
        // Success is the feedback-ok string appearing in a shown dialog within 10 s.
        assertTrue("no success dialog", waitForDialogText(ok, 10000));
    }

    @Test
    public void emptyFeedbackCannotBeSent() {
        HelpFeedbackActivity help = Robolectric.buildActivity(HelpFeedbackActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        help.findViewById(R.id.vg_feedback).performClick();
        ShadowLooper.idleMainLooper();
        FeedbackFragment form = (FeedbackFragment) help.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        EditText text = (EditText) help.findViewById(R.id.edit_text);
        // Whitespace alone counts as empty: "   " leaves send disabled, while real text enables
        // it.
        text.setText("   ");
        assertFalse(form.getTitleBarCustomView().isEnabled());
        text.setText("有内容");
        assertTrue(form.getTitleBarCustomView().isEnabled());
    }

    @Test
    public void hotlineRowDialsAfterConfirming() throws Exception {
        HelpFeedbackActivity help = Robolectric.buildActivity(HelpFeedbackActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        help.findViewById(R.id.vg_hot_line_tel).performClick();
        ShadowLooper.idleMainLooper();
        // The hotline row asks for confirmation in a dialog first; the call starts only after its
        // okay button is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View confirm = AppTestSupport.findText(dialog.getWindow().getDecorView(), help.getString(R.string.okay_action));
        assertNotNull(confirm);
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric records started activities instead of running them, so the call is read back
        // as an ACTION_CALL intent with its tel: URI.
        Intent call = Shadows.shadowOf(help).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:01012345678"), call.getData());
    }

    @Test
    public void versionCheckReportsUpToDate() throws Exception {
        // The about page opens inside the same settings activity, so later lookups keep using
        // settings.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_about).performClick();
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) settings.findViewById(R.id.about_version)).getText().toString();
        // The shown version text must end in "1.0"; it is also the assertion message, so a failure
        // prints it.
        assertTrue(shown, shown.endsWith("1.0"));
        // the about page ignores a tap on the check within a second of the last one
        Thread.sleep(1000);
        settings.findViewById(R.id.vg_check_version).performClick();

        String latest = settings.getString(R.string.alm_settings_about_version_is_lastversion);
        assertTrue("no up-to-date dialog", waitForDialogText(latest, 10000));
        // the check time is kept, so an unforced check within three hours is skipped
        assertTrue(settings.getSharedPreferences("updated_file", Context.MODE_PRIVATE)
                .getLong("last_update_time", 0) > 0);
    }

    @Test
    public void versionCheckOffersTheNewerVersionOnTheServer() throws Exception {
        // Publishing 1.1 with two note lines makes the server report a release newer than the 1.0
        // the app shows.
        server.publishRelease("1.1", "新增作业提醒\n修复已知问题", new byte[] {'P', 'K', 3, 4});
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_about).performClick();
        ShadowLooper.idleMainLooper();
        // the about page ignores a tap on the check within a second of the last one
        Thread.sleep(1000);
        settings.findViewById(R.id.vg_check_version).performClick();

        String update = settings.getString(R.string.alm_settings_about_version_update);
        assertTrue("no update offered", waitForDialogText(update, 10000));
        // The notes are split at the newline into list rows, so the dialog's first ListView holds
        // 2 items, the first being the first line.
        ListView notes = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(2, notes.getAdapter().getCount());
        assertEquals("新增作业提醒", notes.getAdapter().getItem(0));
        android.content.SharedPreferences updates =
                settings.getSharedPreferences("updated_file", Context.MODE_PRIVATE);
        assertEquals("1.1", updates.getString("LAST_UPDATE_VERSION", null));
        // The regex strips the last path segment, everything after the final slash, so only the
        // download folder under the server's base URL is compared, whatever file name is stored.
        assertEquals(server.getBaseUrl() + "/web/download/", updates.getString("url", "").replaceAll("[^/]+$", ""));

        // the update starts on mobile data, with the storage there; a second check still answers
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // On mobile data, tapping update brings up a warning first; its okay is pressed before the
        // second check.
        AppTestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), update).performClick();
        assertTrue("no mobile data warning", waitForDialogText(settings.getString(R.string.mobile_network_notify), 10000));
        AppTestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                settings.getString(R.string.okay_action)).performClick();
        // Waits out the one-second tap guard before checking again.
        Thread.sleep(1000);
        settings.findViewById(R.id.vg_check_version).performClick();
        assertTrue("the second check did not answer", waitForDialogText(update, 10000));
    }

    @Test
    public void changePasswordRefusesAWrongOldPassword() throws Exception {
        logIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The account page loads the profile from the server; waitForProfile gives that answer
        // time to land before its rows are used.
        settings.findViewById(R.id.vg_account).performClick();
        waitForProfile();
        settings.findViewById(R.id.rl_change_password).performClick();
        ShadowLooper.idleMainLooper();
        // The password form replaces the content of fragment_container; each of its three rows
        // holds its own et_edit field, so every field is found through its row.
        ResetPasswordFragment form = (ResetPasswordFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        View page = form.getView();
        EditText old = (EditText) page.findViewById(R.id.vg_old_password).findViewById(R.id.et_edit);
        EditText typed = (EditText) page.findViewById(R.id.vg_new_password).findViewById(R.id.et_edit);
        EditText again = (EditText) page.findViewById(R.id.vg_new_password_again).findViewById(R.id.et_edit);
        old.setText("wrong999");
        typed.setText("xin5678");
        again.setText("xin5678");
        // With all three fields filled the submit control is enabled.
        assertTrue(form.getTitleBarCustomView().isEnabled());
        form.getTitleBarCustomView().performClick();
        assertTrue("wrong old password not refused",
                waitForDialogText(settings.getString(R.string.edu_settings_ori_password_incorrect), 10000));

        // With the old password corrected, the same submit must now succeed.
        old.setText(PASSWORD);
        // the title bar drops a second tap within a second of the first
        Thread.sleep(1100);
        form.getTitleBarCustomView().performClick();
        assertTrue("password not changed",
                waitForDialogText(settings.getString(R.string.edu_settings_modify_password_ok), 10000));
    }

    @Test
    public void phoneNumberChangesWithTheSmsCode() throws Exception {
        logIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_account).performClick();
        waitForProfile();
        settings.findViewById(R.id.rl_change_phoneNumber).performClick();
        ShadowLooper.idleMainLooper();
        VerifyCodeFragment form = (VerifyCodeFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        View page = form.getView();
        // the form numbers its fields: phone 10000, code 10001, password 10002
        ((EditText) page.findViewById(10000)).setText(NEW_PHONE);
        // Requesting the SMS code sends a request whose answer arrives on the main looper, so the
        // profile wait follows it.
        page.findViewById(R.id.vg_verify_code).findViewById(R.id.btn_verify_code).performClick();
        waitForProfile();
        ((EditText) page.findViewById(10001)).setText("12345");
        ((EditText) page.findViewById(10002)).setText(PASSWORD);
        form.getTitleBarCustomView().performClick();
        assertTrue("phone not changed",
                waitForDialogText(settings.getString(R.string.edu_set_success), 10000));
        View phoneRow = settings.findViewById(R.id.rl_change_phoneNumber);
        // After success the account page shows the new number in the phone row.
        assertEquals(NEW_PHONE, ((TextView) phoneRow.findViewById(R.id.tv_text2)).getText().toString());

        // the server signs the account in with the new number now
        assertEquals("200", String.valueOf(com.alibaba.aliedu.connect.AliEduHttpUtils
                .login(NEW_PHONE, PASSWORD).get("resultCode")));
    }

    @Test
    public void notificationTogglesAreKept() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_new_message_notification).performClick();
        ShadowLooper.idleMainLooper();
        // Both toggles are a btn_toggle inside their own row, found through the row's id.
        MailToggleBotton receive = (MailToggleBotton) settings.findViewById(R.id.rl_recv_message_notification)
                .findViewById(R.id.btn_toggle);
        MailToggleBotton details = (MailToggleBotton) settings.findViewById(R.id.rl_show_notification_detail)
                .findViewById(R.id.btn_toggle);
        // Receiving notifications starts switched on.
        assertTrue(receive.isChecked());
        details.setChecked(!details.isChecked());
        // The details toggle is flipped from whatever it was, and its new state must already be
        // stored where ContactsAccountManager reads it.
        boolean detailsOn = details.isChecked();
        assertEquals(detailsOn, ContactsAccountManager.isNotificationMsgDetailEnabled(settings));
        receive.setChecked(false);
        assertFalse(ContactsAccountManager.isNewNotificationEnabled(settings));
        // Turning receive off hides the details section.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_recv_msg_notification_detail).getVisibility());

        // a new settings screen reads them back
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        again.findViewById(R.id.vg_new_message_notification).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(((MailToggleBotton) again.findViewById(R.id.rl_recv_message_notification)
                .findViewById(R.id.btn_toggle)).isChecked());
        assertEquals(detailsOn, ((MailToggleBotton) again.findViewById(R.id.rl_show_notification_detail)
                .findViewById(R.id.btn_toggle)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.ll_recv_msg_notification_detail).getVisibility());
    }

    @Test
    public void headPhotoPickedIsUploaded() throws Exception {
        // The photo goes into the media store before the picker opens, so the picker's query finds
        // it.
        AppTestSupport.putInMediaStore(AppTestSupport.cameraPhoto("head.png", 300, 400));
        logIn();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The head icon sits on the me tab, so the pager moves there first.
        home.getViewPager().setCurrentItem(HomePageActivity.TAB_ME);
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.iv_account_headIcon).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the icon opens a popup menu, not a dialog; its photo entry starts the picker for
        // a result.
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppTestSupport.findText(menu.getContentView(), home.getString(R.string.alm_attachment_photo)).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        // the picker lists the camera's photo; tapped, it goes to the crop screen, whose clip comes back
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        GridView photos = (GridView) picker.findViewById(R.id.gridview);
        // Waits up to 200 × 50 ms = 10 s for the grid to fill from the media store query.
        for (int i = 0; i < 200 && photos.getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Taps the grid cell at position 0.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(CorpImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CorpImageActivity clip = Robolectric.buildActivity(CorpImageActivity.class, crop.intent).setup().get();
        // The crop screen's use button is found by its label text.
        AppTestSupport.findText(clip.getWindow().getDecorView(), clip.getString(R.string.edu_photo_crop_use)).performClick();
        // Robolectric does not pass results between activities, so the crop screen's code and
        // intent are delivered to the picker by hand, and then the picker's to the home screen.
        Shadows.shadowOf(picker).receiveResult(crop.intent, Shadows.shadowOf(clip).getResultCode(),
                Shadows.shadowOf(clip).getResultIntent());
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(home).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        String uploaded = home.getString(R.string.contact_update_user_ok);
        // Waits up to 400 × 50 ms = 20 s for the upload's success toast.
        for (int i = 0; i < 400 && !uploaded.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(uploaded, String.valueOf(ShadowToast.getTextOfLatestToast()));
        // the server now gives the account its head photo
        assertNotNull(com.alibaba.aliedu.connect.AliEduHttpUtils.login(PHONE, PASSWORD).get("avatarAddr"));
    }

    @Test
    public void dndRangeSavedIsReadBack() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_new_message_notification).performClick();
        ShadowLooper.idleMainLooper();

        View dndRow = settings.findViewById(R.id.rl_dnd);
        ((MailToggleBotton) dndRow.findViewById(R.id.btn_toggle)).setChecked(true);
        // Switching do-not-disturb on reveals the interval row, which shows the range as "start ~
        // end", here the starting 22:00 ~ 08:00.
        View interval = settings.findViewById(R.id.rl_dnd_interval);
        assertEquals(View.VISIBLE, interval.getVisibility());
        assertEquals("22:00 ~ 08:00", ((TextView) interval.findViewById(R.id.tv_text2)).getText().toString());

        interval.performClick();
        ShadowLooper.idleMainLooper();
        // The interval row opens the range picker as the latest dialog; its wheel items are the
        // hours and minutes themselves.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull(picker);
        ((WheelView) picker.findViewById(R.id.start_hour)).setCurrentItem(21);
        ((WheelView) picker.findViewById(R.id.start_minute)).setCurrentItem(30);
        ((WheelView) picker.findViewById(R.id.end_hour)).setCurrentItem(7);
        picker.findViewById(R.id.okay).performClick();
        ShadowLooper.idleMainLooper();

        // The picked range is stored in the "Email" preferences under DNDStart and DNDEnd: 21:30,
        // and 07:00 with the end minute left at 0.
        assertEquals("21:30", settings.getSharedPreferences("Email", Context.MODE_PRIVATE).getString("DNDStart", null));
        assertEquals("07:00", settings.getSharedPreferences("Email", Context.MODE_PRIVATE).getString("DNDEnd", null));
        assertEquals("21:30 ~ 07:00", ((TextView) interval.findViewById(R.id.tv_text2)).getText().toString());

        // a new settings screen reads the stored range back
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        again.findViewById(R.id.vg_new_message_notification).performClick();
        ShadowLooper.idleMainLooper();
        View againInterval = again.findViewById(R.id.rl_dnd_interval);
        assertEquals(View.VISIBLE, againInterval.getVisibility());
        assertEquals("21:30 ~ 07:00", ((TextView) againInterval.findViewById(R.id.tv_text2)).getText().toString());
    }

    @Test
    public void aboutOpensAgreementAndDisclaimerPages() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_about).performClick();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_agreement).performClick();
        ShadowLooper.idleMainLooper();
        // the agreement is the server's page, with the server's text
        String agreement = Shadows.shadowOf((WebView) settings.findViewById(R.id.browser)).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/help/agreement.htm", agreement);
        // Reads the whole page over HTTP, as the \A delimiter makes next() return the entire
        // stream, and looks for the agreement title.
        assertTrue(new Scanner(new URL(agreement).openStream(), "UTF-8").useDelimiter("\\A").next().contains("用户协议"));
        // Back returns to the about page so the disclaimer row can be tapped.
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_disclaimer).performClick();
        ShadowLooper.idleMainLooper();
        WebView page = (WebView) settings.findViewById(R.id.browser);
        assertNotNull(page);
        // The disclaimer is a bundled asset page, not a server page.
        assertEquals("file:///android_asset/copyright.html", Shadows.shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void logoutGoesBackToTheLoginScreen() throws Exception {
        logIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Logout asks for confirmation before it acts.
        settings.findViewById(R.id.btn_exit).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View confirm = AppTestSupport.findText(dialog.getWindow().getDecorView(), settings.getString(R.string.okay_action));
        assertNotNull(confirm);
        confirm.performClick();
        ShadowLooper.idleMainLooper();

        // the settings screen closes, the stored account is gone, and the start screen runs
        // again; without the signed-in session it routes to the login screen
        assertTrue(settings.isFinishing());
        // The account is deleted off the main thread; this polls up to 200 × 50 ms = 10 s for the
        // account table to empty.
        for (int i = 0; i < 200 && EmailContent.count(settings, Account.CONTENT_URI) > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(0, EmailContent.count(settings, Account.CONTENT_URI));
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        Intent routed = AppTestSupport.route(next);
        // on a device that never showed the intro guide, the guide comes first and then login
        String screen = routed.getComponent().getClassName();
        assertTrue(screen, screen.equals(LoginActivity.class.getName())
                || screen.equals(GuideActivity.class.getName()));
    }

    @Test
    public void shareMobileToggleIsKeptByTheServer() throws Exception {
        logIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.vg_account).performClick();
        waitForProfile();
        View phoneRow = settings.findViewById(R.id.rl_change_phoneNumber);
        // The account page shows the signed-in phone from the server's profile.
        assertEquals(PHONE, ((TextView) phoneRow.findViewById(R.id.tv_text2)).getText().toString());
        MailToggleBotton share = (MailToggleBotton) settings.findViewById(R.id.rl_open_phoneNumber)
                .findViewById(R.id.btn_toggle);
        boolean shared = share.isChecked();
        // Flipping the share toggle sends the change to the server; the sleep and the profile wait
        // let that request finish before a new screen reads the profile.
        share.setChecked(!shared);
        Thread.sleep(1000);
        waitForProfile();

        // a new account page reads the profile back from the server
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        again.findViewById(R.id.vg_account).performClick();
        waitForProfile();
        MailToggleBotton shareAgain = (MailToggleBotton) again.findViewById(R.id.rl_open_phoneNumber)
                .findViewById(R.id.btn_toggle);
        // The new page must show the flipped value, read back from the server.
        assertEquals(!shared, shareAgain.isChecked());
    }

    /** The profile request runs in the background; its answer is posted to the main looper. */
    private static void waitForProfile() throws InterruptedException {
        // Always waits the full 2 s with no early exit, idling every 50 ms so any answer posted in
        // that window is applied.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Logs in with the seeded phone and password through the login screen, on to the home screen. */
    private void logIn() throws Exception {
        AppTestSupport.signIn(PHONE, PASSWORD);
    }

    /**
     * The requests run on background threads: the main looper is idled until a dialog on screen
     * shows the text.
     */
    private static boolean waitForDialogText(String text, long timeoutMs) throws InterruptedException {
        // Every shown dialog is checked, not only the latest; returns true on the first match and
        // false once timeoutMs has passed.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // a dialog may be shown over another one
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.getWindow() != null
                        && AppTestSupport.findText(dialog.getWindow().getDecorView(), text) != null) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Depth-first search returning the first ListView in child order, or null when the tree holds
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
