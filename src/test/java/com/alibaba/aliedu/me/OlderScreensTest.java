/*
 * Robolectric tests that drive the older setup, settings, lock and about screens against a local
 * server started before every test and stopped after it. Each test clicks a view, takes the intent
 * the screen started (from the activity's shadow, or from AppTestSupport.waitForStartedActivity
 * when the start comes later than the click) and builds the next screen from that intent. The next
 * screen is therefore only ever built from what the previous one asked for. The login and
 * activation tests also check what was stored and what the server now accepts. loadedPage follows
 * the about screen to its protocol page, and waitForRole polls a role list until its first row is
 * laid out.
 */
package com.alibaba.aliedu.me;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.contacts.ContactOfMyInfoActivity;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.activity.setup.settings.view.EduSetupEditView;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.alibaba.aliedu.activity.setup.AccountSetupBasics;
import com.alibaba.aliedu.activity.setup.ActivateAccountActivity;
import com.alibaba.aliedu.activity.setup.AliEduSetPasswordActivity;
import com.alibaba.aliedu.activity.setup.AliEduSettings;
import com.alibaba.aliedu.activity.setup.LoginAccountRolesActivity;
import com.alibaba.aliedu.activity.setup.settings.AliEduRolesActivity;
import com.alibaba.aliedu.activity.setup.LockSettingActivity;
import com.alibaba.aliedu.activity.setup.settings.SettingsAboutAliActivity;
import com.alibaba.aliedu.activity.setup.settings.SettingsProtocolActivity;
import com.alibaba.aliedu.guesturelock.LockSetupActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.view.ContactListView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The older setup, settings and lock screens still in the tree open from their manifest entries
 * with the views their code looks up; the two role pickers list the signed-in role and take a pick.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    /**
     * Set in startServer and stopped in stopServer; the agreement check compares the loaded page
     * against this server's base URL.
     */
    private LocalServer server;

    @Before
    public void startServer() {
        // Runs before every test, so the screens' network calls can reach a server that is already
        // up.
        server = LocalServer.start();
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods even when the test failed, so the server is stopped in every
        // case.
        server.stop();
    }

    @Test
    public void oldLoginScreenShowsItsFields() {
        // All three tests that open this screen pass the same FLOW_MODE extra of 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSetupBasics.class)
                .putExtra("FLOW_MODE", 0);
        Activity login = Robolectric.buildActivity(AccountSetupBasics.class, intent).setup().get();
        // Runs the work the screen posted during setup before its views are looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(login.findViewById(R.id.account_email));
        assertNotNull(login.findViewById(R.id.account_password));
        login.findViewById(R.id.activate_account).performClick();
        // Robolectric only records the start, so the shadow hands back the intent, and the
        // activation screen is then built from it by hand.
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivateAccountActivity.class.getName(), next.getComponent().getClassName());
        Activity activate = Robolectric.buildActivity(ActivateAccountActivity.class, next).setup().get();
        assertNotNull(activate.findViewById(R.id.phone_num_text));
        assertNotNull(activate.findViewById(R.id.validate_code_text));
    }

    @Test
    public void oldLoginScreenLogsInToTheHomeScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSetupBasics.class)
                .putExtra("FLOW_MODE", 0);
        AccountSetupBasics login = Robolectric.buildActivity(AccountSetupBasics.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EduSetupEditView) login.findViewById(R.id.account_email)).setText("13800000001");
        ((EduSetupEditView) login.findViewById(R.id.account_password)).setText("wang1234");
        // Unlike the activate button, this click leads to a start that the waiting helper picks
        // up, not the shadow.
        login.findViewById(R.id.title_next).performClick();
        Intent next = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("login did not go on", next);
        // Exactly one account row exists after the login, so the login stored the account once.
        assertEquals(1, EmailContent.count(login, Account.CONTENT_URI));
        // the start screen it hands over to opens the home screen with the stored account
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        // route follows the start screen's hand-over, so this checks where Welcome sends a
        // signed-in user.
        assertEquals(HomePageActivity.class.getName(), AppTestSupport.route(next).getComponent().getClassName());
    }

    @Test
    public void oldActivationSetsThePasswordAndReachesTheHomeScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSetupBasics.class)
                .putExtra("FLOW_MODE", 0);
        AccountSetupBasics login = Robolectric.buildActivity(AccountSetupBasics.class, intent).setup().get();
        ((EduSetupEditView) login.findViewById(R.id.account_email)).setText("13900000002");
        login.findViewById(R.id.activate_account).performClick();
        Intent next = AppTestSupport.waitForStartedActivity(20000);
        ActivateAccountActivity activate = Robolectric.buildActivity(ActivateAccountActivity.class, next).setup().get();
        // The code is requested before it is typed, in the order a user would follow.
        activate.findViewById(R.id.activate_account_send_sms).performClick();
        EditText code = (EditText) activate.findViewById(R.id.validate_code_text);
        code.setText("123456");
        // Six digits are typed but only five are kept, "123456" becomes "12345", so the field
        // stops at five characters.
        assertEquals("12345", code.getText().toString());
        // The next button is enabled once the five-character code is in.
        assertTrue(activate.findViewById(R.id.title_next).isEnabled());
        activate.findViewById(R.id.title_next).performClick();
        next = AppTestSupport.waitForStartedActivity(20000);
        assertEquals(AliEduSetPasswordActivity.class.getName(), next.getComponent().getClassName());
        AliEduSetPasswordActivity setPassword = Robolectric.buildActivity(AliEduSetPasswordActivity.class, next).setup().get();
        ((EduSetupEditView) setPassword.findViewById(R.id.edu_login_set_password)).setText("liu5678");
        ((EduSetupEditView) setPassword.findViewById(R.id.edu_login_confirm_password)).setText("liu5678");
        // Both password fields hold the same text, and the next button is enabled.
        assertTrue(setPassword.findViewById(R.id.title_next).isEnabled());
        setPassword.findViewById(R.id.title_next).performClick();
        next = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("setting the password did not go on", next);
        assertEquals(ContactOfMyInfoActivity.class.getName(), next.getComponent().getClassName());
        ContactOfMyInfoActivity info = Robolectric.buildActivity(ContactOfMyInfoActivity.class, next).setup().get();
        // the first configuration syncs the school, then "skip" hands over to the start screen
        long end = System.currentTimeMillis() + 15000;
        // The private domainSynced flag is read by reflection and polled, idling the main looper
        // and sleeping 50 ms each time. The polling stops when the flag turns true or 15000 ms
        // have passed.
        while (!(Boolean) ReflectionHelpers.getField(info, "domainSynced") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The loop can end by timing out, so the flag is asserted again here.
        assertTrue("the school did not sync", (Boolean) ReflectionHelpers.getField(info, "domainSynced"));
        ShadowLooper.idleMainLooper();
        // The first configuration still leaves exactly one account stored.
        assertEquals(1, EmailContent.count(info, Account.CONTENT_URI));
        info.findViewById(R.id.save_tip).performClick();
        next = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("skip did not go on", next);
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        assertEquals(HomePageActivity.class.getName(), AppTestSupport.route(next).getComponent().getClassName());
        // the server now takes the new password
        assertEquals("200", AliEduHttpUtils.login("13900000002", "liu5678").get("resultCode"));
    }

    @Test
    public void lockSettingOpensPatternSetup() {
        // Checking the switch in the lock row is enough to start pattern setup; no click is
        // needed.
        LockSettingActivity settings = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
        View lockRow = settings.findViewById(R.id.lock_setting);
        ((android.widget.CompoundButton) lockRow.findViewById(R.id.switch_btn)).setChecked(true);
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LockSetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void oldAboutAndDisclaimerPages() {
        SettingsAboutAliActivity about = Robolectric.buildActivity(SettingsAboutAliActivity.class).setup().get();
        assertNotNull(about.findViewById(R.id.edu_settings_about_check_update_version_view));
        about.findViewById(R.id.edu_settings_about_disclaimer_description_view).performClick();
        // The disclaimer is a page bundled in the app's assets.
        assertEquals("file:///android_asset/copyright.html", loadedPage(about));
        about.findViewById(R.id.edu_settings_about_service_agreement_view).performClick();
        // The agreement is fetched from the local server, so its URL starts with the server's base
        // URL.
        assertEquals(server.getBaseUrl() + "/help/agreement.htm", loadedPage(about));
    }

    /** The protocol page the about screen opened, and what it loaded. */
    private static String loadedPage(SettingsAboutAliActivity about) {
        // Each call takes the next recorded start, so two calls in a row check the two clicks in
        // order.
        Intent next = Shadows.shadowOf(about).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SettingsProtocolActivity.class.getName(), next.getComponent().getClassName());
        SettingsProtocolActivity page = Robolectric.buildActivity(SettingsProtocolActivity.class, next).setup().get();
        // The URL is read from the WebView's shadow, which records the last page loaded.
        return Shadows.shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl();
    }
    @Test
    public void oldSettingsListShowsItsRowsAndTheRolePickersTakeARole() throws Exception {
        AppTestSupport.signIn("13800000001", "wang1234");
        // The settings list is only built after signIn has stored an account.
        AliEduSettings settings = Robolectric.buildActivity(AliEduSettings.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup list = (ViewGroup) settings.findViewById(R.id.edu_settings_list);
        // At least one settings row must have been added.
        assertTrue(list.getChildCount() > 0);
        assertNotNull(settings.findViewById(R.id.edu_settings_delete_account));

        // the roles row opens the role picker, which lists 王老师's role; a pick closes it
        list.findViewWithTag(R.string.edu_settings_item_role).performClick();
        // The role picker is started for a result, so its intent is taken from the for-result
        // record.
        Intent next = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity roles = Robolectric.buildActivity(AliEduRolesActivity.class, next).setup().get();
        ListView shown = waitForRole(roles, "王老师");
        // Picking the first row, which holds the signed-in role, finishes the picker.
        Shadows.shadowOf(shown).performItemClick(0);
        assertTrue(roles.isFinishing());

        // the sign-in's role list (from its manifest entry) too; a pick is marked, next goes on
        Activity loginRoles = Robolectric.buildActivity(LoginAccountRolesActivity.class).setup().get();
        // This picker is built with no intent, so it depends only on the stored account.
        shown = waitForRole(loginRoles, "王老师");
        Shadows.shadowOf(shown).performItemClick(0);
        // Advances the looper by 100 ms so the row redraws with its in-use marker.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, shown.getChildAt(0).findViewById(R.id.edu_role_using_status).getVisibility());
        // Next goes on to the set-password screen.
        loginRoles.findViewById(R.id.title_next).performClick();
        assertEquals(AliEduSetPasswordActivity.class.getName(),
                Shadows.shadowOf(loginRoles).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen's role list, once laid out with this role in its first row. */
    private static ListView waitForRole(Activity screen, String name) throws InterruptedException {
        // Polls up to 200 times, each advancing the looper 100 ms and sleeping 50 ms. That is up
        // to about 10 s of real time waiting for rows. If no row has appeared by then,
        // getChildAt(0) is null and the test fails on the assertion line.
        ListView list = ((ContactListView) screen.findViewById(R.id.contact_listview)).getListView();
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.edu_role_name)).getText().toString());
        return list;
    }

}
