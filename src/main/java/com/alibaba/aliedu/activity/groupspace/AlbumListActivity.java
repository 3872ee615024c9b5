/*
 * Shows a group's album as two swipeable tabs, a timeline and a folder list, and lets the user add
 * a folder or upload photos. onCreate starts AlbumUploadService, which onDestroy stops again,
 * builds the pager, and loads the Group on a background task. That task's result reaches the main
 * thread through the handler, which sets the title. The title bar's next button opens a
 * LaunchWindow menu; its upload item goes through the handler to showPickerMenu, and
 * onActivityResult passes any picked URIs to AlbumUploadActivity. Tab changes swap the adapter's
 * icon set so the selected tab shows its hover icon.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.message.LaunchWindow;
import com.alibaba.aliedu.message.MessageEntry;
import com.alibaba.aliedu.message.MessageText;
import com.alibaba.aliedu.message.TabOnPageChange;
import com.alibaba.aliedu.message.UnderlinePageIndicatorEx;
import com.alibaba.aliedu.util.ToastHelper;
import com.android.emailcommon.utility.AsyncTask;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 群相册
 *
 */
public class AlbumListActivity extends PhotoPickBaseActivity implements LaunchWindow.OnLauchItemClickListener, TabOnPageChange {
	public static final String ACTION_GROUPSPACE_RECEIVER = "com.alibaba.aliedu.groupspace_receiver";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ITEM_ID = "ITEM_ID";
	public static final String ACTION_UPLOAD_SUCCESS = "upload_success";

	public static final String EXTRA_LOAD_ALL = "load_all";
	public static final int MODE_RECENT = 1;
	public static final int MODE_FOLDER = 2;
	public static final int ITEM_NEW_ALBUM = 3;
	public static final int ITEM_UPLOAD_PHOTO = 4;
	private static final String EXTRA_GROUP_ID = "group_id";
	private static final String EXTRA_GROUP_SERVER_ID = "group_server_id";
	private static final int MSG_UPDATE_TITLE = 100;
	private static final int MSG_ROTATE_BUTTON = 200;
	public static final int MSG_UPDATE_VIEW = 300;
	private UnderlinePageIndicatorEx underlineIndicator;
	private ViewPager viewPager;
	private List<MessageText> tabs;
	private AlbumListFragmentAdapter pagerAdapter;
	private View anchorView;
	private ContactController contactController;
	private String groupServerId;
	private long groupId;
	private Group group;
	private TabPageIndicator tabIndicator;

	public static void start(Context context, long groupId, String groupServerId) {
		Intent intent = new Intent(context, AlbumListActivity.class);
		intent.putExtra(EXTRA_GROUP_ID, groupId);
		intent.putExtra(EXTRA_GROUP_SERVER_ID, groupServerId);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(AlbumListActivity.class.getSimpleName());
		setContentView(R.layout.edu_album_list);
		contactController = ContactController.getInstance(this);
		startService(new Intent(this, AlbumUploadService.class));
		if (getIntent() != null) {
			// Falls back to 0 when the extra is missing.
			groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, 0);
			groupServerId = getIntent().getStringExtra(EXTRA_GROUP_SERVER_ID);
		}
		// Runs after the extras are read because the pager adapter takes groupServerId at
		// construction and hands it to each tab fragment.
		hideKeyboard();
		LoadGroupTask task = new LoadGroupTask();
		// API 12 and below call execute as is; newer levels pass THREAD_POOL_EXECUTOR explicitly.
		if (Build.VERSION.SDK_INT <= 12) {
			task.execute(groupId);
		} else {
			task.executeOnExecutor(com.android.emailcommon.utility.AsyncTask.THREAD_POOL_EXECUTOR, groupId);
		}
		setTitleBarLeftIcon(getResources().getDrawable(R.drawable.edu_add_light));
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.add_button_rotate);
		animation.setInterpolator(new LinearInterpolator());
		animation.setFillAfter(true);
		setTitleBarAnimation(animation);
	}


	class LoadGroupTask extends com.android.emailcommon.utility.AsyncTask<Long, Integer, Long> {

		@Override
		protected Long doInBackground(Long... params) {
			// Writes the shared group field off the main thread; the UI is touched only by the
			// handler message that follows, and the null result is unused.
			group = contactController.getGroup(groupId);
			handler.sendEmptyMessage(MSG_UPDATE_TITLE);
			return null;
		}

	}

	/**
	 * Created with the no-argument constructor while the activity object is built, so its messages
	 * run on the main thread's looper.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_TITLE:
				// If the group could not be loaded the title is left unchanged.
				if (group != null) {
					String title = getString(R.string.edu_group_album_title);
					// Group type 2 switches to the class album title string.
					if (group.getGroupType() == 2) {
						title = getString(R.string.edu_group_album_class_title);
					}
					setTitleTexts(" ", title, getString(R.string.edu_title_add));
				}
				break;

			case MSG_ROTATE_BUTTON:
				// Uses the anchor view saved by onNextClick.
				showPickerMenu(anchorView);
				break;
			case MSG_UPDATE_VIEW:
				// Here the anchor comes from the message itself, and this local shadows the
				// anchorView field.
				View anchorView = (View) msg.obj;
				showPickerMenu(anchorView);
				break;
			}
		}
	};

	// builds the tab titles, pager and indicators
	private void hideKeyboard() {
		tabs = new ArrayList<MessageText>();
		String[] tabTitles = getResources().getStringArray(R.array.albums);

		for (int index = 0; index < tabTitles.length; index++) {
			MessageText tab = new MessageText(tabTitles[index]);
			tabs.add(tab);
		}
		viewPager = (ViewPager) findViewById(R.id.pager);
		tabIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
		underlineIndicator = (UnderlinePageIndicatorEx) findViewById(R.id.underline_indicator);
		// Both lists start empty and are handed to the tab fragments as they are created.
		pagerAdapter = new AlbumListFragmentAdapter(getSupportFragmentManager(), new ArrayList<AlbumMessage>(), new ArrayList<AlbumFolder>(),
				groupServerId);
		pagerAdapter.setTabItems(tabs);
		viewPager.setAdapter(pagerAdapter);

		tabIndicator.setViewPager(viewPager);
		underlineIndicator.setViewPager(viewPager);
		underlineIndicator.setFades(false);
		underlineIndicator.setPageChangeListener(this);
		// The tab indicator forwards page changes to the underline indicator, which was given this
		// activity through setPageChangeListener for onTabPageSelected.
		tabIndicator.setOnPageChangeListener(underlineIndicator);

	}

	@Override
	public void onNextClick(View v) {
		super.onNextClick(v);
		// Saved before the account check so MSG_ROTATE_BUTTON can later anchor the picker to this
		// view.
		anchorView = v;
		Account account = contactController.findAccountByMailName(groupServerId, true);
		// No menu is shown when no account matches the group server id or its status is 2.
		if (account == null || account.getAccountStatus() == 2) {
			ToastHelper.show(getString(R.string.toast_disable));
			return;

		}
		LaunchWindow launchWindow = new LaunchWindow(this);
		MessageEntry itemUpload = new MessageEntry(R.drawable.edu_album_upload_selected, "上传照片", ITEM_UPLOAD_PHOTO);
		MessageEntry itemNew = new MessageEntry(R.drawable.edu_album_folder_add_selected, "新建相册", ITEM_NEW_ALBUM);
		launchWindow.addItem(itemUpload);
		launchWindow.addItem(itemNew);
		launchWindow.setOnLauchItemClickListener(this);
		// Plays the reverse rotation on the title bar when the menu closes, pairing with the
		// animation set in onCreate.
		launchWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				Animation animation = AnimationUtils.loadAnimation(AlbumListActivity.this, R.anim.add_button_rotate_back);
				animation.setInterpolator(new LinearInterpolator());
				animation.setFillAfter(true);
				getTitleBar().startAnimation(animation);
			}
		});
		launchWindow.show(v);
	}

	@Override
	public void onLauchItemClick(LaunchWindow window, int pos, int itemId) {
		if (ITEM_NEW_ALBUM == itemId) {

			// New album does nothing until LoadGroupTask has filled group.
			if (group != null) {
				AlbumAddActivity.start(AlbumListActivity.this, groupServerId);
			}
		} else if (ITEM_UPLOAD_PHOTO == itemId) {
			// Posted rather than called directly, so the picker opens on a later pass of the main
			// loop using the saved anchorView.
			handler.sendEmptyMessage(MSG_ROTATE_BUTTON);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-empty selection from PhotoPickBaseActivity is uploaded, whatever the requestCode
		// or resultCode.
		if (getSelectedUris() != null && getSelectedUris().size() > 0) {
			AlbumUploadActivity.startUpload(this, getSelectedUris(), groupServerId);
		}
	}

	/**
	 * An upload was queued or the timeline changed (the timeline's receiver calls this): the
	 * timeline tab is brought to the front, where the pending album shows.
	 */
	public void onUploadEvent() {
		// Switches to the timeline tab only when another tab is showing.
		if (viewPager != null && viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the service started in onCreate.
		stopService(new Intent(this, AlbumUploadService.class));
	}

	@Override
	public boolean canSlide(float x, float y) {

		// Sliding is refused only while the folder tab at index 1 is current; true otherwise,
		// including before the pager exists.
		if (viewPager != null && viewPager.getCurrentItem() == 1) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onTabPageSelected(int position) {
		if (position == 0) {
			// One icon per tab in pager order, with only the selected tab using its hover variant;
			// for example position 1 gives recent plain and folder hover.
			pagerAdapter.setIconResIds(new int[] { R.drawable.edu_album_recent_hover, R.drawable.edu_album_folder });
		} else {
			pagerAdapter.setIconResIds(new int[] { R.drawable.edu_album_recent, R.drawable.edu_album_folder_hover });
		}
		// Makes the tab indicator reread the icons from the adapter.
		tabIndicator.notifyDataSetChanged();
	}

}
