package com.alibaba.aliedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.feed.FeedGuideActivity;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.login.LoginActivity;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.service.MailService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * Helpers the tests share: waiting for the next screen, a sign-in on the login screen and the
 * launcher's route (past the daily guide), the requests another client sends to the server
 * replacement, a teacher signed in with the push engine running, and photos on the device.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * The next activity started, the main looper idled meanwhile (background work such as login
     * or Welcome's routing hands over to it); null after the time.
     */
    public static Intent waitForStartedActivity(long timeoutMs) throws InterruptedException {
        return waitForStartedActivity(timeoutMs, 0);
    }

    /** As above, the main looper's clock also moved on by this step at each idle (0: not moved). */
    public static Intent waitForStartedActivity(long timeoutMs, long clockStepMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (clockStepMs > 0) {
                ShadowLooper.idleMainLooper(clockStepMs, TimeUnit.MILLISECONDS);
            } else {
                ShadowLooper.idleMainLooper();
            }
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * A seeded user signs in on the login screen (opened as LoginActivity.start opens it) and goes
     * on, past the daily guide, through Welcome to the home screen; the home screen's intent.
     */
    public static Intent signIn(String phone, String password) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("FLOW_MODE", 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) login.findViewById(R.id.vg_account).findViewById(10000)).setText(phone);
        ((EditText) login.findViewById(R.id.vg_password).findViewById(10001)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = passGuide(waitForStartedActivity(20000));
        assertNotNull("login did not go on", next);
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        Intent home = route(next);
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    /**
     * Starts Welcome with this intent; the screen it routes to. The daily guide it may show on the
     * way is passed, and leaving it comes back through Welcome.
     */
    public static Intent route(Intent launch) throws Exception {
        Robolectric.buildActivity(Welcome.class, launch).setup();
        Intent next = passGuide(waitForStartedActivity(10000));
        for (int i = 0; i < 3 && next != null && Welcome.class.getName().equals(next.getComponent().getClassName()); i++) {
            Robolectric.buildActivity(Welcome.class, next).setup();
            next = passGuide(waitForStartedActivity(10000));
        }
        assertNotNull("Welcome routed nowhere", next);
        return next;
    }

    /**
     * When this intent opens the daily guide: the guide shown and left by its enter button, and the
     * screen it goes on to. Any other intent is returned as it is.
     */
    public static Intent passGuide(Intent next) throws Exception {
        if (next == null || !FeedGuideActivity.class.getName().equals(next.getComponent().getClassName())) {
            return next;
        }
        leaveGuide(Robolectric.buildActivity(FeedGuideActivity.class, next).setup().get());
        return waitForStartedActivity(10000);
    }

    /** The guide paged to its last page and its enter button tapped (with no pages it has left). */
    public static void leaveGuide(FeedGuideActivity guide) {
        if (guide.isFinishing()) {
            return;
        }
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        ShadowLooper.idleMainLooper();
        guide.findViewById(R.id.tv_enter).performClick();
    }

    /** The first text view under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The requests run on background threads: the main looper is idled until the activity shows
     * this text (20 s at most); the view showing it, or null.
     */
    public static TextView waitForText(Activity activity, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            TextView found = findText(activity.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * A form post of accesstoken and data to the server replacement, as the app's sync calls send
     * it; the connection, its reply not read yet.
     */
    public static HttpURLConnection post(LocalServer server, String path, String token, String data)
            throws IOException {
        String body = "accesstoken=" + URLEncoder.encode(token, "UTF-8") + "&data="
                + URLEncoder.encode(data, "UTF-8");
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + path)
                .openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = http.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return http;
    }

    /** The same request as a GET with accesstoken and data in the URL; the reply. */
    public static InputStream get(LocalServer server, String path, String token, String data) throws IOException {
        return new URL(server.getBaseUrl() + path + "?accesstoken=" + token + "&data="
                + URLEncoder.encode(data, "UTF-8")).openConnection().getInputStream();
    }

    /**
     * items/update with one new message (messageType 1 notice, 3 chat), as the sender's client
     * sends it.
     */
    public static void sendItem(LocalServer server, String token, int messageType, String from, String to,
            String text) throws Exception {
        String data = "{\"mails\":[{\"action\":1,\"localId\":1,\"referType\":1,\"messageType\":" + messageType + ","
                + "\"from\":{\"address\":\"" + from + "\"},\"to\":[{\"address\":\"" + to + "\"}],"
                + "\"subject\":\"\",\"date\":" + System.currentTimeMillis() + ",\"bodyHTML\":\""
                + text + "\"}]}";
        HttpURLConnection http = post(server, "/v1/items/update", token, data);
        assertEquals(200, http.getResponseCode());
        InputStream in = http.getInputStream();
        while (in.read() != -1) {
        }
        in.close();
    }

    /** What the server hands this account (token: its phone) on a first sync of one folder type. */
    public static String firstSync(LocalServer server, String token, int folderType) throws Exception {
        String data = "{\"folders\":[{\"folderType\":" + folderType + ",\"syncKey\":\"0\"}]}";
        InputStream in = get(server, "/v1/items/sync", token, data);
        try {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();
        }
    }

    /**
     * 王老师 signed in (13800000001), as the account setup stores him: the server takes the login
     * name in place of a token.
     */
    public static Account signInWang(Context context) {
        Account account = new Account();
        account.mDisplayName = "王老师";
        account.mEmailAddress = "wanglaoshi@hope-school.example";
        account.mIsDefault = true;
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        hostAuth.mLogin = "13800000001";
        hostAuth.mAccessToken = "13800000001";
        account.getOrCreateHostAuthSend(context);
        account.save(context);
        MailService.setupAccount(context, account, true, false, null);
        return account;
    }

    /** The id of the account's mailbox of this type, once the push engine has added it. */
    public static long waitForMailbox(Context context, long accountId, int type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            long id = Mailbox.findMailboxOfType(context, accountId, type);
            if (id != -1) {
                return id;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no mailbox of type " + type);
    }

    /** The push engine started, reporting to this listener. */
    public static ServiceController<MailPushService> startPush(SyncListener listener) {
        MailPushService.addCallback(listener);
        return Robolectric.buildService(MailPushService.class).create().startCommand(0, 1);
    }

    /**
     * Photos put in the device's media store, where the app's photo pickers query them (path and
     * folder name of each): Robolectric has no media provider of its own. Its scan, which the
     * system asks for a camera's file:// output, answers with the file itself.
     */
    public static void putInMediaStore(final File... photos) {
        ContentProvider media = new ContentProvider() {
            @Override
            public Bundle call(String method, String path, Bundle extras) {
                Bundle scanned = new Bundle();
                scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                return scanned;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
                for (File photo : photos) {
                    rows.addRow(new Object[] {photo.getPath(), photo.getParentFile().getName()});
                }
                return rows;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    /** A picture file (a PNG of this size) in the camera folder, as the camera leaves one. */
    public static File cameraPhoto(String name, int width, int height) throws IOException {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/Camera");
        folder.mkdirs();
        File photo = new File(folder, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /** Collects the mailboxes whose sync ended well (status 0) and the folder-list reports. */
    public static class SyncListener extends IEmailServiceCallback.Stub {
        public final LinkedBlockingQueue<Long> synced = new LinkedBlockingQueue<Long>();
        public final LinkedBlockingQueue<Long> listStatus = new LinkedBlockingQueue<Long>();

        /** The next mailbox whose sync ended, skipping others; -1 when none within the time. */
        public long nextSynced(long wanted, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                Long id = synced.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (id != null && id == wanted) {
                    return id;
                }
            }
            return -1;
        }

        @Override
        public void onMailboxStatus(long mailboxId, int statusCode, int progress) {
            if (statusCode == 0) {
                synced.offer(mailboxId);
            }
        }

        @Override
        public void onSyncFinished() {
        }

        @Override
        public void onAttachmentStatus(long attachmentId, long messageId, int status, int progress) {
        }

        @Override
        public void onSearchResult(long accountId, String mailboxId, int loadStatus, int totalResults) {
        }

        @Override
        public void onSendMessageStatus(long messageId, int resultStatus) {
        }

        @Override
        public void onMessageStatus(long messageId, int loadStatus, int progress) {
        }

        @Override
        public void onMailboxListStatus(long accountId, int statusCode, int progress) {
            listStatus.offer(accountId);
        }
    }
}
