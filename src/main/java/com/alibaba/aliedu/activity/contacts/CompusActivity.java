/*
 * Builds a two-page screen with chat conversations on page 0 and a contact list on page 1,
 * switched by a pair of tabs above a ViewPager. Contacts load lazily, the first time page 1 is
 * selected: a background task starts a chain of ContactController calls, each chosen by
 * connectivity and account type. The controller's callbacks store the result in contactList or
 * groupList and post a message to uiHandler, which builds the list adapter on the main thread.
 * Parents get a flat contact list of one group; teachers and managers get a group list. onCreate
 * registers with three singleton managers that onDestroy removes, and a push feed sync is
 * throttled to one run per five minutes.
 */
package com.alibaba.aliedu.activity.contacts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.Controller;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.TabRefreshManager;
import com.alibaba.aliedu.activity.setup.settings.RoleChangeListener;
import com.alibaba.aliedu.activity.setup.settings.RoleManager;
import com.alibaba.aliedu.chat.view.ChatPager;
import com.alibaba.aliedu.connect.NetworkUtils;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.UserType;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ModelUtilities;
import com.alibaba.aliedu.modle.model.ICallback;
import com.alibaba.aliedu.newmessage.NotificationController;
import com.alibaba.aliedu.push.adapter.FeedSyncAdapter;
import com.alibaba.aliedu.view.ContactInfoDialog;
import com.alibaba.aliedu.view.ContactListView;
import com.alibaba.aliedu.view.TabPagerView;
import com.andraskindler.quickscroll.QuickScroll;
import com.andraskindler.quickscroll.Scrollable;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompusActivity extends AliEduActionBarBaseActivity implements
		View.OnClickListener, TabRefreshManager.OnRefreshListener,
		RoleChangeListener, ICallback,
		TabPagerView.ViewPagerChangeListener {

	/**
	 * Message codes for uiHandler. The LOADED codes expect contactList or groupList to be assigned
	 * before they are sent; the EMPTY codes make the handler install a fresh empty list itself.
	 */
	private static final int MSG_CONTACTS_LOADED = 100;
	private static final int MSG_CONTACTS_EMPTY = 101;
	private static final int MSG_GROUPS_LOADED = 102;
	private static final int MSG_GROUPS_EMPTY = 103;
	private static final int MSG_REFRESH = 104;

	private ListView listView;

	/**
	 * Filled only on the teacher and manager path; the item click listener indexes it by list
	 * position, so it must be the same list the current adapter was built from.
	 */
	private ArrayList<GroupViewModel> groupList;
	private GroupViewModelAdapter groupAdapter;
	/**
	 * Filled only on the parent path and read by position in the click listener and the
	 * quick-scroll indicator callback.
	 */
	private ArrayList<ContactViewModel> contactList;
	private ContactListAdapter contactAdapter;

	private ContactInfoDialog popupPanel;

	private Account currentAccount;

	private QuickScroll quickScroll;
	private boolean isSyncing;

	private Group selectedGroup;

	/**
	 * Epoch milliseconds of the last push sync start; 0 means the next staleness check always
	 * passes.
	 */
	private long lastSyncTime;

	private TabPagerView tabPager;
	private ViewPager viewPager;
	private TabViewPagerAdapter pagerAdapter;
	private TextView chatTabText;
	private TextView contactTabText;
	private View chatTabView;
	private View contactTabView;
	ArrayList<View> pagerViews = new ArrayList<View>();

	private ChatPager chatPager;
	private View contactView;

	private ContactListView contactListView;

	/**
	 * Read once in onCreate; if there is no current account it keeps its default value and the
	 * later branches on it compare against that.
	 */
	private int accountType;

	/**
	 * Ensures the contact load chain starts only once per activity instance; onTabChanged sets it
	 * before loading and the sync task sets it again.
	 */
	private boolean contactsRequested;

	public static void start(Context context) {
		Intent intent = new Intent(context, CompusActivity.class);
		context.startActivity(intent);
	}

	private ContactController contactController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(CompusActivity.class.getSimpleName());
		setContentView(R.layout.edu_compus_activity);
		setTitleTextsWithNext(" ", getString(R.string.alm_compus_label), getString(R.string.edu_title_new_group),
				getString(R.string.edu_title_search));
		setTitleBarNextVisible(false);
		setTitleBarLeftIcon(getResources().getDrawable(
				R.drawable.edu_group_add_selected));
		setTitleBarRightIcon(getResources().getDrawable(
				R.drawable.edu_search_selected));

		// Order matters: canRefresh needs tabPager to add the tab views, initPager needs viewPager
		// to attach the adapter, and initCursor runs once both tabs exist.
		tabPager = (TabPagerView) findViewById(R.id.tab_pager_container);
		tabPager.setViewPagerChangeListener(this);
		viewPager = tabPager.getPager();
		canRefresh();
		initPager();
		tabPager.initCursor(this);

		contactController = ContactController.getInstance(this);
		this.currentAccount = ContactsAccountManager
				.getCurrentAccount(CompusActivity.this);

		if (currentAccount != null) {
			accountType = currentAccount.getAccountType();
		}
		ModelManager.getInstance(this).registerCallback(this);
		RoleManager.getInstance().addListener(this);
		TabRefreshManager.getInstance().addListener(this);

		// With 0 here, the check in refreshIfStale sees a gap far above five minutes, so the first
		// call always launches the push task.
		this.lastSyncTime = 0;
		refreshIfStale();

	}

	private void initPager() {
		LayoutInflater mInflater = getLayoutInflater();
		// The order of pagerViews fixes page indexes: chat is 0 and contacts is 1, matching the
		// tab click handlers and the index check in onTabChanged.
		chatPager = (ChatPager) mInflater.inflate(R.layout.edu_compus_chat,
				null);
		contactView = mInflater.inflate(R.layout.edu_compus_contact, null);
		pagerViews.add(chatPager);
		pagerViews.add(contactView);
		contactListView = (ContactListView) contactView
				.findViewById(R.id.contact_listview);
		listView = contactListView.getListView();
		// itemClickListener is a field initializer, so it already exists when onCreate reaches
		// this line.
		listView.setOnItemClickListener(itemClickListener);

		pagerAdapter = new TabViewPagerAdapter(pagerViews);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(tabPager.getCurrentPage());
		quickScroll = contactListView.getQuickScroll();
	}

	private void canRefresh() {
		// Width 0 with weight 1 makes the two tabs share the bar width equally; both tabs use this
		// one params object.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		chatTabView = LayoutInflater.from(this).inflate(
				R.layout.edu_pager_tab_item, null);
		chatTabText = (TextView) chatTabView.findViewById(R.id.tab_name);
		chatTabText.setText(getString(R.string.contact_chat));
		chatTabView.setLayoutParams(params);
		tabPager.addTab(chatTabView);
		chatTabView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewPager.setCurrentItem(0);
			}
		});

		contactTabView = LayoutInflater.from(this).inflate(
				R.layout.edu_pager_tab_item, null);
		contactTabText = (TextView) contactTabView.findViewById(R.id.tab_name);
		contactTabText.setText(getString(R.string.contact_label));
		contactTabView.setLayoutParams(params);
		tabPager.addTab(contactTabView);
		contactTabView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				viewPager.setCurrentItem(1);
			}
		});

		// Both tab text views are assigned above, so updateTabStyle can restyle either one here.
		updateTabStyle(tabPager.getCurrentPage());
	}

	// Runs the push initialization at most once every five minutes.
	private void refreshIfStale() {
		Date date = new Date();
		long currentTime = date.getTime();
		// 300000 ms is five minutes. Example: with lastSyncTime 1,000,000 a call at 1,200,000 sees
		// a gap of 200,000 and does nothing, while a call at 1,400,001 sees 400,001 and starts a
		// sync. The timestamp is updated before the task runs, so a failing sync still waits the
		// full interval.
		if (currentTime - lastSyncTime > 300000L) {
			lastSyncTime = currentTime;
			PushInitTask pushTask = new PushInitTask();
			// On API 13 and later the task goes to the shared thread pool, so it runs in parallel
			// with other AsyncTasks instead of queuing on the default serial executor.
			if (Build.VERSION.SDK_INT <= 12) {
				pushTask.execute();
			} else {
				pushTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	class PushInitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread, binding the message service before asking for the feed
			// sync.
			FeedSyncAdapter adapter = new FeedSyncAdapter(CompusActivity.this);
			adapter.bindMessageService();
			adapter.syncFeed();
			return null;
		}

	}

	@Override
	public long getRefreshTypes() {
		return 2L;
	}

	@Override
	public void onRefresh(long refreshType) {
		// Controller.refresh runs on a plain new thread, so the refresh request never blocks the
		// caller.
		new Thread() {
			@Override
			public void run() {
				Controller.getInstance(getApplicationContext()).refresh();
			};
		}.start();
	}

	class ContactSyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			contactsRequested = true;
			loadContactsFromServer();
			return null;
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadContacts() {
		Log.v("sync", "sync contact load start");
		ContactSyncTask contactTask = new ContactSyncTask();
		if (Build.VERSION.SDK_INT <= 12) {
			contactTask.execute();
		} else {
			contactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Starts a chain that continues through contactCallback. When online, syncInBackground's
	 * completion arrives in syncDomainCompleted, which calls syncGroupsFromServer; syncAll's
	 * completion arrives in syncGroupCompleted, which calls syncClassGroup. When offline, each
	 * step falls straight through to the next, ending in a local load.
	 */
	private void loadContactsFromServer() {
		if (NetworkUtils.isConnected(this)) {
			contactController.syncInBackground(contactCallback, false);
		} else {
			syncGroupsFromServer();
		}
	}

	private void syncGroupsFromServer() {
		if (NetworkUtils.isConnected(this)) {
			contactController.syncAll(contactCallback);
		} else {

			syncClassGroup();
		}
	}

	private void syncClassGroup() {
		if (accountType == Account.TYPE_PARENT) {
			// Stores the group in selectedGroup, which syncMemberCompleted and syncError later
			// read; when it is null, the chain ends with the empty-contacts message.
			selectedGroup = contactController.findGroup(2, null);
			if (selectedGroup == null) {
				Log.v("GroupNUll", "class group is null");
				uiHandler.sendEmptyMessage(MSG_CONTACTS_EMPTY);
			} else {
				if (NetworkUtils.isConnected(this)) {
					// Online parents sync the group's members first; the completion arrives in
					// syncMemberCompleted, which then loads the group's contacts.
					contactController.syncGroup(contactCallback, selectedGroup);
				} else {
					contactController.loadGroupContactsWithMaster(
							selectedGroup.getId(), contactCallback, false,
							true, false);
				}
			}
		} else {
			loadLocalContacts();
		}
	}

	/**
	 * Non-parent path: loads the group list from the controller using the two false flags shown.
	 */
	private void loadLocalContacts() {

		contactController.loadGroupList(contactCallback, false, false);
	}

	/**
	 * One shared callback receives every controller result in this screen, so all stages of the
	 * chain end up in the overrides below.
	 */
	ContactControllerCallback contactCallback = new ContactLoadCallback();

	class ContactLoadCallback extends ContactControllerCallback {

		@Override
		public void loadContactOfParent(ArrayList<ContactViewModel> modelList) {
			super.loadContactOfParent(modelList);
			if (modelList != null && modelList.size() > 0) {
				contactList = modelList;
				uiHandler.sendEmptyMessage(MSG_CONTACTS_LOADED);
			} else {
				uiHandler.sendEmptyMessage(MSG_CONTACTS_EMPTY);
			}
		}

		@Override
		public void loadGroupOfTeacher(ArrayList<GroupViewModel> groupViewModels) {
			super.loadGroupOfTeacher(groupViewModels);
			if (groupViewModels != null && groupViewModels.size() > 0) {
				groupList = groupViewModels;
				uiHandler.sendEmptyMessage(MSG_GROUPS_LOADED);
			} else {
				uiHandler.sendEmptyMessage(MSG_GROUPS_EMPTY);
			}
		}

		@Override
		public void syncDomainCompleted(boolean success) {
			super.syncDomainCompleted(success);
			syncGroupsFromServer();
		}

		@Override
		public void syncGroupCompleted(boolean success) {
			super.syncGroupCompleted(success);
			syncClassGroup();
		}

		@Override
		public void syncMemberCompleted(boolean success) {
			super.syncMemberCompleted(success);
			contactController.loadGroupContactsWithMaster(
					selectedGroup.getId(), contactCallback, false, true, false);
		}

		@Override
		public void loadContactByGroup(ArrayList<ContactViewModel> modelList) {
			super.loadContactByGroup(modelList);

			if (modelList != null && modelList.size() > 0) {
				contactList = modelList;
				uiHandler.sendEmptyMessage(MSG_CONTACTS_LOADED);
			} else {
				uiHandler.sendEmptyMessage(MSG_CONTACTS_EMPTY);
			}

		}

		@Override
		public void syncError() {
			super.syncError();
			if (accountType == Account.TYPE_PARENT) {
				if (selectedGroup == null) {
					uiHandler.sendEmptyMessage(MSG_CONTACTS_EMPTY);
				} else {
					contactController.loadGroupContactsWithMaster(
							selectedGroup.getId(), contactCallback, false,
							true, false);
				}
			} else {
				loadLocalContacts();
			}
		}

	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_CONTACTS_LOADED: {
				contactListView.hideEmptyView();
				showContacts(false);
			}
				break;
			case MSG_CONTACTS_EMPTY: {
				// Replaces the list with an empty one so the adapter, the indicator callback and
				// the click listener never see the previous data.
				contactList = new ArrayList<ContactViewModel>();
				showContacts(true);
				contactListView.showEmptyView();
				// show empty hint views
			}
				break;
			case MSG_GROUPS_LOADED: {
				contactListView.hideEmptyView();
				// Both group cases pass true, so the group list is always shown with the
				// quick-scroll index hidden.
				showGroups(true);
			}
				break;
			case MSG_GROUPS_EMPTY: {
				groupList = new ArrayList<GroupViewModel>();
				showGroups(true);
				contactListView.showEmptyView();
				// show empty hint views
			}
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the screen runs the five-minute check again, then sends the chat suspend
		// key to NotificationController on a background thread.
		refreshIfStale();

		new EmailAsyncTask<Void, Void, Void>(null) {

			@Override
			protected Void doInBackground(Void... arg0) {
				(new SuspendChatNotifier()).run();
				return null;
			}

		}.executeParallel((Void) null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen sends the contact suspend key to NotificationController on a
		// background thread.
		new EmailAsyncTask<Void, Void, Void>(null) {

			@Override
			protected Void doInBackground(Void... arg0) {
				(new SuspendContactNotifier()).run();
				return null;
			}

		}.executeParallel((Void) null);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		}

	}

	@Override
	public void onNextClick(View v) {
		super.onNextClick(v);
		GroupContactSelectionActivity.launch(this);
	}

	@Override
	public void onLeftNextClick(View v) {
		super.onLeftNextClick(v);
		ContactSearchActivity.start(this);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open contact info popup and leaves the activity only when no popup
		// is showing.
		if (popupPanel != null && popupPanel.isShowing()) {
			popupPanel.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {

			// The clicked position indexes the list the current adapter was built from. Parents
			// open the group chat list for a group-type entry and a detail page otherwise. For
			// teachers and managers, show type 0 opens that group's contact list, type 2 opens the
			// group chat list, and any other value does nothing.
			if (accountType == Account.TYPE_PARENT) {
				ContactViewModel viewModel = contactList.get(position);
				if (viewModel.getUserType() == UserType.TYPE_GROUP) {
					GroupChatListActivity.start(CompusActivity.this);
				} else {
					ContactDetailActivity.startWithViewModel(
							CompusActivity.this, viewModel);
				}
			} else if (accountType == Account.TYPE_TEACHER || accountType == Account.TYPE_MANAGER) {

				GroupViewModel viewModel = groupList.get(position);
				if (viewModel != null) {
					if (viewModel.getGroupShowType() == 0) {
						CompusContactListActivity.startWithShowGroup(CompusActivity.this,
								viewModel.getTitle(), viewModel.getId(), false,
								false);
					} else if (viewModel.getGroupShowType() == 2) {
						GroupChatListActivity.start(CompusActivity.this);
					}
				}
			}
		}
	};

	/**
	 * Builds a new adapter over the current contactList each time, so the list view always
	 * reflects the latest data.
	 */
	private void showContacts(boolean emptyList) {
		contactAdapter = new ContactListAdapter(CompusActivity.this,
				contactList);
		listView.setAdapter(contactAdapter);

		// The Scrollable maps each row to itself and shows that row's indicator taken from
		// contactList.
		quickScroll.init(3, listView, new Scrollable() {
			@Override
			public int getScrollPosition(int row, int totalRows) {
				return row;
			}

			@Override
			public String getIndicatorForPosition(int row, int totalRows) {
				return contactList.get(row).getIndicator();
			}
		}, 1);

		quickScroll.setFixedSize(1);
		quickScroll.setTextSize(1, 48);

		if (emptyList) {
			contactListView.showQuickScroll(false);
		} else {
			contactListView.showQuickScroll(true);
		}
	}

	private void showGroups(boolean emptyList) {
		groupAdapter = new GroupViewModelAdapter(CompusActivity.this,
				groupList, false);
		listView.setAdapter(groupAdapter);
		if (emptyList) {
			contactListView.showQuickScroll(false);
		} else {

			// Same index setup as for contacts, but the indicator comes from groupList.
			quickScroll.init(3, listView, new Scrollable() {
				@Override
				public int getScrollPosition(int row, int totalRows) {
					return row;
				}

				@Override
				public String getIndicatorForPosition(int row, int totalRows) {
					return groupList.get(row).getIndicator();
				}
			}, 1);

			quickScroll.setFixedSize(1);
			quickScroll.setTextSize(1, 48);
			contactListView.showQuickScroll(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the three registrations made in onCreate, so the singleton managers stop calling
		// back into this instance.
		ModelManager.getInstance(this).unregisterCallback(this);
		RoleManager.getInstance().removeListener(this);
		TabRefreshManager.getInstance().removeListener(this);
	}

	@Override
	public void callback() {
		// The conversations are fetched on whatever thread delivers the callback; only setting
		// them on chatPager is moved to the UI thread.
		final List conversations = ModelManager.getInstance(this)
				.getAllConversation();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				chatPager.setConversations(conversations);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	class SuspendContactNotifier implements Runnable {

		@Override
		public void run() {
			Account currentAccount = ContactsAccountManager
					.getCurrentAccount(getApplicationContext());
			// Any exception is swallowed. If getCurrentAccount returns null, the
			// NullPointerException from getAccountName is caught here as well.
			try {
				long roleId = ModelUtilities.getRoleIdByRoleName(currentAccount
						.getAccountName());
				NotificationController.getInstance(getApplicationContext())
						.suspendNotification(currentAccount.getAccountName(),
								roleId,
								"suspend_window_no");
			} catch (Exception e) {
			}
		}

	}

	class SuspendChatNotifier implements Runnable {

		@Override
		public void run() {
			Account currentAccount = ContactsAccountManager
					.getCurrentAccount(getApplicationContext());
			// Same steps as SuspendContactNotifier, but with the chat suspend key.
			try {
				long roleId = ModelUtilities.getRoleIdByRoleName(currentAccount
						.getAccountName());
				NotificationController.getInstance(getApplicationContext())
						.suspendNotification(currentAccount.getAccountName(),
								roleId,
								"suspend_winddow_chat");
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onRoleChanged(Account currentAccount) {

	}

	@Override
	public void onTabChanged(int index) {
		updateTabStyle(index);
		// This is the lazy trigger: the first switch to the contacts page starts the load chain,
		// and later switches only restyle the tabs.
		if (index == 1 && !contactsRequested) {
			contactsRequested = true;
			loadContacts();
		}
	}

	@Override
	public boolean canSlide(float curXPos, float oldXPos) {
		// Always answers false to TabPagerView's slide query, whatever the positions.
		return false;
	}

	private void updateTabStyle(int index) {
		// Only indexes 0 and 1 change styles; any other value leaves both tabs as they are.
		if (index == 0) {
			chatTabText
					.setTextColor(getResources().getColor(
							R.color.edu_tab_color_hover));
			contactTabText.setTextColor(getResources().getColor(
					R.color.edu_font_light));
			chatTabText.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.edu_tab_chat_icon_hover),
					null, null, null);
			contactTabText.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.edu_tab_contact_icon), null, null,
					null);
		} else if (index == 1) {
			contactTabText
					.setTextColor(getResources().getColor(
							R.color.edu_tab_color_hover));
			chatTabText.setTextColor(getResources().getColor(
					R.color.edu_font_light));
			contactTabText.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(
							R.drawable.edu_tab_contact_icon_hover), null, null,
					null);
			chatTabText.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.edu_tab_chat_icon), null, null,
					null);
		}
	}

	/**
	 * Pages over a fixed list of views that were built in advance. instantiateItem adds the stored
	 * view to the container and returns that view as its key, which is why isViewFromObject can
	 * compare the two by identity.
	 */
	public class TabViewPagerAdapter extends PagerAdapter {

		private ArrayList<View> views;

		public TabViewPagerAdapter(ArrayList<View> pagerView) {
			this.views = pagerView;
		}

		@Override
		public int getCount() {

			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int arg1) {
			container.addView(views.get(arg1));

			return views.get(arg1);
		}

	}
}
