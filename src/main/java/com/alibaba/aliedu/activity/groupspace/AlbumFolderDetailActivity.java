/*
 * Shows the photos of one album folder in a CommonListView and lets the user add more. onCreate
 * reads the group, folder and name from the intent and prefers the stored folder name from
 * AlbumDataModel. It then starts a background load through hideKeyboard, which queries the
 * folder's messages and either fills the list or shows an empty view. A receiver for the
 * groupspace broadcast reacts to types 2, 3 and 4 by starting a new load, and latestLoadTask lets
 * only the newest load's result reach the screen. A non-empty selection seen in onActivityResult
 * is sent on to AlbumUploadActivity.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.groupspace.FolderMessage;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.CommonListView;
import com.android.emailcommon.utility.AsyncTask;

import java.util.ArrayList;

/**
 * 公共相册里的每个相册入口
 *
 */
public class AlbumFolderDetailActivity extends PhotoPickBaseActivity implements CommonListView.ScrollLoadListener {
    private static final String GROUP_ID_EXTRA = "group_id";
    private static final String FOLDER_ID_EXTRA = "folder_id";
    private static final String FOLDER_NAME_EXTRA = "folder_name";
    private String groupId;
    private String folderId;
    private String folderName;

    private CommonListView commonListView;
    private ListView listView;
    private AlbumDataModel groupSpaceController;
    private ArrayList<FolderMessage> folderMessages;
    private FolderMessageAdapter folderAdapter;
    private BroadcastReceiver folderChangeReceiver;
    private LoadFolderMessagesTask latestLoadTask;

    /**
     * All three values go in as extras. folderName is only a fallback title, which onCreate
     * replaces with a non-empty stored name.
     */
    public static void start(Context context, String groupId, String folderId, String folderName) {
        Intent in = new Intent(context, AlbumFolderDetailActivity.class);
        in.putExtra(GROUP_ID_EXTRA, groupId);
        in.putExtra(FOLDER_ID_EXTRA, folderId);
        in.putExtra(FOLDER_NAME_EXTRA, folderName);
        context.startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(AlbumFolderDetailActivity.class.getSimpleName());
        setContentView(R.layout.edu_folder_detail_album);

        commonListView = (CommonListView) findViewById(R.id.list);
        listView = commonListView.getListView();
        commonListView.setScrollLoadListener(this);
        // The list uses pages of 5 and reports scroll-load changes to onScrollLoad.
        commonListView.setPageSize(5);

        groupSpaceController = AlbumDataModel.getInstance(this);

        Intent intent = getIntent();
        if (intent != null) {
            groupId = intent.getStringExtra(GROUP_ID_EXTRA);
            folderId = intent.getStringExtra(FOLDER_ID_EXTRA);
            folderName = intent.getStringExtra(FOLDER_NAME_EXTRA);
            // The stored name takes precedence over the extra. An empty or null result keeps the
            // name that was passed in.
            String nowFolderName = groupSpaceController.getFolderName2(folderId, groupId);
            if (!TextUtils.isEmpty(nowFolderName)) {
                folderName = nowFolderName;
            }
            setTitleTexts(" ", folderName, getString(R.string.edu_title_add));
        }

        hideKeyboard();

        setTitleBarLeftIcon(getResources().getDrawable(R.drawable.edu_add_light_selected));

        // 接收广播,刷新UI
        IntentFilter intentFilter = new IntentFilter("com.alibaba.aliedu.groupspace_receiver");
        // Registered here and unregistered in onDestroy, so broadcasts are handled for as long as
        // the activity exists, including while it is not in front.
        folderChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null == intent) {
                    return;
                }
                int type = intent.getIntExtra("type", 0);
                // 3: the upload's answer has given the photos read at 2 their server ids
                if (type == 2 || type == 3 || type == 4) {
                    // 刷新列表
                    AlbumFolderDetailActivity.this.canRefresh();
                    hideKeyboard();
                }
            }
        };
        registerReceiver(folderChangeReceiver, intentFilter);
    }

    // 在后台加载该相册下的图片
    private void hideKeyboard() {
        LoadFolderMessagesTask loadMessagesTask = new LoadFolderMessagesTask();
        // Each call replaces latestLoadTask before starting the task. When loads overlap, for
        // example one from onCreate and one from a broadcast, the earlier task sees in
        // onPostExecute that it is no longer the latest and drops its result, whatever order the
        // two finish in.
        latestLoadTask = loadMessagesTask;
        if (Build.VERSION.SDK_INT <= 12) {
            loadMessagesTask.execute();
        } else {
            loadMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 加载该相册下所有图片的异步任务
     */
    class LoadFolderMessagesTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<FolderMessage> loadedMessages;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and keeps its own result; onPostExecute puts it in the list
            // field and hands it to a new adapter only when this is the latest load.
            loadedMessages = groupSpaceController.queryFolderMessages(1, groupId, folderId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (this != latestLoadTask) {
                return;
            }
            folderMessages = loadedMessages;
            showFolderMessages();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void showFolderMessages() {
        // A null or empty result shows the empty view, whose click takes the same path as the add
        // button. Otherwise a fresh adapter is built over the loaded list on every load.
        if (null == folderMessages || folderMessages.size() <= 0) {
            commonListView.showEmptyView();
            commonListView.setEmptyClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    AlbumFolderDetailActivity.this.onAddPhotoClick(v);
                }
            });

        } else {
            commonListView.showContentView();
            folderAdapter = new FolderMessageAdapter(this, folderMessages);
            listView.setAdapter(folderAdapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For any returning request, only a non-empty selection from the base class starts an
        // upload into this folder, carrying the group, folder and name.
        if (null != getSelectedUris() && getSelectedUris().size() > 0) {
            AlbumUploadActivity.startUploadToFolder(this, getSelectedUris(), groupId, folderId, folderName);
        }
    }

    @Override
    public void onScrollLoad(boolean bStartLoad) {
        folderAdapter.setSelectionMode(bStartLoad);
    }

    // 顶部的添加按钮
    @Override
    public void onNextClick(View view) {
        super.onNextClick(view);
        onAddPhotoClick(view);
    }

    // 添加按钮
    private void onAddPhotoClick(View v) {
        ContactController contactController = ContactController.getInstance(this);
        Account account = contactController.findAccountByMailName(groupId, true);
        // Photos can be added only when the group's account is found and its status is not 2.
        // Otherwise a toast is shown and no picker menu opens.
        if (null != account && account.getAccountStatus() != 2) {
            showPickerMenu(v);
        } else {
            ToastHelper.show(getString(R.string.toast_disable));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(folderChangeReceiver);
    }
}
