/*
 * Shows the messages of one feed conversation, picked by the source string passed in the intent,
 * with pull-to-load-more, a custom menu bar and an unread-count title badge. onCreate takes the
 * conversation's cached messages, reports them as read on a background task, starts a sync, and
 * builds the menu either from today's cached JSON or from a server fetch. Background tasks do the
 * network and sync work and pass their results to a Handler, which redraws the list and ends the
 * pull gesture. The sync task and the load-more task share one lazily created FeedSyncAdapter. The
 * model callback registered in onCreate is removed in onDestroy.
 */
package com.alibaba.aliedu.activity.feed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.chat.view.PullRefreshListView;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.connect.HttpHelper;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.AssistantConversationModel;
import com.alibaba.aliedu.modle.model.ICallback;
import com.alibaba.aliedu.modle.model.conversation.AssistantConversation;
import com.alibaba.aliedu.push.adapter.FeedSyncAdapter;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedViewModel;
import com.alibaba.aliedu.push.syncapi.entity.voip.FeedMenu;
import com.alibaba.aliedu.push.syncapi.entity.voip.FeedMenuItem;
import com.alibaba.aliedu.push.syncapi.parser.FeedMenuParse;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.version.JackJsonUtil;
import com.alibaba.aliedu.windvane.WindvaneActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Implements the pull-list refresh and touch-up listeners, and ICallback so the model manager can
 * report unread-count changes.
 */
public class FeedListActivity extends AliEduActionBarBaseActivity implements PullRefreshListView.IRefreshListener,
        PullRefreshListView.OnListTouchUpListener, ICallback {

    /**
     * The Handler's message codes: MSG_LOAD_MORE carries a load-more result and MSG_REFRESH_FEED
     * carries a sync result.
     */
    private static final int MSG_LOAD_MORE = 100;
    private static final int MSG_REFRESH_FEED = 101;
    private static final int MSG_RESERVED = 102;

    private static final String LOG_TAG = "feedlist";

    /**
     * Intent extra keys. start writes them and onCreate reads them back.
     */
    private static final String KEY_FROM = "from";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private String displayName;
    private String feedSource;

    private PullRefreshListView listView;
    private FeedListAdapter messageAdapter;
    private AssistantConversation conversation;

    /**
     * Whether the server reports older messages. onCreate sets it to true and each load-more
     * result replaces it; canRefresh uses it to allow or block the pull gesture.
     */
    private boolean hasMore;
    /**
     * Created on first use by a background task and bound to the message service at that point.
     * Later tasks reuse the same instance.
     */
    private FeedSyncAdapter feedSyncHelper;

    /**
     * Launches this screen for one feed. from becomes feedSource, which selects the conversation,
     * the menu request and the preference keys.
     */
    public static void start(Context context, String from, String displayName) {
        Intent intent = new Intent(context, FeedListActivity.class);
        intent.putExtra(KEY_FROM, from);
        intent.putExtra(KEY_DISPLAY_NAME, displayName);
        context.startActivity(intent);
    }

    /**
     * The list the adapter displays. ConversationReadTask also sends it to report read status.
     */
    List<ShortMessage> messages = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setPageName(FeedListActivity.class.getSimpleName());
        setContentView(R.layout.edu_feed_list);

        if (getIntent() != null) {
            this.displayName = getIntent().getStringExtra(KEY_DISPLAY_NAME);
            this.feedSource = getIntent().getStringExtra(KEY_FROM);
        }

        buttonLayout = (LinearLayout) findViewById(R.id.layout_btn);
        menuLayout = (LinearLayout) findViewById(R.id.layout_custommenu);
        menuInnerLayout = (LinearLayout) findViewById(R.id.layout_custominner);
        menuIcon = getResources().getDrawable(R.drawable.feed_menu_ic);
        menuIcon.setBounds(0, 0, menuIcon.getMinimumWidth(), menuIcon.getMinimumHeight());

        listView = (PullRefreshListView) findViewById(R.id.refresh_listview);
        listView.setRefreshListener(this);
        listView.setOnListTouchUpListener(this);

        this.setTitleTexts(" ", displayName, getString(R.string.edu_title_detail));
        this.setTitleBarLeftIcon(getResources().getDrawable(R.drawable.edu_single_chat_light_selected));

        // The conversation is looked up by feedSource and may be null, which leaves messages null.
        conversation = (AssistantConversation) AssistantConversationModel.getInstance(this)
                .getConversation(feedSource);
        if (conversation != null) {
            messages = conversation.getMessages();
        }
        // With no messages, a toast is shown and the screen backs out, but onCreate keeps running.
        // messageAdapter then stays null, so canRefresh and the refresh branch of the Handler
        // check for null.
        if (messages == null || messages.size() == 0) {
            ToastHelper.show("暂无信息");
            FeedListActivity.this.onBackPressed();
        } else {
            messageAdapter = new FeedListAdapter(this, messages);
            listView.setAdapter(messageAdapter);
            listView.setSelection(messages.size() - 1);

            // Marks the shown messages read on the server. On success, the local unread flag is
            // cleared in onMessagesSaved.
            ConversationReadTask readTask = new ConversationReadTask();
            // API 12 and below use plain execute; newer platforms pass an explicit thread-pool
            // executor.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                readTask.execute(new Void[0]);
            } else {
                readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

        }

        hasMore = true;
        this.setTitleBarLeftResId(getApplicationContext().getResources().getColor(R.color.edu_new_msg_color));
        // Makes callback() run when model data changes, so the badge stays current while the
        // screen is open.
        ModelManager.getInstance(getApplicationContext()).registerCallback(this);
        refreshFeed();

        // The account name is part of both preference keys, so each account and feed pair caches
        // its own menu and fetch date.
        accountName = ModelManager.getInstance(this).getAccountModel().getDataString("account");
        SharedPreferences prefs = getSharedPreferences(FEED_MENU_PREF, MODE_PRIVATE);
        // Today's date, formatted as year-month-day, serves as the day the menu was last fetched.
        String feedDataDate = TimeUtil.formatDateYmd(this, System.currentTimeMillis());
        menuPrefs = getSharedPreferences(FEED_MENU_DATA_PREF, MODE_PRIVATE);
        String menuData = menuPrefs.getString(PREF_KEY_PREFIX + accountName + feedSource, "");
        String dataDate = prefs.getString(PREF_KEY_FEED_DATA + accountName + feedSource, "");
        // The menu is fetched at most once a day per account and feed. For example, a stored date
        // from yesterday, or no cached JSON, stores today's date and starts a fetch. A matching
        // date with cached JSON renders the cache and makes no request.
        if (!feedDataDate.equals(dataDate) || TextUtils.isEmpty(menuData)) {
            Log.d(LOG_TAG, "load feed~~~~");
            prefs.edit().putString(PREF_KEY_FEED_DATA + accountName + feedSource, feedDataDate).apply();
            fetchFeedMenu();
        } else {
            Log.d(LOG_TAG, "load feed local:" + menuData);
            loadFeedMenu(menuData, accountName);
        }

    }

    /**
     * Menu bar views, looked up in onCreate. loadFeedMenu fills them in.
     */
    LinearLayout menuLayout;
    LinearLayout menuInnerLayout;
    Drawable menuIcon;
    LinearLayout buttonLayout;
    PopMenus popMenus;

    /**
     * Two preference files: one holds the date of the last menu fetch, the other holds the menu
     * JSON. Both use the key prefix + account name + feedSource.
     */
    private static final String FEED_MENU_PREF = "sp_feedmenu";
    private static final String FEED_MENU_DATA_PREF = "sp_feedmenu_data";
    private static final String PREF_KEY_PREFIX = "feedmenu";
    private static final String PREF_KEY_FEED_DATA = "feed_data";
    SharedPreferences menuPrefs;
    private String accountName;

    /**
     * Parses menu JSON and rebuilds the menu bar with one button per top-level item. An empty
     * string does nothing. A result code other than 200 leaves the existing views and the cache
     * untouched.
     */
    private void loadFeedMenu(String json, String user) {
        if (!TextUtils.isEmpty(json)) {
            FeedMenuParse menuParser = FeedMenuParse.toObject(json, FeedMenuParse.class);
            if (menuParser.getResultCode() == 200) {
                // The JSON is written back, so a successful server reply becomes the cached copy
                // used until the date changes.
                menuPrefs.edit().putString(PREF_KEY_PREFIX + user + feedSource, json).apply();
                FeedMenu menu = menuParser.getData();
                if (menu != null && menu.menu != null && menu.menu.size() > 0) {
                    ArrayList<FeedMenuItem> menuItems = menu.menu;
                    try {
                        // Showing the bar and clearing old buttons comes before adding new ones,
                        // so a second call does not stack duplicate buttons.
                        buttonLayout.setVisibility(View.VISIBLE);
                        menuLayout.setVisibility(View.VISIBLE);
                        menuInnerLayout.removeAllViews();
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }

                    LayoutInflater inflater = LayoutInflater.from(FeedListActivity.this);
                    int i = 0;
                    for (final FeedMenuItem item : menuItems) {
                        i++;
                        LinearLayout menuItemLayout = (LinearLayout) inflater.inflate(R.layout.item_custommenu, null);
                        // -1 is MATCH_PARENT in both directions, with weight 1, so every button
                        // gets an equal share of the bar.
                        menuItemLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1));
                        TextView textView = (TextView) menuItemLayout.findViewById(R.id.tv_custommenu_name);
                        textView.setText(item.getName());

                        // 有子菜单的按钮添加Drawable标识
                        if (item.getFeedMenuChildren().size() > 0) {
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_menu_ic, 0, 0, 0);
                            textView.setCompoundDrawablePadding(10);
                        }

                        menuItemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Items with no children open their URL directly. Items with
                                    // children open a popup that lists the children instead.
                                    if (item.getFeedMenuChildren().size() == 0) {
                                        MenuItemClickTask clickTask = new MenuItemClickTask();
                                        clickTask.execute(new FeedMenuItem[]{item});
                                    } else {
                                        // 子菜单宽度比按钮宽10
                                        popMenus = new PopMenus(FeedListActivity.this, item.getFeedMenuChildren(),
                                                view.getWidth() + 10, 0);
                                        // 设置Menu显示的位置
                                        popMenus.showAtLocation(view);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        menuInnerLayout.addView(menuItemLayout);

                    }

                } else {
                    // A reply with no menu items hides both the button area and the menu bar.
                    buttonLayout.setVisibility(View.GONE);
                    menuLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unread counts may have changed while another screen was on top, so the badge is
        // recomputed on every resume.
        updateUnreadBadge();
    }

    /**
     * Requests the menu JSON from the server. FeedMenuLoadTask passes the reply to loadFeedMenu.
     */
    private void fetchFeedMenu() {
        FeedMenuLoadTask menuLoadTask = new FeedMenuLoadTask();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            menuLoadTask.execute(new Void[0]);
        } else {
            menuLoadTask.executeOnExecutor(com.android.emailcommon.utility.AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
    /**
     * Starts a background feed sync. The result reaches the Handler as MSG_REFRESH_FEED.
     */
    private void refreshFeed() {
        FeedRefreshTask refreshTask = new FeedRefreshTask();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            refreshTask.execute(new Void[0]);
        } else {
            refreshTask.executeOnExecutor(com.android.emailcommon.utility.AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Sums unread counts across all conversations for the title-bar badge. For example, 5 shows as
     * 5 and 150 shows as 99+. A count of exactly 99 also shows 99+ because the check is strictly
     * less than 99.
     */
    private void updateUnreadBadge() {
        int unReadCounts = ModelManager.getInstance(getApplicationContext()).getAllConversationUnreadCount();
        if (unReadCounts > 0) {
            String count = unReadCounts < 99 ? String.valueOf(unReadCounts) : "99+";
            setTitleBarRightText("消息(" + count + ")");
        } else {
            setTitleBarRightText("消息");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the unread flag again on exit, whether or not ConversationReadTask succeeded.
        if (conversation != null) {
            AssistantConversationModel.getInstance(FeedListActivity.this)
                    .clearUnreadFlag(conversation);
        }

        // Pairs with the registration in onCreate, so the model manager stops calling back into
        // this destroyed activity.
        ModelManager.getInstance(getApplicationContext()).unregisterCallback(this);
    }

    @Override
    public void callback() {
        updateUnreadBadge();
    }

    @Override
    public void onNextClick(View v) {
        super.onNextClick(v);

        // The title bar's next button opens the about screen for this feed.
        FeedAboutActivity.start(this, displayName, feedSource);
    }

    @Override
    public void onRefresh() {
        FeedMessageLoadTask loadTask = new FeedMessageLoadTask();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            loadTask.execute(new Void[0]);
        } else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public boolean canRefresh() {
        // Pulling is blocked when there is no adapter or it is empty. Otherwise it is allowed only
        // while hasMore is true.
        return messageAdapter == null || messageAdapter.getItems().size() == 0 ? false : hasMore;
    }

    @Override
    public void onTouchUp() {

    }

    /**
     * Opens a menu item's page. The background step fetches web parameters, and onPostExecute adds
     * the token to the URL and launches the web view. menuItem is set in the background step and
     * read afterwards in onPostExecute.
     */
    class MenuItemClickTask extends com.android.emailcommon.utility.AsyncTask {

        FeedMenuItem menuItem;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWebParams((FeedMenuItem[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            openMenuUrl((Map<String, Object>) result);
        }

        protected Map<String, Object> fetchWebParams(FeedMenuItem... params) {
            menuItem = params[0];
            Map<String, Object> webParamMap = AliEduHttpUtils.getWebToken();
            return webParamMap;
        }

        /**
         * Adds the token with the right separator. For example, page?x=1 becomes page?x=1&token=T
         * and page becomes page?token=T. With no token, the URL is opened unchanged. An empty URL
         * opens nothing.
         */
        protected String openMenuUrl(Map<String, Object> result) {
            String url = menuItem.getUrl();
            String webToken = (String) result.get("webToken");
            if (webToken != null && !TextUtils.isEmpty(url)) {
                if (url.contains("?")) {
                    url += "&token=" + webToken;
                } else {
                    url += "?token=" + webToken;
                }
            }
            if (!TextUtils.isEmpty(url)) {
                WindvaneActivity.launch(FeedListActivity.this, url, menuItem.getName(), true, null);
            }
            return null;
        }
    }
    /**
     * Fetches the menu JSON for this feed and hands it to loadFeedMenu on completion.
     */
    class FeedMenuLoadTask extends com.android.emailcommon.utility.AsyncTask {
        private String taskTag = "LoadMenuTask";

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMenuJson((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMenuLoaded((String) result);
        }

        /**
         * The feed source is sent as JSON, {"publicAccount": feedSource}, folded into the token
         * parameters of a GET request.
         */
        protected String fetchMenuJson(Void... params) {
            Map<String, Object> params2 = new HashMap<String, Object>();
            params2.put("publicAccount", feedSource);
            String extData = JackJsonUtil.toJson(params2);
            String url = ApiUrls.getPublicAccountMenuUrl();
            List<NameValuePair> tokenParams = AliEduHttpUtils.buildTokenParams(extData);
            String jsonStr = HttpHelper.get(url, tokenParams);
            return jsonStr;
        }

        /**
         * An empty reply makes loadFeedMenu do nothing, leaving the menu in whatever state it had.
         */
        protected String onMenuLoaded(String result) {
            super.onPostExecute(result);
            loadFeedMenu(result, accountName);
            return null;
        }
    }

    /**
     * Loads older messages. The adapter's first item is used as the reference point for the server
     * request.
     */
    class FeedMessageLoadTask extends com.android.emailcommon.utility.AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadFeedModel((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFeedModelLoaded((FeedViewModel) result);
        }

        protected FeedViewModel loadFeedModel(Void... params) {
            // Reads the first item, so this runs only when the adapter holds messages; canRefresh
            // blocks the pull otherwise.
            ShortMessage latest = (ShortMessage) messageAdapter.getItems().get(0);
            FeedViewModel feedViewModel = null;
            if (latest != null) {
                if (feedSyncHelper == null) {
                    feedSyncHelper = new FeedSyncAdapter(FeedListActivity.this);
                    feedSyncHelper.bindMessageService();
                }
                // The reference message's server id and sender tell the sync adapter where to
                // continue.
                feedViewModel = feedSyncHelper.fetchFolderMessages(latest.mServerId, latest.mFromEmail);
            }
            return feedViewModel;
        }

        protected String onFeedModelLoaded(FeedViewModel result) {
            super.onPostExecute(result);
            Message msg = new Message();
            msg.what = MSG_LOAD_MORE;
            // A null result is replaced with an empty model, so the Handler branch still runs and
            // stops the refresh animation.
            msg.obj = result == null ? new FeedViewModel() : result;
            handler.sendMessage(msg);
            return null;
        }
    }

    /**
     * Runs on the thread that created the activity. It applies the results posted by the load-more
     * and sync tasks to the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_LOAD_MORE) {
                FeedViewModel feedViewModel = (FeedViewModel) msg.obj;
                if (feedViewModel != null) {
                    // The load-more result decides whether further pulls are allowed.
                    hasMore = feedViewModel.isMore();
                    // A result of 1 counts as success. The returned messages are not passed to the
                    // adapter here; only a redraw is requested.
                    if (feedViewModel.getResult() == 1) {
                        if (feedViewModel.getShortMessages() != null) {
                            messageAdapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastHelper.show("加载失败");
                    }
                }

                if (!hasMore) {
                    ToastHelper.show("没有更多消息");
                }
                // The pull gesture is ended on every load-more outcome, including failure.
                listView.stopRefresh(true);
            } else if (msg.what == MSG_REFRESH_FEED) {
                // A sync result only triggers a redraw when it succeeded with at least one message
                // and the adapter exists. There is no toast and no stopRefresh call on this path.
                FeedViewModel feedViewModel = (FeedViewModel) msg.obj;
                if (feedViewModel != null) {
                    if (feedViewModel.getResult() == 1) {
                        if (messageAdapter != null && feedViewModel.getShortMessages() != null && feedViewModel.getShortMessages().size() > 0) {
                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        }
    };

    /**
     * Runs a full feed sync through the shared sync adapter. The result is posted to the Handler
     * as MSG_REFRESH_FEED.
     */
    class FeedRefreshTask extends com.android.emailcommon.utility.AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadCachedFeed((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFeedRefreshed((FeedViewModel) result);
        }

        protected FeedViewModel loadCachedFeed(Void... params) {
            if (feedSyncHelper == null) {
                feedSyncHelper = new FeedSyncAdapter(FeedListActivity.this);
                feedSyncHelper.bindMessageService();
            }
            FeedViewModel feedViewModel = feedSyncHelper.syncFeed();
            return feedViewModel;
        }

        protected String onFeedRefreshed(FeedViewModel result) {
            super.onPostExecute(result);
            Message msg = new Message();
            msg.what = MSG_REFRESH_FEED;
            // A null sync result is replaced with an empty model, the same way as in the load-more
            // path.
            msg.obj = result == null ? new FeedViewModel() : result;
            handler.sendMessage(msg);
            return null;
        }
    }

    /**
     * Reports the shown messages as read on the server. The local unread flag is cleared only if
     * the report succeeds.
     */
    class ConversationReadTask extends com.android.emailcommon.utility.AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return saveMessages((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMessagesSaved((Boolean) result);
        }

        protected Boolean saveMessages(Void... params) {
            // Uses its own sync adapter instance, separate from feedSyncHelper, and does not bind
            // the message service.
            FeedSyncAdapter adapter = new FeedSyncAdapter(FeedListActivity.this);
            return adapter.pushReadStatus(messages);
        }

        protected String onMessagesSaved(Boolean result) {
            super.onPostExecute(result);
            // The Boolean result is unboxed here, and only true clears the flag.
            if (result) {
                AssistantConversationModel.getInstance(FeedListActivity.this).clearUnreadFlag(conversation);
            }
            return null;
        }
    }
}
