/*
 * Lets the user name a new album in a group space and creates it on the server. onNextClick checks
 * the trimmed name, shows a loading dialog and runs CreateAlbumTask, which looks up the account
 * for groupServerId and calls GroupSpaceAlbumAdapter.createFolder off the UI thread. On result
 * code 200 it broadcasts a groupspace change of type 1, finishes, and opens
 * AlbumFolderDetailActivity for the new folder. Any other outcome dismisses the dialog and shows a
 * failure toast.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.groupspace.FolderCreateResult;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderRequestItem;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.LoadingDialog;
import com.android.emailcommon.utility.AsyncTask;

/**
 * 相册新建页
 *
 */
public class AlbumAddActivity extends AliEduActionBarBaseActivity {

    private static final String GROUP_SERVER_ID_EXTRA = "group_server_id";

    private String groupServerId;

    private EditText groupNameInput;
    private ContactController contactController;

    private String albumName;
    private Dialog loadingDialog;

    /**
     * The group server id travels as an intent extra. onCreate reads it back and leaves
     * groupServerId null when the extra is absent.
     */
    public static void start(Context context, String groupServerId) {
        Intent in = new Intent(context, AlbumAddActivity.class);
        in.putExtra(GROUP_SERVER_ID_EXTRA, groupServerId);
        context.startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(AlbumAddActivity.class.getSimpleName());
        setContentView(R.layout.edu_group_album_add);

        Intent intent = getIntent();
        if (intent != null) {
            groupServerId = intent.getStringExtra(GROUP_SERVER_ID_EXTRA);
        }

        setTitleTexts(" ", getString(R.string.edu_group_album_add), getString(R.string.done_action));

        groupNameInput = (EditText) findViewById(R.id.group_name);
        contactController = ContactController.getInstance(this);
    }

    // 右侧创建按钮
    @Override
    public void onNextClick(View view) {
        super.onNextClick(view);
        albumName = groupNameInput.getText().toString().trim();

        // The name is trimmed before checking. "  Trip  " becomes "Trip" with length 4 and goes
        // ahead; 31 or more characters are refused, and spaces alone give length 0 and are
        // refused.
        if (albumName.length() > 30) {
            ToastHelper.show("相册名长度超过30字符");

        } else if (albumName.length() == 0) {
            ToastHelper.show("相册名不能为空");

        } else {
            loadingDialog = LoadingDialog.createLoadingDialog(this, "新建相册中...");
            loadingDialog.show();
            CreateAlbumTask createAlbumTask = new CreateAlbumTask();
            // On API 12 and below the task is started with execute; from 13 on it goes to
            // THREAD_POOL_EXECUTOR.
            if (Build.VERSION.SDK_INT <= 12) {
                createAlbumTask.execute(albumName);
            } else {
                createAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, albumName);
            }
        }
    }

    /**
     * Both result branches call this. Any exception from dismiss is caught and ignored.
     */
    private void hideLoading() {
        try {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 新建相册的异步任务
     */
    class CreateAlbumTask extends AsyncTask<String, Void, FolderCreateResult> {
        @Override
        protected FolderCreateResult doInBackground(String... strings) {
            FolderRequestItem folderRequestItem;
            // A missing account ends the task with null, which onPostExecute treats as a failure.
            Account account = contactController.findAccountByMailName(groupServerId, true);
            if (account == null) {
                return null;
            }
            folderRequestItem = new FolderRequestItem(groupServerId, strings[0], account.getSourceId(), account.getAccountDisplayName());
            GroupSpaceAlbumAdapter adapter = new GroupSpaceAlbumAdapter(AlbumAddActivity.this, groupServerId);
            return adapter.createFolder(folderRequestItem);
        }

        @Override
        protected void onPostExecute(FolderCreateResult folderCreateResult) {
            super.onPostExecute(folderCreateResult);

            if (null != folderCreateResult && folderCreateResult.getResultCode() == 200) {
                hideLoading();
                ToastHelper.show("创建成功");

                // 刷新UI
                Intent intent = new Intent("com.alibaba.aliedu.groupspace_receiver");
                // AlbumFolderFragment reloads its folder grid on type 1, while
                // AlbumFolderDetailActivity does not react to it.
                intent.putExtra("type", 1);
                sendBroadcast(intent);

                // 显示创建成功的界面，即相册的UI
                AlbumAddActivity.this.finish();
                // albumName is a field and still holds the trimmed name from onNextClick, so the
                // new page uses it as its title.
                AlbumFolderDetailActivity.start(AlbumAddActivity.this, groupServerId, folderCreateResult.getFolderId(), albumName);
            } else {
                hideLoading();
                ToastHelper.show("创建失败");
            }
        }
    }
}
