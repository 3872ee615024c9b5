/*
 * Shows a full-screen search over local contacts, groups and public feed accounts, with a footer
 * row that starts a server sync and then searches again. Each text change starts a SearchTask,
 * which runs three LIKE queries against ContactsProvider on a background thread and hands the
 * merged, sectioned list to the adapter in onPostExecute. Tapping a result opens a contact detail,
 * a group chat or a feed list, depending on the row type. SearchSyncCallback turns sync results
 * into handler messages, so the list, footer and progress wheel are updated on the thread that
 * owns the handler. initFooter must run before the first text change, because the text watcher
 * writes to the footer views.
 */
package com.alibaba.aliedu.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.feed.FeedListActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.SearchViewModel;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.message.view.MatProgressWheel;
import com.alibaba.aliedu.push.syncapi.helper.HttpHelper;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ContactInfoDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 顶部联系人搜索弹出框
 *
 */
public class ContactSearchActivity extends ContactsBaseActivity implements
        View.OnClickListener, AbsListView.OnScrollListener {
    private EditText searchEdit;
    private TextView cancelButton;
    private ListView contactList;
    private RelativeLayout background;
    private Uri rawContactsUri;
    private Uri groupsUri;
    private Uri feedUri;
    /**
     * Last list handed to the adapter; its size is also the footer row's list position, which the
     * click listener relies on.
     */
    private ArrayList<SearchViewModel> searchResults;
    private SearchResultAdapter adapter;
    private InputMethodManager inputMethodManager;
    private View footerView;
    private TextView serverSearchText;
    private RelativeLayout noContentContainer;
    /**
     * Spinner in the footer, shown while a server sync runs and hidden when the sync finishes or
     * fails.
     */
    private MatProgressWheel progressWheel;
    private boolean searchInProgress;
    /**
     * While this dialog is showing, onBackPressed dismisses it instead of closing the page.
     */
    private ContactInfoDialog popup;
    private ImageView searchTipIcon;

    /**
     * Handler message codes posted by SearchSyncCallback and handled by the handler below.
     */
    private static final int MSG_SEARCH_REFRESH = 100;
    private static final int MSG_SEARCH_ERROR = 101;
    private static final int MSG_SYNC_GROUPS = 102;

    /**
     * With a null context nothing is started and a failure toast is shown instead.
     */
    public static void start(Context context){
        if(context != null){
            context.startActivity(new Intent(context,ContactSearchActivity.class));
        }else{
            ToastHelper.show("打开搜索页失败");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(ContactSearchActivity.class.getSimpleName());
        setContentView(R.layout.edu_search_pop_view);
        noContentContainer = (RelativeLayout)findViewById(R.id.no_content_container);
        searchEdit = (EditText)findViewById(R.id.search_edit);
        cancelButton = (TextView)findViewById(R.id.cancel);
        contactList = (ListView)findViewById(R.id.contact_list);
        background = (RelativeLayout)findViewById(R.id.bg);
        contactList.setOnItemClickListener(itemClickListener);
        contactList.setOnScrollListener(this);
        contactList.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        background.setOnClickListener(this);
        groupsUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups");
        rawContactsUri = Uri
                .withAppendedPath(ContactsProvider.CONTENT_URI, "view_raw_contacts");
        feedUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI,
                "feed");
        // Every edit reruns the local search and resets the footer to its "search the server for
        // the term" state, so a footer hidden by an earlier server sync comes back for the new
        // term.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // The term is trimmed and lowercased before use, e.g. typing "Li " searches for
                // "li"; an empty term clears the list instead of querying.
                search(arg0.toString().trim().toLowerCase());
                footerView.setVisibility(View.VISIBLE);
                searchTipIcon.setVisibility(View.VISIBLE);
                noContentContainer.setVisibility(View.GONE);
                // edu_search_tip is a format string that takes the same trimmed, lowercased term.
                serverSearchText.setText(String.format(getString(R.string.edu_search_tip), arg0
                        .toString().trim().toLowerCase()));
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        overridePendingTransition(R.anim.alm_alpha_in, R.anim.no_slide);
        // Scales the edit box horizontally from 0 to full width over 150 ms, pivoting on its right
        // edge and vertical centre, so it grows leftwards as the page opens.
        ScaleAnimation editAnimation = new ScaleAnimation(0, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        editAnimation.setDuration(150);
        editAnimation.setInterpolator(new LinearInterpolator());
        searchEdit.startAnimation(editAnimation);
        // Must run before any text change reaches the watcher, which writes to footerView,
        // serverSearchText and searchTipIcon.
        initFooter();
    }

    /**
     * Inflates the server-search footer and adds it below the result rows. It is added without a
     * data object, so the list reports a null item for it and its position equals the number of
     * result rows.
     */
    private void initFooter() {
        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.edu_search_footer, null);
        // The footer is added before any adapter is set, which older ListView versions require.
        contactList.addFooterView(footerView);
        serverSearchText = (TextView)footerView.findViewById(R.id.search_server);
        progressWheel = (MatProgressWheel)footerView.findViewById(R.id.progress);
        searchTipIcon = (ImageView)footerView.findViewById(R.id.search_tip);
    }

    /**
     * Empty input hides the list and empties the adapter without running a query; any other input
     * starts a new SearchTask, one per keystroke.
     */
    private void search(String name) {
        if (TextUtils.isEmpty(name)) {
            contactList.setVisibility(View.GONE);
            if(adapter != null){
                adapter.setItems(new ArrayList<SearchViewModel>());
                adapter.notifyDataSetChanged();
            }
            return;
        }
        new SearchTask().execute(name);
    }

    /**
     * Runs buildResults on a background thread and showResults on the main thread. The result list
     * holds a header row (type 3) before each section: contacts first, then groups (type 2), then
     * feeds (type 4).
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<SearchViewModel>> {
        @Override
        protected ArrayList<SearchViewModel> doInBackground(String... bParams) {
            return buildResults(bParams);
        }

        @Override
        protected void onPostExecute(ArrayList<SearchViewModel> result) {
            showResults(result);
        }

        protected ArrayList<SearchViewModel> buildResults(String... bParams) {
            ArrayList<SearchViewModel> searchResults = new ArrayList<SearchViewModel>();
            HashMap<String, String> distinctDepartMembers = new HashMap<String, String>();
            // shared by contacts, groups and feeds: a title is listed only once
            HashMap<String, String> distinctGroups = new HashMap<String, String>();
            // Substring match: the term "li" becomes "%li%" and is bound to both placeholders of
            // each query.
            String likeString = "%" + bParams[0] + "%";
            String[] projections = new String[] {
                    "display_name",
                    "default_email", "mobile_phone", "mobile_visiable",
                    "title", "group_type", "display_name_source",
                    "user_type", "account_id" };
            // The same pattern is matched against sort_key and display_name, so a hit on either
            // field returns the row; deleted rows are skipped.
            String[] argus = new String[] { likeString , likeString};
            Cursor contacts = getContentResolver().query(rawContactsUri, projections,
                    "deleted=0 AND (sort_key LIKE ? OR display_name LIKE ?)", argus,
                    "sort_key ASC");
            // A null cursor skips the whole section. The header row is added from the raw cursor
            // count, before duplicate titles are dropped.
            if (contacts != null) {
                if (contacts.getCount() > 0) {
                    SearchViewModel title = new SearchViewModel(null,
                            getString(R.string.edu_search_contact));
                    title.setType(3);
                    searchResults.add(title);
                }
                while (contacts.moveToNext()) {
                    String title = contacts.getString(contacts
                            .getColumnIndex("display_name"));
                    // A row whose display name is already listed is skipped, so two contacts with
                    // the same name show once, and the first one in sort_key order is kept.
                    if (!distinctGroups.containsKey(title)) {
                        distinctGroups.put(title, title);
                    } else {
                        continue;
                    }
                    String emailAddress = contacts.getString(contacts
                            .getColumnIndex("default_email"));
                    String mobile = contacts.getString(contacts
                            .getColumnIndex("mobile_phone"));
                    String source = contacts.getString(contacts.getColumnIndex("display_name_source"));
                    // showMobile is true only when mobile_visiable is exactly 1.
                    boolean showMobile = contacts.getInt(contacts.getColumnIndex("mobile_visiable")) == 1;
                    String rank = contacts.getString(contacts
                            .getColumnIndex("title"));
                    int groupType = contacts.getInt(contacts
                            .getColumnIndex("group_type"));
                    int userType = contacts.getInt((contacts.getColumnIndex("user_type")));
                    long accountId = contacts.getLong((contacts
                            .getColumnIndex("account_id")));
                    // The title column is passed as the rank argument, while setTitle below
                    // receives display_name_source.
                    SearchViewModel model = new SearchViewModel(emailAddress, title, mobile, showMobile, rank, groupType);
                    model.setAccountRoleId(accountId);
                    model.setTitle(source);
                    model.setUserType(userType);
                    searchResults.add(model);
                }
            }
            // Each cursor is closed before the next query opens.
            if (contacts != null) {
                contacts.close();
            }
            String[] groupProjections = new String[] { "title",
                    "group_mail_name", "group_type" };
            String[] groupArgus = new String[] { likeString , likeString};
            // Groups match on title or group_sort_key and come back sorted by title.
            Cursor groups = getContentResolver().query(groupsUri, groupProjections,
                    "deleted=0 AND (title LIKE ? OR group_sort_key LIKE ?)", groupArgus,
                    "title ASC");

            if (groups != null) {
                if (groups.getCount() > 0) {
                    SearchViewModel title = new SearchViewModel(null,
                            getString(R.string.edu_search_group));
                    title.setType(3);
                    searchResults.add(title);
                }
                while (groups.moveToNext()) {
                    String title = groups.getString(groups.getColumnIndex("title"));
                    // A group whose title equals a contact or group title already listed is
                    // dropped.
                    if (!distinctGroups.containsKey(title)) {
                        distinctGroups.put(title, title);
                        String address = groups.getString(groups.getColumnIndex("group_mail_name"));
                        int groupType = groups.getInt(groups.getColumnIndex("group_type"));
                        SearchViewModel model = new SearchViewModel(address, title);
                        model.setType(2);
                        model.setGroupType(groupType);
                        searchResults.add(model);
                    }
                }
            }
            if (groups != null) {
                groups.close();
            }
            String[] feedProjections = new String[]{"feed_title", "feed_email"};
            String[] feedArgus = new String[]{likeString, likeString};
            // Feeds have no deleted filter; they match on feed_title or feed_sort_key.
            Cursor feeds = getContentResolver().query(feedUri, feedProjections, "feed_title LIKE ? OR feed_sort_key LIKE ?", feedArgus,
                    "feed_title ASC");

            if (feeds != null) {
                if (feeds.getCount() > 0) {
                    SearchViewModel title = new SearchViewModel(null,
                            "公众号");
                    title.setType(3);
                    searchResults.add(title);
                }
                // Feed rows get type 4, so the click listener opens the feed list with the feed
                // email and title.
                while (feeds.moveToNext()) {
                    String title = feeds.getString(feeds.getColumnIndex("feed_title"));
                    if (!distinctGroups.containsKey(title)) {
                        distinctGroups.put(title, title);
                        String email = feeds.getString(feeds.getColumnIndex("feed_email"));
                        SearchViewModel model = new SearchViewModel(email, title);
                        model.setType(4);
                        searchResults.add(model);
                    }
                }
            }
            if (feeds != null) {
                feeds.close();
            }
            return searchResults;
        }

        protected void showResults(ArrayList<SearchViewModel> bParams) {
            super.onPostExecute(bParams);
            // A task that finishes after the user cleared the box is discarded, so the list stays
            // hidden once the text is cleared.
            if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                return;
            }
            searchResults = bParams;
            contactList.setVisibility(View.VISIBLE);
            // The adapter is created on the first non-empty result and reused afterwards through
            // setItems.
            if (adapter == null) {
                contactList.setVisibility(View.VISIBLE);
                adapter = new SearchResultAdapter(ContactSearchActivity.this, bParams);
                contactList.setAdapter(adapter);
            } else {
                adapter.setItems(bParams);
                adapter.notifyDataSetChanged();
            }
            // The "no content" view appears only when nothing matched and the footer is hidden,
            // which happens after a server sync has refreshed the search. Example: the term "zz"
            // with no local matches first shows only the footer; if the search after the sync
            // still finds nothing, the empty view appears.
            if((bParams == null || bParams.size() == 0) && footerView.getVisibility() == View.GONE){
                noContentContainer.setVisibility(View.VISIBLE);
            }else{
                noContentContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches on row type: 1 opens the contact detail, 2 posts an OPEN_CHAT event with the
     * group address and name, and 4 opens the feed list; header rows (type 3) do nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();
            // The footer row yields a null item and falls through to the position check below.
            SearchViewModel model = (SearchViewModel)parent.getItemAtPosition(position);
            if(model != null){
                if(model.getType() == 1){
                    ContactDetailActivity.startWithViewModel(ContactSearchActivity.this, new ContactViewModel(model));
                }else if(model.getType() == 2){
                    AliEduController.getInstance(ContactSearchActivity.this).postEvent(AliEduController.EventType.OPEN_CHAT,
                            null, null, model.getEmail(), model.getDisplayName());
                }else if(model.getType() == 4){
                    FeedListActivity.start(ContactSearchActivity.this, model.getEmail(), model.getDisplayName());
                }
            }
            // footer row: search on the server
            if(position == searchResults.size()){
                // The footer's position equals the number of result rows, e.g. with 6 rows the
                // footer is at 6. A full sync starts only when the network is available, and the
                // wheel stays visible until the handler gets the completion or error message.
                if(HttpHelper.isNetworkAvailable(ContactSearchActivity.this)){
                    progressWheel.setVisibility(View.VISIBLE);
                    ContactController.getInstance(ContactSearchActivity.this).syncAll(new SearchSyncCallback());
                }else{
                    ToastHelper.show(getString(R.string.edu_net_error_check_and_retry));
                }
            }
        }
    };

    /**
     * A showing dialog consumes the back press; otherwise the page closes while the edit box
     * shrinks horizontally, followed by a fade-out.
     */
    @Override
    public void onBackPressed() {
        if(popup != null && popup.isShowing()){
            popup.dismiss();
        }else {
            super.onBackPressed();
            ScaleAnimation editAnimation = new ScaleAnimation(1.0f, 0, 1.0f, 1.0f);
            editAnimation.setDuration(150);
            editAnimation.setInterpolator(new LinearInterpolator());
            searchEdit.startAnimation(editAnimation);
            // This runs after super.onBackPressed, so this transition replaces the slide-out set
            // by ContactsBaseActivity.
            overridePendingTransition(R.anim.no_slide, R.anim.alm_alpha_out);
        }
    }


    @Override
    public void onClick(View v) {
        // Cancel hides the keyboard before closing; a tap on the background view closes the page
        // directly.
        switch (v.getId()){
            case R.id.cancel:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.bg:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Hides the keyboard as soon as the user drags or flings the list, so it does not cover the
     * results.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState){
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                hideKeyboard();
                break;
        }
    }

    /**
     * The input method manager is fetched on first use. The hide is requested only while an input
     * is accepting text, and HIDE_NOT_ALWAYS leaves up a keyboard that the user opened explicitly.
     */
    private void hideKeyboard(){
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(
                    searchEdit.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Created as an instance field on the main thread, so sync callbacks posted here do their UI
     * work on that thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // A finished member sync reruns the current term locally and hides the footer;
                // with the footer hidden, showResults can show the empty view if the refreshed
                // search still finds nothing.
                case MSG_SEARCH_REFRESH:
                    search(searchEdit.getText().toString().trim().toLowerCase());
                    progressWheel.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);
                    break;
                // On failure the footer stays visible and shows an error text instead of the
                // search tip, and tapping it starts the sync again.
                case MSG_SEARCH_ERROR:
                    progressWheel.setVisibility(View.GONE);
                    serverSearchText.setText(getString(R.string.edu_search_error));
                    break;
                // Group sync completion chains into an account-group sync with a new callback of
                // the same type, whose messages arrive here again.
                case MSG_SYNC_GROUPS:
                    ContactController.getInstance(ContactSearchActivity.this).syncAccountGroups(new SearchSyncCallback(), null,
                            true, false);
                    break;
            }
        }
    };

    /**
     * Turns ContactController callbacks into handler messages; each override calls super first.
     */
    class SearchSyncCallback extends ContactControllerCallback{
        @Override
        public void syncMemberCompleted( boolean loadFromServer ){
            super.syncMemberCompleted(loadFromServer);
            handler.sendEmptyMessage(MSG_SEARCH_REFRESH);
        }

        @Override
        public void syncError(){
            super.syncError();
            handler.sendEmptyMessage(MSG_SEARCH_ERROR);
        }

        @Override
        public void syncGroupCompleted( boolean loadFromServer ){
            super.syncGroupCompleted(loadFromServer);
            handler.sendEmptyMessage(MSG_SYNC_GROUPS);
        }
    }
}
