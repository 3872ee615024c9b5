/*
 * Lets the user pick one album folder of a group and hands its server id and name back to the
 * caller as an activity result. createIntent puts the group server id into the intent, and
 * onCreate reads it back. onResume loads that group's folders through AlbumDataModel into the list
 * each time the screen is shown. Tapping a row finishes with RESULT_OK, while the title bar's next
 * button opens AlbumAddActivity for the same group.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;

import java.util.ArrayList;

public class AlbumFolderSelectActivity extends AliEduActionBarBaseActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private AlbumDataModel contactController;

	private AlbumFolderListAdapter adapter;
	private ArrayList<AlbumFolder> folders;
	/**
	 * Private, so createIntent is the way callers set the group; the two public extras are what
	 * the caller reads from the result intent.
	 */
	private static final String GROUP_SERVER_ID_EXTRA = "group_server_id";
	public static final String FOLDER_ID_EXTRA = "folder_id";
	public static final String FOLDER_NAME_EXTRA = "folder_name";

	private String groupServerId = null;

	public static Intent createIntent(Context context, String groupServerId) {
		Intent intent = new Intent(context, AlbumFolderSelectActivity.class);
		intent.putExtra(GROUP_SERVER_ID_EXTRA, groupServerId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(AlbumFolderSelectActivity.class.getSimpleName());

		setContentView(R.layout.edu_album_folder_select);
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		contactController = AlbumDataModel.getInstance(this);
		setTitleTexts(" ", getString(R.string.edu_group_album_select), getString(R.string.edu_title_new));
		setTitleBarLeftIcon(getResources().getDrawable(R.drawable.edu_add_light));
		if (getIntent() != null) {
			// Stays null when the intent lacks the extra, and null is then passed on to
			// queryFolders and AlbumAddActivity.
			groupServerId = getIntent().getStringExtra(GROUP_SERVER_ID_EXTRA);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requeried on every resume, so returning from the screen opened by onNextClick shows the
		// current folder list.
		folders = contactController.queryFolders(2, groupServerId);
		adapter = new AlbumFolderListAdapter(this, folders);
		listView.setAdapter(adapter);
	}

	@Override
	public void onNextClick(View v) {
		super.onNextClick(v);
		AlbumAddActivity.start(AlbumFolderSelectActivity.this, groupServerId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlbumFolder folder = (AlbumFolder) parent.getItemAtPosition(position);
		if(folder!=null){
			Intent intent = new Intent();
			intent.putExtra(FOLDER_ID_EXTRA, folder.getServerId());
			intent.putExtra(FOLDER_NAME_EXTRA, folder.getFolderName());
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// A null row only sets a canceled result and leaves the activity open.
			setResult(RESULT_CANCELED);
		}

	}
}
