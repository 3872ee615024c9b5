/*
 * Runs the app from its launcher in Robolectric against a local server replacement and prints each
 * screen it reaches. The test resolves the manifest's MAIN/LAUNCHER activity, builds it, lets
 * waitForNextScreen idle the main looper until that screen starts another, prints it, and repeats
 * with the started intent. The server is started before each test and stopped after it; the test
 * returns early when no launcher is declared or its class cannot be loaded.
 */
package com.alibaba.aliedu;

import java.util.List;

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

import com.alibaba.aliedu.activity.feed.FeedGuideActivity;
import com.alibaba.aliedu.localserver.LocalServer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start in its host, Robolectric: starts the server replacement and points the app at
 * it, starts the launcher activity of the manifest, idles the main looper and prints each screen
 * shown (activity and visible texts), following the screens it opens.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final AppStateReset appState = new AppStateReset();

    private static final int MAX_SCREENS = 8;
    /**
     * Sixty steps of 100 ms move the looper clock by at most 6 s per screen, with about as much
     * real time slept for background threads.
     */
    private static final int WAIT_STEPS = 60;
    private static final long WAIT_STEP_MS = 100;

    private LocalServer server;

    @Before
    public void startServer() {
        server = LocalServer.start();
        System.out.println("start: server replacement at " + server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            System.out.println("start: the manifest names no MAIN/LAUNCHER activity");
            return;
        }
        String launcher = found.get(0).activityInfo.name;
        Class<?> cls;
        try {
            cls = Class.forName(launcher);
        } catch (ClassNotFoundException e) {
            System.out.println("start: the launcher " + launcher + " is not on the class path");
            return;
        }
        Intent intent = new Intent(launch).setClassName(RuntimeEnvironment.getApplication(), launcher);
        // Ends after MAX_SCREENS screens or as soon as a screen opens nothing within the wait.
        for (int i = 0; i < MAX_SCREENS && intent != null; i++) {
            Activity activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent)
                    .setup().get();
            if (activity instanceof FeedGuideActivity) {
                // the daily guide: paged to its last page, whose enter button goes on
                AppTestSupport.leaveGuide((FeedGuideActivity) activity);
            }
            // The wait comes before printing, so the texts shown are those after the screen's
            // posted and background work has run.
            intent = waitForNextScreen(activity);
            printScreen(activity);
            if (intent != null) {
                // The next screen's class comes from the started intent's component, and that same
                // intent, extras included, builds it on the next pass.
                cls = Class.forName(intent.getComponent().getClassName());
            }
        }
    }

    /** Idles the main looper until the screen opens another one, for a few seconds at most. */
    private static Intent waitForNextScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < WAIT_STEPS; i++) {
            // Moving the clock lets delayed posts, such as timed routing, fire; the sleep below
            // gives background threads real time before the next check.
            ShadowLooper.idleMainLooper(WAIT_STEP_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Taking the intent removes it from the shadow's queue, so each started screen is seen
            // once.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(WAIT_STEP_MS);
        }
        return null;
    }

    private static void printScreen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("  texts: " + texts);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A GONE or INVISIBLE view hides its whole subtree, so none of its texts are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append('[').append(text).append("] ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
