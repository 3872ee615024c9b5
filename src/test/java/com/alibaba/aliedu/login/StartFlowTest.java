/*
 * Drives the app's launch and sign-in screens under Robolectric against LocalServer, which is
 * started before and stopped after every test. Each test builds activities by hand from the
 * intents the app starts: startWelcome launches Welcome and returns the screen it routes to,
 * startLogin opens a fresh login screen, and accountInput and passwordInput find its two fields.
 * Work posted to the main looper only runs when a test idles it with ShadowLooper, so slower
 * answers are polled for with short sleeps until a dialog or a started activity appears.
 * containsText searches a view tree for an exact text.
 */
package com.alibaba.aliedu.login;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.feed.FeedGuideActivity;
import com.alibaba.aliedu.guide.GuideActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.util.TimeUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start path from the launcher, with the server replacement behind it: the guide on a first
 * start, then login; login with a seeded phone and password, a wrong password, an empty form; a
 * second start with the stored account going straight to the home screen; and the daily guide
 * after login and on a new day's start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * JUnit needs a rule field to be public; the rule's steps wrap every test in this class.
     */
    @Rule
    public final AppStateReset appState = new AppStateReset();

    /**
     * Credentials LocalServer must accept, since loginStoresAccountAndOpensHome expects sign-in to
     * succeed with them and the stored account to carry exactly this phone.
     */
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "wang1234";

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
    public void firstStartShowsGuideThenLogin() throws Exception {
        Intent next = startWelcome();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // Jumps to the last page without the smooth scroll (false); the enter button is expected
        // to be reachable once that page is current, and idling lets the pager finish what it
        // posted.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        ShadowLooper.idleMainLooper();
        View enter = guide.findViewById(R.id.tv_enter);
        assertNotNull(enter);
        enter.performClick();
        assertTrue(guide.isFinishing());

        // The guide starts the login screen itself, so the test waits for that start and builds
        // LoginActivity from the same intent.
        next = AppTestSupport.waitForStartedActivity(10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(login.findViewById(R.id.btn_login));

        // the guide is shown once: the next start goes to login
        next = startWelcome();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyFormIsRefused() throws Exception {
        // The login button follows both fields; traced: empty and empty, phone only, and password
        // only all leave it disabled, and only phone plus password enables it.
        LoginActivity login = startLogin();
        Button loginButton = (Button) login.findViewById(R.id.btn_login);
        assertFalse(loginButton.isEnabled());
        accountInput(login).setText(PHONE);
        assertFalse(loginButton.isEnabled());
        accountInput(login).setText("");
        passwordInput(login).setText(PASSWORD);
        assertFalse(loginButton.isEnabled());
        accountInput(login).setText(PHONE);
        assertTrue(loginButton.isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = startLogin();
        accountInput(login).setText(PHONE);
        passwordInput(login).setText("wrong-password");
        login.findViewById(R.id.btn_login).performClick();

        // The expected message is the app's own string resource, which the screen must show for
        // the server's refusal.
        String expected = login.getString(R.string.edu_login_wrong_account_or_password);
        long end = System.currentTimeMillis() + 10000;
        boolean shown = false;
        // Polls for up to 10 s: each pass idles the main looper so posted results run, then
        // searches the latest dialog's whole view tree; the 50 ms sleep gives the request time
        // between passes.
        while (!shown && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            shown = dialog != null && dialog.isShowing() && containsText(dialog.getWindow().getDecorView(), expected);
            Thread.sleep(50);
        }
        assertTrue("error dialog with \"" + expected + "\"", shown);
        // A refused login must leave no account row behind.
        assertEquals(0, EmailContent.count(login, Account.CONTENT_URI));
    }

    @Test
    public void loginStoresAccountAndOpensHome() throws Exception {
        // login goes back through Welcome, which opens the home screen
        AppTestSupport.signIn(PHONE, PASSWORD);
        // Exactly one account row after sign-in; the default account id then loads it back so its
        // number can be compared.
        assertEquals(1, EmailContent.count(RuntimeEnvironment.getApplication(), Account.CONTENT_URI));
        Account account = Account.restoreAccountWithId(RuntimeEnvironment.getApplication(),
                Account.getDefaultAccountId(RuntimeEnvironment.getApplication()));
        assertEquals(PHONE, account.mAccountNumber);
    }

    @Test
    public void secondStartGoesStraightHome() throws Exception {
        AppTestSupport.signIn(PHONE, PASSWORD);
        // With the account stored by signIn, a second launch skips login and routes to
        // HomePageActivity.
        Intent next = startWelcome();
        assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void dailyGuideShowsAfterLoginAndOnANewDaysStart() throws Exception {
        LoginActivity login = startLogin();
        accountInput(login).setText(PHONE);
        passwordInput(login).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // The login click is followed by the daily guide; guideThenHome checks it and leaves it
        // for the home screen.
        guideThenHome(AppTestSupport.waitForStartedActivity(20000));

        // once a day: the same day the launcher goes straight home
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(login, Welcome.class);
        // One launcher intent is reused for both later starts of Welcome.
        Robolectric.buildActivity(Welcome.class, launch).setup();
        assertEquals(HomePageActivity.class.getName(),
                AppTestSupport.waitForStartedActivity(10000).getComponent().getClassName());

        // a new day (the guide last shown yesterday): the launcher shows it again
        login.getSharedPreferences("sp_guide", 0).edit().putString("guide_data" + PHONE,
                TimeUtil.formatDateYmd(login, System.currentTimeMillis() - 24 * 3600 * 1000L)).commit();
        // The guide date in sp_guide, keyed by "guide_data" plus the phone, now lies one day (24 ×
        // 3600 × 1000 = 86,400,000 ms) back; commit() writes it synchronously, before this second
        // Welcome reads it.
        Robolectric.buildActivity(Welcome.class, launch).setup();
        guideThenHome(AppTestSupport.waitForStartedActivity(10000));
    }

    /** This intent opens the daily guide with the server's two pages; left, Welcome routes home. */
    private static void guideThenHome(Intent next) throws Exception {
        assertNotNull("no screen opened", next);
        assertEquals(FeedGuideActivity.class.getName(), next.getComponent().getClassName());
        FeedGuideActivity guide = Robolectric.buildActivity(FeedGuideActivity.class, next).setup().get();
        // The server's daily guide has two pages, so the pager's adapter must report exactly 2.
        assertEquals(2, ((ViewPager) guide.findViewById(R.id.viewpager)).getAdapter().getCount());
        AppTestSupport.leaveGuide(guide);
        // Leaving the guide starts Welcome again, and route() follows that start to its
        // destination.
        Intent home = AppTestSupport.route(AppTestSupport.waitForStartedActivity(10000));
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
    }

    static LoginActivity startLogin() {
        // as LoginActivity.start opens it: a new login flow
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("FLOW_MODE", 0);
        // setup() takes the activity through create, start and resume; idling then runs anything
        // the screen posted while starting.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return login;
    }

    static EditText accountInput(Activity login) {
        return (EditText) login.findViewById(R.id.vg_account).findViewById(10000);
    }

    static EditText passwordInput(Activity login) {
        return (EditText) login.findViewById(R.id.vg_password).findViewById(10001);
    }

    /**
     * Starts the launcher activity and returns the screen it routes to (past the daily guide).
     */
    static Intent startWelcome() throws Exception {
        // ACTION_MAIN with CATEGORY_LAUNCHER makes Welcome see a launcher start, and setClass pins
        // the intent to Welcome so no resolution is needed.
        return AppTestSupport.route(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Welcome.class));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the argument; partial matches
     * don't count, and String.valueOf turns a null text into "null" instead of throwing.
     */
    static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
