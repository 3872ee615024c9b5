/*
 * Lets the user set their own contact nickname and photo, either as a first-run setup step or from
 * elsewhere in the app. onCreate reads the first-config flag. In first config it starts a
 * background sync, and the sync callbacks later trigger the contact load. Otherwise it starts the
 * load right away. ContactLoadTask queries the provider on a worker thread and posts the cursor to
 * the Handler, which fills the name field and loads the avatar. Saving calls updateContactInfo.
 * Every ContactControllerCallback result comes back through syncListener as a Handler message, so
 * all UI and preference updates run on the main thread.
 */
package com.alibaba.aliedu.activity.contacts;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.LoadingDialog;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.util.ArrayList;

/**
 * The photo source menu, the chosen image's imageUri and the preview hook setPreviewBitmap all
 * come from PhotoBaseActivity.
 */
public class ContactOfMyInfoActivity extends PhotoBaseActivity implements View.OnClickListener {
    /**
     * Message codes for the Handler. syncListener and ContactLoadTask post these, and
     * refreshTokenSuccess posts the literal 422, which the Handler also handles.
     */
    private static final int MSG_LOAD_CONTACT = 100;
    private static final int MSG_SAVE_SUCCESS = 101;
    private static final int MSG_SAVE_FAILED = 102;
    private static final int MSG_SET_PHOTO = 103;

    private static final int MSG_SYNC_SUCCESS = 104;
    private static final int MSG_SYNC_FAILED = 105;
    private static final int MSG_SYNC_KEY = 106;
    private static final int MSG_SYNC_DOMAIN = 107;
    /**
     * The intent extra read in onCreate. The two preference keys below are written to the "Email"
     * preferences only when this extra was true.
     */
    public static final String IS_FIRST_CONFIG_EXTRA = "is_first_config";
    public static final String SYNC_SUCCESS_KEY = "sync_success";
    public static final String CONTACT_SYNC_KEY = "contact_sync_key";

    private ImageView backButton;
    private TextView saveTip;
    private ImageView photo;
    private RelativeLayout photoContainer;
    private TextView photoTip;
    private EditText nickName;
    private TextView topTitle;
    private Button firstSave;
    /**
     * The activity owns this cursor. It is only replaced through swapContactCursor, which closes
     * the previous one, and onDestroy closes it.
     */
    private Cursor contactCursor;
    private String displayName;
    private String photoFileId;
    private Bitmap photoBitmap;
    /**
     * Taken from the contact row's default_email, or from the current account name when no row
     * exists, or from the account after a domain sync. Loading and caching the avatar and saving
     * the profile all use it.
     */
    private String accountEmail;

    private Dialog progressDialog;
    // 头像是否发生了改变
    boolean photoChanged;
    // 名称是否发生了改变
    boolean nameChanged;

    // 新头像
    private Bitmap newPhoto;
    /**
     * Stays 0 until ContactLoadTask finds the account row. It is written on the task's worker
     * thread.
     */
    private long accountId;
    /**
     * Set from the _id column. It stays 0 when no contact row was found, and that 0 is still
     * passed to updateContactInfo.
     */
    private long contactId;
    private boolean firstConfig;
    /**
     * Counts failed domain sync rounds. The fifth failure stops retrying.
     */
    private int retryCount;
    /**
     * Stays null until a successful domain sync, and may be null when passed to updateContactInfo
     * or deltaSync.
     */
    private Account account;
    /**
     * Set from the syncDomainCompleted callback. It decides whether the domain sync is retried and
     * where onBackPressed goes in first config.
     */
    private boolean domainSynced;

    /**
     * Opens the page in normal mode, with no setup redirect on back.
     */
    public static void start(Context context) {
        start(context, false);
    }

    public static void start(Context context, boolean firstConfig) {
        Intent intent = new Intent(context, ContactOfMyInfoActivity.class);
        intent.putExtra(IS_FIRST_CONFIG_EXTRA, firstConfig);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createPage(ContactOfMyInfoActivity.class.getSimpleName());
        setContentView(R.layout.alm_contact_my_info);

        backButton = (ImageView) findViewById(R.id.back);
        saveTip = (TextView) findViewById(R.id.save_tip);

        photo = (ImageView) findViewById(R.id.photo);
        photoContainer = (RelativeLayout) findViewById(R.id.photo_container);
        photoTip = (TextView) findViewById(R.id.photo_tip);

        nickName = (EditText) findViewById(R.id.nick_name);
        firstSave = (Button) findViewById(R.id.first_save);
        topTitle = (TextView) findViewById(R.id.top_title);

        backButton.setOnClickListener(this);
        saveTip.setOnClickListener(this);
        photoContainer.setOnClickListener(this);
        firstSave.setOnClickListener(this);


        // A missing extra leaves firstConfig false.
        if (getIntent() != null) {
            firstConfig = getIntent().getBooleanExtra(IS_FIRST_CONFIG_EXTRA, false);
        }

        // First config syncs before loading. The contact load is deferred until a sync callback
        // message arrives. The back arrow is hidden, and the save tip becomes a skip link.
        if (firstConfig) {
            ContactController.getInstance(this).syncInBackground(syncListener, true);
            backButton.setVisibility(View.GONE);
            saveTip.setVisibility(View.VISIBLE);
            firstSave.setVisibility(View.VISIBLE);
            topTitle.setText(getString(R.string.edu_set_photo));
            saveTip.setText(getString(R.string.edu_set_photo_skip));
        } else {
            // Normal mode loads the contact row immediately.
            launchCamera();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            // Skipping goes through onBackPressed, so the first-config redirect also applies here.
            case R.id.save_tip:
                onBackPressed();
                break;
            case R.id.photo_container:
                super.showImageSourceMenu(photo);
                break;
            case R.id.first_save:
                // 名称是否修改了
                if (!TextUtils.isEmpty(nickName.getText().toString().trim())) {
                    // Any non-blank nickname counts as a change, even if it equals the loaded
                    // name. The flag is never reset to false.
                    nameChanged = true;
                }

                // With nothing to save, only a toast is shown. No dialog opens and the button
                // stays enabled.
                if (!nameChanged && !photoChanged) {
                    ToastHelper.show(getString(R.string.contact_no_item_update));
                    break;
                }

                // Disabled so a second tap can't start a second update while one is running. Both
                // the save-success and save-failure messages turn it back on.
                firstSave.setEnabled(false);
                progressDialog = LoadingDialog.createLoadingDialog(this, getString(R.string.contact_saving_tip));
                progressDialog.show();

                // The photo path comes from the base class's imageUri and is null when no image
                // was picked. The result arrives through syncListener.operateCompletedToast.
                ContactController.getInstance(this).updateContactInfo(contactId, accountEmail, account,
                        imageUri == null ? null : imageUri.getPath(), photoChanged,
                        nickName.getText().toString().trim(), nameChanged, syncListener);
                break;
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread.
     * Callbacks from worker threads reach the views only through this Handler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_CONTACT:
                    // A null cursor, meaning no account was found, leaves any earlier cursor in
                    // place rather than clearing it.
                    if (msg.obj != null) {
                        swapContactCursor((Cursor) msg.obj);
                    }
                    // Only the first matching row is used. With no row, the email falls back to
                    // the current account name so the avatar can still load.
                    if (contactCursor != null && contactCursor.moveToFirst()) {
                        displayName = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
                        photoFileId = contactCursor.getString(contactCursor.getColumnIndex("photo_file_id"));
                        contactId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
                        accountEmail = contactCursor.getString(contactCursor.getColumnIndex("default_email"));

                        Log.v("serveremail", "serveremail=" + accountEmail);

                        // The cursor is placed at the end of the loaded name.
                        if (!TextUtils.isEmpty(displayName)) {
                            nickName.setText(displayName);
                            nickName.setSelection(displayName.length());
                        }
                    } else {
                        accountEmail = ContactsAccountManager.getCurrentAccountName(ContactOfMyInfoActivity.this);
                    }
                    // Loads the avatar by email at size 60. The listener may be called off the UI
                    // thread, so the bitmap is set through runOnUiThread.
                    if (!TextUtils.isEmpty(accountEmail)) {

                        ContactController.getInstance(ContactOfMyInfoActivity.this).loadBitmap(accountEmail, 60, new OnBitmapLoadedListener() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap) {
                                if (bitmap != null) {
                                    ContactOfMyInfoActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            photo.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }
                        });
                    }

                    break;
                // If the photo changed, the new bitmap is cached under the account email and under
                // each role email, so views keyed by those addresses show it. The page then closes
                // through onBackPressed.
                case MSG_SAVE_SUCCESS:
                    firstSave.setEnabled(true);
                    saveTip.setEnabled(true);
                    progressDialog.dismiss();
                    ToastHelper.show((String) msg.obj);
                    if (photoChanged) {
                        ContactController.getInstance(ContactOfMyInfoActivity.this).cacheBitmap(accountEmail, newPhoto);

                        ArrayList<String> emails = ContactController.getInstance(ContactOfMyInfoActivity.this).getRoleEmails();
                        if (emails != null && emails.size() > 0) {
                            for (String email : emails) {
                                ContactController.getInstance(ContactOfMyInfoActivity.this).cacheBitmap(email, newPhoto);
                            }
                        }
                    }

                    onBackPressed();
                    break;
                // On failure the page stays open with the button re-enabled, so the user can
                // retry.
                case MSG_SAVE_FAILED:
                    firstSave.setEnabled(true);
                    saveTip.setEnabled(true);
                    progressDialog.dismiss();
                    ToastHelper.show((String) msg.obj);
                    break;
                case MSG_SET_PHOTO:
                    photo.setImageBitmap(photoBitmap);
                    break;

                // In first config, each sync outcome is recorded in the "Email" preferences.
                // Success, failure and the unfinished-sync key all then start the contact load.
                case MSG_SYNC_SUCCESS:
                    if (firstConfig) {
                        SharedPreferences pref = getSharedPreferences("Email", 0);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(SYNC_SUCCESS_KEY, true);
                        editor.commit();
                    }

                    launchCamera();
                    break;

                case MSG_SYNC_FAILED:
                    if (firstConfig) {
                        SharedPreferences pref = getSharedPreferences("Email", 0);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(SYNC_SUCCESS_KEY, false);
                        editor.commit();
                    }
                    launchCamera();
                    break;

                // The key comes from syncUnCompleted through msg.obj.
                case MSG_SYNC_KEY:
                    if (firstConfig) {
                        SharedPreferences pref = getSharedPreferences("Email", 0);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(CONTACT_SYNC_KEY, (String) msg.obj);
                        editor.commit();
                    }
                    launchCamera();
                    break;
                // Both syncError and syncDomainCompleted post this message. syncError leaves
                // domainSynced as it was, so that path normally counts as a failure and retries.
                case MSG_SYNC_DOMAIN:
                    if (domainSynced) {
                        // On success, setup is finished, the current account is fetched, and its
                        // avatar is loaded into the photo view.
                        SetupUtil.finishSetup(ContactOfMyInfoActivity.this);

                        account = ContactsAccountManager.getCurrentAccount(ContactOfMyInfoActivity.this);
                        if (account != null) {
                            accountEmail = account.getAccountName();
                            ContactController.getInstance(ContactOfMyInfoActivity.this).loadBitmap(accountEmail, 60, new OnBitmapLoadedListener() {
                                @Override
                                public void onBitmapLoaded(final Bitmap bitmap) {
                                    if (bitmap != null) {
                                        ContactOfMyInfoActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                photo.setImageBitmap(bitmap);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        // Example: after four failures retryCount is 4, and 4 < 5, so the sync
                        // runs again. The fifth failure makes it 5 and leaves through
                        // onBackPressed, which in first config shows the error toast and opens
                        // Welcome.
                        retryCount++;
                        if (retryCount < 5) {
                            ContactController.getInstance(ContactOfMyInfoActivity.this).syncInBackground(syncListener, true);
                        } else {
                            onBackPressed();
                        }
                    }
                    break;
                // Posted after a token refresh. It runs a delta sync for the account field, which
                // is still null if no domain sync has succeeded.
                case 422:
                    ContactController.getInstance(ContactOfMyInfoActivity.this).deltaSync(account, syncListener);
                    break;
            }
        }
    };

    /**
     * The controller may call these on other threads. Each method only posts a message, and the
     * Handler does the work.
     */
    ContactControllerCallback syncListener = new ContactControllerCallback() {
        @Override
        public void operateCompletedToast(String result, boolean success) {
            // The success flag only chooses the message code. The result text becomes the toast
            // shown by the Handler.
            super.operateCompletedToast(result);
            Message msg = new Message();
            msg.what = success ? MSG_SAVE_SUCCESS : MSG_SAVE_FAILED;
            msg.obj = result;
            handler.sendMessage(msg);
        }

        @Override
        public void syncCompleted() {
            handler.sendEmptyMessage(MSG_SYNC_SUCCESS);
        }

        @Override
        public void syncError() {
            handler.sendEmptyMessage(MSG_SYNC_DOMAIN);
        }

        @Override
        public void refreshTokenSuccess() {
            handler.sendEmptyMessage(422);
        }

        @Override
        public void syncDomainCompleted(boolean isFirstSync) {
            // The first-sync flag becomes domainSynced, which MSG_SYNC_DOMAIN then checks.
            domainSynced = isFirstSync;
            handler.sendEmptyMessage(MSG_SYNC_DOMAIN);
        }

        @Override
        public void syncUnCompleted(String key) {
            Message msg = new Message();
            msg.what = MSG_SYNC_KEY;
            msg.obj = key;
            handler.sendMessage(msg);
        }
    };

    /**
     * Despite its name, this runs ContactLoadTask. On API 12 and below it uses execute. Newer
     * versions use the thread pool, because plain execute there is serial and could wait behind
     * other tasks.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void launchCamera() {
        ContactLoadTask task = new ContactLoadTask();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Passing the current cursor again keeps it open. Passing null closes the current one.
     */
    private void swapContactCursor(Cursor cursor) {
        if (contactCursor != null && contactCursor != cursor) {
            contactCursor.close();
        }
        contactCursor = cursor;
    }

    /**
     * 读取联系人信息的Task
     */
    class ContactLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Cursor loadedCursor = null;

            // Queries directly only when accountId is already known. accountId starts at 0 and is
            // set only in the lookup branch, so the first load always takes the lookup path.
            if (firstConfig && accountId != 0) {
                String[] projection = {
                        "_id",
                        "display_name",
                        "photo_file_id",
                        "default_email"
                };

                // The id is concatenated into the selection. Only non-deleted rows of contact type
                // 17 for that account match.
                String selection = "account_id=" + accountId + " AND contact_type=17 AND deleted=0";
                loadedCursor = getContentResolver().query(
                        Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"),
                        projection,
                        selection,
                        null,
                        null);
            } else {
                String[] account = {
                        "_id",
                        "account_name",
                        "account_type"
                };

                // Finds the account row by the current account name. Column 0 is _id, because that
                // is the first projection entry.
                Cursor accountCursor = getContentResolver().query(
                        Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"),
                        account,
                        "account_name=?",
                        new String[]{ContactsAccountManager.getCurrentAccountName(ContactOfMyInfoActivity.this)},
                        null);

                if (accountCursor != null && accountCursor.moveToFirst()) {
                    accountId = accountCursor.getLong(0);

                    String[] projection = {
                            "_id",
                            "display_name",
                            "photo_file_id",
                            "default_email"
                    };

                    String selection = "account_id=" + accountId + " AND contact_type=17 AND deleted=0";
                    loadedCursor = getContentResolver().query(
                            Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"),
                            projection,
                            selection,
                            null,
                            null);
                }
                // The account cursor is closed here. The contact cursor is handed to the Handler,
                // which then owns it.
                if (accountCursor != null) {
                    accountCursor.close();
                }
            }

            // Posted even when the cursor is null, so the Handler can still fall back to the
            // account name.
            handler.obtainMessage(MSG_LOAD_CONTACT, loadedCursor).sendToTarget();

            return null;
        }
    }

    /**
     * A chosen image is kept for caching after a successful save and marks the photo as changed
     * for the save step.
     */
    @Override
    protected void setPreviewBitmap(Bitmap bmp) {
        super.setPreviewBitmap(bmp);
        newPhoto = bmp;
        photoChanged = true;
    }

    @Override
    public void onBackPressed() {

        // In first config, back restarts to Welcome after a successful domain sync. Otherwise it
        // shows an error toast and opens Welcome. In both cases this page then finishes.
        if (firstConfig) {
            if (domainSynced) {
                SetupUtil.restartToWelcome(this);
            } else {
                ToastHelper.show(getString(R.string.edu_domain_init_error));
                Welcome.start(this);
            }

            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the last contact cursor, so it is not left open after the activity is destroyed.
        super.onDestroy();
        swapContactCursor(null);
    }
}
