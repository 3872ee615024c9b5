/*
 * Runs the login screen's SMS-code, password-reset and account-lock paths under Robolectric
 * against a LocalServer that is started and stopped around each test. The tests drive
 * LoginActivity through the helpers below: enterCode asks for and types the code and waits for the
 * password page, setNewPassword fills both password fields, confirmDialog waits for a dialog with
 * a given text and presses it, and waitForFragment polls the fragment container. Most waits repeat
 * idleMainLooper with a 50 ms sleep until a condition holds or a deadline passes, giving
 * background work and the main-looper tasks it posts time to run. After the screens are done, each
 * test checks the server's state directly through AliEduHttpUtils.
 */
package com.alibaba.aliedu.login;

import static com.alibaba.aliedu.AppTestSupport.waitForStartedActivity;
import static com.alibaba.aliedu.login.StartFlowTest.accountInput;
import static com.alibaba.aliedu.login.StartFlowTest.containsText;
import static com.alibaba.aliedu.login.StartFlowTest.passwordInput;
import static com.alibaba.aliedu.login.StartFlowTest.startLogin;
import static com.alibaba.aliedu.login.StartFlowTest.startWelcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.setup.ValidateAccountLockActivity;
import com.alibaba.aliedu.fragment.AddressListFragment;
import com.alibaba.aliedu.fragment.DiscoverFragment;
import com.alibaba.aliedu.fragment.MeFragment;
import com.alibaba.aliedu.fragment.MessageFragment;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.connect.HttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The login screen's other ways in, with the server replacement behind them: activation and
 * forgotten password by SMS code, and the image code of a locked account.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowsTest {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    /**
     * The SMS code enterCode types into the code field; the flows only go on to the password page
     * if the local server accepts it.
     */
    private static final String CODE = "12345";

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
    public void activationSetsPasswordAndProfile() throws Exception {
        LoginActivity login = startLogin();
        accountInput(login).setText("13900000002");
        // The activation link opens the code page for the number typed above; the reset test
        // reaches the same page through the forgotten-password link.
        login.findViewById(R.id.tv_activate).performClick();
        enterCode(login);

        setNewPassword(login, "liu5678ab");
        confirmDialog(login.getString(R.string.edu_settings_reset_password_ok));
        // Unlike the reset flow, activation goes on to a profile page once its confirmation dialog
        // is pressed.
        View profile = waitForFragment(login, SetAccountHeadFragment.class).getView();
        // the profile page stores the account once its contact sync is back
        long end = System.currentTimeMillis() + 10000;
        while (EmailContent.count(login, Account.CONTENT_URI) == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, EmailContent.count(login, Account.CONTENT_URI));
        ((EditText) profile.findViewById(R.id.nick_name)).setText("刘妈妈");
        // The phone-number switch starts unchecked, and saving the profile with it so makes the
        // server report showMobile as false below.
        assertFalse(((CompoundButton) profile.findViewById(R.id.headset_btn_toggle)).isChecked());
        profile.findViewById(R.id.first_save).performClick();
        Intent next = waitForStartedActivity(20000);
        assertNotNull("profile did not go on", next);
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        // With one account now stored, the welcome screen leads straight to the home page.
        assertEquals(HomePageActivity.class.getName(), startWelcome().getComponent().getClassName());

        // The new password now signs in at the server with resultCode 200.
        assertEquals("200", AliEduHttpUtils.login("13900000002", "liu5678ab").get("resultCode"));
        assertEquals("false", AliEduHttpUtils.getUserProfile().get("showMobile"));
        // the new name is what the school's contacts now get for this parent
        String member = HttpHelper.get(ContactsApiConstants.getConnectBaseUrl() + "/v1/shisheng/aliasuser",
                AliEduHttpUtils.buildTokenParams("{\"targetAliasAccount\":\"liuhong.jz@hope-school.example\"}"));
        assertTrue(member, member.contains("\"roleName\":\"刘妈妈\""));
    }

    @Test
    public void forgottenPasswordIsResetByCode() throws Exception {
        LoginActivity login = startLogin();
        accountInput(login).setText("13800000002");
        login.findViewById(R.id.tv_forget).performClick();
        enterCode(login);

        setNewPassword(login, "li5678ab");
        confirmDialog(login.getString(R.string.edu_settings_reset_password_ok));
        Intent next = waitForStartedActivity(20000);
        assertNotNull("reset did not go on", next);
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        assertEquals(1, EmailContent.count(login, Account.CONTENT_URI));
        assertEquals(HomePageActivity.class.getName(), startWelcome().getComponent().getClassName());

        assertEquals("200", AliEduHttpUtils.login("13800000002", "li5678ab").get("resultCode"));
        // The old password no longer signs in: it now gets 1101 instead of 200.
        assertEquals("1101", AliEduHttpUtils.login("13800000002", "li1234").get("resultCode"));
    }

    @Test
    public void failedResetClosesItsProgressAndShowsTheFailure() throws Exception {
        LoginActivity login = startLogin();
        accountInput(login).setText("13800000002");
        login.findViewById(R.id.tv_forget).performClick();
        enterCode(login);

        // the server goes away just before the new password is sent
        server.stop();
        setNewPassword(login, "li5678ab");
        // The failure dialog must still appear although the server is gone.
        confirmDialog(login.getString(R.string.edu_settings_modify_password_failed));
        // After the failure dialog is pressed, no dialog that is still showing may contain the
        // progress text.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("the progress stays over the failure",
                    shown.isShowing() && containsText(shown.getWindow().getDecorView(), "设置中,请稍候"));
        }
        // The login screen stays on the password page after the failure.
        assertTrue(topFragment(login) instanceof ResetPasswordFragment);
    }

    @Test
    public void lockedAccountIsUnlockedByImageCode() throws Exception {
        LoginActivity login = startLogin();
        accountInput(login).setText("13900000001");
        View loginButton = login.findViewById(R.id.btn_login);
        Intent next = null;
        // Up to five wrong passwords; after each try the test waits for the login button to be
        // enabled again, then takes any screen started, and a started screen ends the loop.
        for (int i = 0; i < 5 && next == null; i++) {
            passwordInput(login).setText("wrong" + i);
            loginButton.performClick();
            long end = System.currentTimeMillis() + 10000;
            while (!loginButton.isEnabled() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the account was not locked", next);
        assertEquals(ValidateAccountLockActivity.class.getName(), next.getComponent().getClassName());
        // The right password, which signs in at the end of this test, now gets 1119 from the
        // server instead of 200.
        assertEquals("1119", AliEduHttpUtils.login("13900000001", "zhang1234").get("resultCode"));

        ValidateAccountLockActivity lock = Robolectric.buildActivity(ValidateAccountLockActivity.class, next)
                .setup().get();
        AliEduAccountModel model = AliEduAccountModel.getInstance();
        long end = System.currentTimeMillis() + 10000;
        // The lock screen puts the fetched image code into the shared AliEduAccountModel; polling
        // stops once its imgBase64 value is set or ten seconds pass.
        while (model.getDataString("imgBase64") == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        String code = readImageCode(model.getDataString("imgBase64"));
        EditText codeInput = (EditText) lock.findViewById(R.id.validate_code_text);
        // A wrong code first: the error dialog must appear and the lock screen must stay open.
        codeInput.setText("0000");
        lock.findViewById(R.id.title_next).performClick();
        confirmDialog(lock.getString(R.string.edu_login_activate_code_error_message));
        assertFalse(left(lock));

        // the title bar takes one tap on next a second
        Thread.sleep(1100);
        codeInput.setText(code);
        lock.findViewById(R.id.title_next).performClick();
        end = System.currentTimeMillis() + 10000;
        while (!left(lock) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("the right code did not unlock", left(lock));

        passwordInput(login).setText("zhang1234");
        loginButton.performClick();
        // After the unlock the real password is accepted, and the first screen left after
        // passGuide must be Welcome.
        next = AppTestSupport.passGuide(waitForStartedActivity(20000));
        assertNotNull("login did not go on", next);
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void homeTabsShowTheirTitles() throws Exception {
        Intent next = AppTestSupport.signIn("13800000001", "wang1234");
        assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        int[] tabs = {R.id.tab_message, R.id.tab_contacts, R.id.tab_discover, R.id.tab_me};
        Class<?>[] pages = {MessageFragment.class, AddressListFragment.class, DiscoverFragment.class,
                MeFragment.class};
        String[] titles = {"消息", home.getString(R.string.alm_compus_label),
                home.getString(R.string.edu_grow_up), "我"};
        // the title bar's button (a placeholder icon) carries its word: 新建 on messages, 搜索 on contacts
        String[] words = {"新建", "搜索", null, null};
        TextView title = (TextView) home.findViewById(R.id.title_text);
        TextView button = (TextView) home.findViewById(R.id.title_next);
        // Tabs are clicked from the last to the first; after each click page i must be current,
        // hold the expected fragment type, be visible and set the title text.
        for (int i = tabs.length - 1; i >= 0; i--) {
            home.findViewById(tabs[i]).performClick();
            ShadowLooper.idleMainLooper();
            ViewPager pager = home.getViewPager();
            assertEquals(i, pager.getCurrentItem());
            // instantiateItem returns the fragment the adapter already holds for position i, so
            // its class and visibility can be checked without creating a new page.
            Object page = ((FragmentPagerAdapter) pager.getAdapter()).instantiateItem(pager, i);
            assertTrue(page.getClass().getSimpleName(), pages[i].isInstance(page));
            assertTrue(((Fragment) page).isVisible());
            assertEquals(titles[i], String.valueOf(title.getText()));
            // A null word means the button is not checked on that tab.
            if (words[i] != null) {
                assertEquals(View.VISIBLE, button.getVisibility());
                assertEquals(words[i], String.valueOf(button.getText()));
            }
        }
    }

    /**
     * The screen went back: Robolectric starts it as the root of its task, which back moves to the
     * background rather than finishing.
     */
    private static boolean left(Activity activity) {
        return activity.isFinishing() || Shadows.shadowOf(activity).isTaskMovedToBack();
    }

    /**
     * Reads the digits of the server's image code as a person would: the picture draws each of
     * its four digits as seven segments.
     */
    private static String readImageCode(String base64) throws Exception {
        assertNotNull("no image code shown", base64);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        // Indexed by digit: entry d is the segment mask expected for digit d, where bit s is set
        // when probe point s below is dark.
        int[] digits = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        // The width is split into five cells; each digit starts half a cell in and takes two
        // thirds of a cell, and is two thirds of the image high, centred. For example, 200 by 60
        // pixels gives cell 40, w 26, h 40, t 3 and top 10, with the first digit at left 20.
        int cell = image.getWidth() / 5;
        int w = cell * 2 / 3;
        int h = image.getHeight() * 2 / 3;
        // Stroke thickness, at least 2 pixels; each probe sits half a stroke inside the edge it
        // tests.
        int t = Math.max(2, Math.min(w, h) / 8);
        int top = (image.getHeight() - h) / 2;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int left = cell / 2 + i * cell;
            // Seven probe points per digit, in order top, upper right, lower right, bottom, lower
            // left, upper left and middle; point s sets bit s of the mask.
            int[][] points = {{left + w / 2, top + t / 2}, {left + w - t / 2 - 1, top + h / 4},
                    {left + w - t / 2 - 1, top + h * 3 / 4}, {left + w / 2, top + h - t / 2 - 1},
                    {left + t / 2, top + h * 3 / 4}, {left + t / 2, top + h / 4},
                    {left + w / 2, top + (h - t) / 2 + t / 2}};
            int bits = 0;
            for (int s = 0; s < points.length; s++) {
                // A point counts as drawn only when its colour is pure black, with alpha masked
                // off.
                if ((image.getRGB(points[s][0], points[s][1]) & 0xffffff) == 0) {
                    bits |= 1 << s;
                }
            }
            int digit = 0;
            // Linear search for the table entry equal to the built mask; if none matches, digit
            // ends at 10.
            while (digit < digits.length && digits[digit] != bits) {
                digit++;
            }
            // A mask that matches no entry fails the test and shows its value in hex.
            assertTrue("unreadable digit " + Integer.toHexString(bits), digit < digits.length);
            code.append(digit);
        }
        return code.toString();
    }

    /**
     * Asks for the SMS code on the code page the login screen opened, types it and goes on to the
     * password page.
     */
    private static void enterCode(LoginActivity login) throws Exception {
        VerifyCodeFragment verify = (VerifyCodeFragment) waitForFragment(login, VerifyCodeFragment.class);
        View page = verify.getView();
        View send = page.findViewById(R.id.vg_verify_code).findViewById(R.id.btn_verify_code);
        // The send button must be usable before any code has been requested.
        assertTrue(send.isEnabled());
        send.performClick();
        long end = System.currentTimeMillis() + 10000;
        // The screen's countdown starting is taken as the sign that the code was sent.
        while (!login.isCountingDown() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("no code was sent", login.isCountingDown());
        ((EditText) page.findViewById(10001)).setText(CODE);
        clickNext(page);
        // Returns only once the password page is on top, which setNewPassword relies on.
        waitForFragment(login, ResetPasswordFragment.class);
    }

    private static void setNewPassword(LoginActivity login, String password) {
        // Works on whatever page is on top, which after enterCode is the password page.
        View page = topFragment(login).getView();
        ((EditText) page.findViewById(R.id.vg_new_password).findViewById(R.id.et_edit)).setText(password);
        ((EditText) page.findViewById(R.id.vg_new_password_again).findViewById(R.id.et_edit)).setText(password);
        clickNext(page);
    }

    private static void clickNext(View page) {
        View next = page.findViewById(R.id.title_next);
        // Fails at once if the page has disabled next, instead of clicking a button that would do
        // nothing.
        assertTrue("next is not enabled", next.isEnabled());
        next.performClick();
        // Runs the tasks the click posted before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    private static Fragment waitForFragment(LoginActivity login, Class<?> type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls the container for up to ten seconds; the fragment returned is read from the
        // container again after the check.
        while (!type.isInstance(topFragment(login)) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(type.getSimpleName() + " not shown", type.isInstance(topFragment(login)));
        return topFragment(login);
    }

    /** The page shown last: the login screen adds each page over the one before. */
    private static Fragment topFragment(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Waits for a message dialog with the text and presses its button.
     */
    private static void confirmDialog(String text) throws Exception {
        // The 20-second deadline covers dialogs that appear only after a server reply.
        long end = System.currentTimeMillis() + 20000;
        Dialog dialog = null;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                // Any showing dialog whose views contain the text matches; if several match in one
                // pass, the last one found is used.
                if (shown.isShowing() && containsText(shown.getWindow().getDecorView(), text)) {
                    dialog = shown;
                }
            }
            if (dialog != null) {
                break;
            }
            Thread.sleep(50);
        }
        assertNotNull("no dialog \"" + text + "\"", dialog);
        // Each dialog waited for must have a confirm_button; its click is run and the looper idled
        // so that what follows the press has happened on return.
        dialog.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
