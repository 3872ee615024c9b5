/*
 * Robolectric tests that drive the discover tab and the public account's screens against a local
 * server started fresh for each test. setUp clears several static singletons by reflection, gives
 * the account model this test's application context, and binds the model service so the feed
 * sync's proxy reaches it in process. It then saves a signed-in mail account and a role row in the
 * contacts provider. The feed tests first call syncFeeds, which creates the feed mailbox, runs one
 * sync and waits for the model to hold the public account's conversation. feedRows reads that
 * mailbox's rows back from the email provider to check what the sync and the reads left. Because
 * the work the tests wait for runs on other threads, they poll the main looper with short sleeps
 * under time limits.
 */
package com.alibaba.aliedu.activity.feed;

import com.alibaba.aliedu.AppStateReset;
import com.alibaba.aliedu.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.apps.WebAppActivity;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.localserver.LocalServer;
import com.alibaba.aliedu.model.service.MessageDataModelService;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.model.AssistantConversationModel;
import com.alibaba.aliedu.push.adapter.FeedSyncAdapter;
import com.alibaba.aliedu.view.ContactListView;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedViewModel;
import com.alibaba.aliedu.windvane.PublicAccountWebActvivity;
import com.alibaba.aliedu.windvane.MyHybridViewController;
import com.alibaba.aliedu.windvane.WindvaneActivity;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The discover tab and the public account's screens on the server replacement, for 王老师
 * (a teacher of 希望小学): the school apps his role sees, and the public account 希望小学 with its
 * articles (and the pull for older ones), bottom menu, description and read marks.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

    /**
     * Its reset is also called directly at the end of tearDown, after the server has stopped.
     */
    @Rule
    public final AppStateReset appState = new AppStateReset();
    /**
     * Used as the login, as the receive auth's access token and as the account model's access
     * token, so the three agree.
     */
    private static final String PHONE = "13800000001";
    private static final String EMAIL = "wanglaoshi@hope-school.example";
    /**
     * Sender of the public account's articles. The list and about pages are opened with it as the
     * "from" extra, and the model's conversation and pin flag are looked up by it.
     */
    private static final String FEED_EMAIL = "news@hope-school.example";

    /**
     * Started in each setUp and stopped in tearDown. Expected page URLs are built from its base
     * URL.
     */
    private LocalServer server;
    /**
     * Saved in setUp; its id owns the feed mailbox that syncFeeds creates.
     */
    private Account account;

    /** One per process, keeping the context they were made with: made afresh for each test. */
    private static final String[][] SINGLETONS = {
            {"com.alibaba.aliedu.modle.ModelManager", "instance"},
            {"com.alibaba.aliedu.modle.model.AssistantConversationModel", "sInstance"},
            {"com.alibaba.aliedu.contacts.controller.ContactController", "instance"},
            {"com.alibaba.aliedu.modle.AliEduAccountModel", "mInstance"},
            {"com.alibaba.aliedu.contacts.common.ContactsAccountManager", "currentAccount"},
    };

    /**
     * The order matters: the singletons are cleared before anything calls getInstance, so every
     * instance made during the test is built with this test's context.
     */
    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Each pair is a class name and a static field name, and setting the field to null drops
        // the instance left by an earlier test. A misspelled name makes Class.forName or
        // getDeclaredField throw, which fails the setup.
        for (String[] f : SINGLETONS) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The account model keeps its context in a static field that clearing mInstance does not
        // touch, so it is pointed at this test's application here.
        Field accountContext = AliEduAccountModel.class.getDeclaredField("context");
        accountContext.setAccessible(true);
        accountContext.set(null, context);
        // the app's model service answers the feed sync's proxy
        MessageDataModelService modelService = Robolectric.buildService(MessageDataModelService.class).create().get();
        // Robolectric hands the created service's binder to any bindService with this action and
        // package. The feed sync's proxy therefore binds to a live MessageDataModelService in
        // process, not to nothing.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MessageDataModelServiceProxy.MESSAGEDATAMODEL_SERVICE_INTENT).setPackage(context.getPackageName()),
                new ComponentName(context, MessageDataModelService.class), modelService.onBind(null));
        // signed in: the mail account (its access token, which the server takes, is the phone
        // number) and the role in the contacts provider
        account = new Account();
        account.mDisplayName = "王老师";
        account.mEmailAddress = EMAIL;
        account.mIsDefault = true;
        HostAuth hostAuth = account.getOrCreateHostAuthRecv(context);
        hostAuth.mLogin = PHONE;
        hostAuth.mAccessToken = PHONE;
        // The send auth is created as well before save, so the account is saved with both host
        // auths.
        account.getOrCreateHostAuthSend(context);
        account.save(context);
        // The account model holds its own copy of the token, separate from the mail account's host
        // auth, so it is set to the same phone number.
        AliEduAccountModel.getInstance().setData(AliEduAccountModel.ACCESS_TOKEN, PHONE);

        // This row ties the account's email to a school and domain in the contacts provider. The
        // discover test's checks on which apps appear and which don't depend on it.
        ContentValues role = new ContentValues();
        role.put("account_name", EMAIL);
        role.put("school_name", "希望小学");
        role.put("domain_id", "hope-school.example");
        role.put("account_type", 0);
        role.put("using_status", 1);
        context.getContentResolver().insert(
                Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), role);
    }

    /**
     * The server stops before the app state is reset, so nothing still running can reach it
     * afterwards.
     */
    @After
    public void tearDown() {
        server.stop();
        AppStateReset.reset();
    }

    @Test
    public void discoverTabListsTheSchoolAppsOfTheRoleAndOpensOneWithTheWebToken() throws Exception {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Switching the pager only queues work on the main thread, and idling the looper runs it
        // before the app names are searched.
        home.getViewPager().setCurrentItem(HomePageActivity.TAB_DISCOVER);
        ShadowLooper.idleMainLooper();

        View appName = AppTestSupport.waitForText(home, "签到请假");
        assertNotNull("the discover tab shows no app", appName);
        assertNotNull(AppTestSupport.findText(home.getWindow().getDecorView(), "健康管理"));
        assertNotNull(AppTestSupport.findText(home.getWindow().getDecorView(), "成长记录"));
        assertNotNull(AppTestSupport.findText(home.getWindow().getDecorView(), "希望小学"));
        // a parents' app
        assertNull(AppTestSupport.findText(home.getWindow().getDecorView(), "营养评测"));

        // Starts the first app. The helper waits up to 20 s for the launched intent, because the
        // page URL needs a token from the server.
        appName.performClick();
        Intent next = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("no page opened", next);
        assertEquals(WebAppActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("url");
        // Only the path and the presence of a token parameter are checked, not the token's value.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/web/app/attendance?token="));
        assertEquals("签到请假", next.getStringExtra("title"));

        // a WindVane app opens in the WindVane container, which fetches the web token itself
        AppTestSupport.findText(home.getWindow().getDecorView(), "成长记录").performClick();
        next = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("no WindVane page opened", next);
        assertEquals(WindvaneActivity.class.getName(), next.getComponent().getClassName());
        // The container is built from the exact intent the click produced, so it runs with the
        // extras a real launch would carry.
        WindvaneActivity container = Robolectric.buildActivity(WindvaneActivity.class, next).setup().get();
        WebView page = ((MyHybridViewController) container.findViewById(MyHybridViewController.VIEW_ID)).getWebView();
        String loaded = null;
        // Polls up to 400 times, about 20 s of sleep plus looper time, until the WebView's shadow
        // records a load. The container fetches the token before loading, so the first load is not
        // immediate.
        for (int i = 0; i < 400 && loaded == null; i++) {
            ShadowLooper.idleMainLooper();
            loaded = Shadows.shadowOf(page).getLastLoadedUrl();
            Thread.sleep(50);
        }
        assertNotNull("the container loaded nothing", loaded);
        // The parameters must appear in this order, with the token last, because the check is a
        // plain prefix match.
        assertTrue(loaded, loaded.startsWith(server.getBaseUrl()
                + "/web/app/growth?useWindvane=true&ver=2.0&support=windvane&ex_ver=1&token="));
    }

    @Test
    public void feedListShowsTheArticlesTheServerHoldsWithItsMenuAndSendsReads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The returned mailbox's id is what feedRows later counts the read marks in.
        Mailbox feed = syncFeeds(context);

        Intent intent = new Intent(context, FeedListActivity.class)
                .putExtra("from", FEED_EMAIL).putExtra("display_name", "希望小学");
        FeedListActivity list = Robolectric.buildActivity(FeedListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = list.getWindow().getDecorView();
        // The activity must still be running after setup, because all the checks below read its
        // views.
        assertTrue(!list.isFinishing());
        // the rows the list shows (a screen holds only some of them)
        ListView listView = (ListView) list.findViewById(R.id.refresh_listview);
        ListAdapter adapter = listView.getAdapter();
        FrameLayout rows = new FrameLayout(list);
        // Every position that is not a header or footer is inflated into a detached FrameLayout.
        // findText can then search every article, not only the rows the ListView has laid out on
        // its small screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                rows.addView(adapter.getView(i, null, listView));
            }
        }
        assertNotNull(AppTestSupport.findText(rows, "新学期开学典礼"));
        assertNotNull(AppTestSupport.findText(rows, "秋季运动会报名开始"));
        assertNotNull(AppTestSupport.findText(rows, "本周食谱"));

        // an article card opens its page
        View article = AppTestSupport.findText(rows, "本周食谱");
        // Climbs from the title text to the card container, which carries the click listener. The
        // card must be an ancestor within the inflated row, or the walk leaves the row.
        while (article.getId() != R.id.single_msg) {
            article = (View) article.getParent();
        }
        article.performClick();
        // Read without waiting, so the card's click must start the article page synchronously.
        Intent articlePage = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the article opened nothing", articlePage);
        assertEquals(PublicAccountWebActvivity.class.getName(), articlePage.getComponent().getClassName());
        // The article page takes its address under the upper-case "URL" extra, unlike the "url"
        // extra of WebAppActivity.
        assertEquals(server.getBaseUrl() + "/web/article/menu", articlePage.getStringExtra("URL"));

        // the bottom menu from the server
        assertNotNull("no menu", AppTestSupport.waitForText(list, "学校简介"));
        assertNotNull(AppTestSupport.findText(root, "校园服务"));

        // pulling for older articles: the server holds none before these
        list.onRefresh();
        long olderEnd = System.currentTimeMillis() + 20000;
        // String.valueOf turns a missing toast into the text "null", so the comparison is false
        // instead of throwing.
        while (!"没有更多消息".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && System.currentTimeMillis() < olderEnd) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("没有更多消息", String.valueOf(ShadowToast.getTextOfLatestToast()));

        // a menu entry opens its page in the web container, with the web token
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        View about = AppTestSupport.findText(root, "学校简介");
        ((View) about.getParent()).performClick();
        Intent page = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull("the menu opened nothing", page);
        assertEquals(WindvaneActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("URL");
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/web/page/about?token="));

        // the reads went to the server: the rows it confirmed are marked (flags 3)
        long end = System.currentTimeMillis() + 20000;
        // Polls up to 20 s until all three synced rows carry the confirmed flag value.
        while (feedRows(context, feed.mId, true).size() < 3 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Three matches the three articles that syncFeeds asserted the server returned.
        assertEquals(3, feedRows(context, feed.mId, true).size());
    }

    @Test
    public void publicAccountListShowsTheAccountAndOpensItsFeed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        syncFeeds(context);

        FeedContactActivity contacts = Robolectric.buildActivity(FeedContactActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView listView = ((ContactListView) contacts.findViewById(R.id.contact_listview)).getListView();
        ListAdapter adapter = listView.getAdapter();
        // Only one public account was synced, so the contact list holds exactly one row.
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, listView);
        assertNotNull(AppTestSupport.findText(row, "希望小学"));

        // Clicks position 0 through the ListView shadow, which calls the item click listener as a
        // tap would.
        Shadows.shadowOf(listView).performItemClick(0);
        Intent next = AppTestSupport.waitForStartedActivity(20000);
        assertNotNull(next);
        assertEquals(FeedListActivity.class.getName(), next.getComponent().getClassName());
        // The feed list is opened with the account's sender as "from", the same extra the feed
        // list test builds by hand.
        assertEquals(FEED_EMAIL, next.getStringExtra("from"));
    }

    /**
     * No sync is run here, so the description awaited below must come from the server when the
     * page loads.
     */
    @Test
    public void aboutPageShowsTheAccountsDescriptionAndKeepsThePin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, FeedAboutActivity.class)
                .putExtra("from", FEED_EMAIL).putExtra("display_name", "希望小学");
        FeedAboutActivity about = Robolectric.buildActivity(FeedAboutActivity.class, intent).setup().get();
        assertNotNull(AppTestSupport.waitForText(about, "希望小学的通知与校园新闻"));
        assertEquals("希望小学", ((TextView) about.findViewById(R.id.title_tip)).getText().toString());

        // the pin toggle is kept: a new about page shows the account pinned
        MailToggleBotton pin = (MailToggleBotton) about.findViewById(R.id.message_stick_set);
        // The pin starts off because the app state is reset between tests.
        assertTrue(!pin.isChecked());
        pin.setChecked(true);
        AssistantConversationModel model = AssistantConversationModel.getInstance(context);
        // Polls up to 200 times with 50 ms sleeps, since the flag need not be stored by the time
        // setChecked returns.
        for (int i = 0; i < 200 && !model.getIsConversationStickyOnTop(FEED_EMAIL); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A second page built from the same intent must read the pin back from the model, not from
        // the first page's view.
        FeedAboutActivity again = Robolectric.buildActivity(FeedAboutActivity.class, intent).setup().get();
        assertTrue(((MailToggleBotton) again.findViewById(R.id.message_stick_set)).isChecked());
    }

    // ---- helpers ----

    /** The feed mailbox (83), synced once from the server, its articles in the model. */
    private Mailbox syncFeeds(Context context) throws Exception {
        // The mailbox is created and saved before the sync, because the synced rows are looked for
        // under its id.
        Mailbox feed = Mailbox.newMailbox(account.mId, 83, "feed");
        feed.mSyncInterval = -1;
        feed.save(context);

        // One direct sync. It must report result 1 with three short messages, and the same three
        // rows must be in the mailbox, whatever their flags.
        FeedViewModel synced = new FeedSyncAdapter(context).syncFeed();
        assertNotNull(synced);
        assertEquals(1, synced.getResult());
        assertEquals(3, synced.getShortMessages().size());
        assertEquals(3, feedRows(context, feed.mId, false).size());
        // the model service takes the articles on its own thread
        long modelEnd = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the model service to build the conversation for the public
        // account's sender; the assertion after the loop fails if it never appears.
        while (AssistantConversationModel.getInstance(context).getConversation(FEED_EMAIL) == null
                && System.currentTimeMillis() < modelEnd) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(AssistantConversationModel.getInstance(context).getConversation(FEED_EMAIL));
        return feed;
    }

    /** Titles of the feed mailbox's rows (only those marked read on the server, when asked). */
    private static List<String> feedRows(Context context, long mailboxId, boolean confirmedOnly) {
        // Returns each row's syncServerId, filtered by mailbox. The flags test is strict equality
        // with 3, so a row with any other bit set is not counted. For example, if three rows are
        // stored and two have flags 3, the confirmed list has two entries.
        List<String> out = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(EmailContent.EmailMessage.CONTENT_URI,
                new String[]{"syncServerId", "flags"}, "mailboxKey=?",
                new String[]{String.valueOf(mailboxId)}, null);
        try {
            while (c.moveToNext()) {
                if (!confirmedOnly || c.getInt(1) == 3) {
                    out.add(c.getString(0));
                }
            }
        } finally {
            // Closed in finally, so an exception while reading does not leak the cursor.
            c.close();
        }
        return out;
    }


}
