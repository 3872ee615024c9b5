/*
 * Lets the user set a nickname, avatar, relation label and mobile-number visibility for the
 * current account, both during first setup and afterwards. In first setup, creating the view
 * starts a background contact sync; every sync callback becomes a message for messageHandler,
 * which records the outcome in the "Email" preferences and then runs QueryContactTask to read the
 * account's own contact row (contact_type 17), fill the name field and load the avatar. Saving
 * sends the changed fields through ContactController with the same callback object. Both the save
 * and skip paths end in launchCamera, which in first setup finishes the activity and goes onward
 * according to domainSyncOk. The handler, the task and the click handlers share email, contactId,
 * accountId and the change flags.
 */
package com.alibaba.aliedu.login;

import android.annotation.TargetApi;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.contacts.RoleNameChangeActivity;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.fragment.BaseSlideFragment;
import com.alibaba.aliedu.me.role.RolesFragment;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.LoadingDialog;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 首次进入
 *
 * 已配置进入
 *
 */
public class SetAccountHeadFragment extends BaseSlideFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Same text as the preference key written as a literal in the MSG_SYNC_KEY branch, so both
     * refer to one entry in the "Email" preferences.
     */
    public static final String contactSyncKey = "contact_sync_key"; //联系人同步的key
    /**
     * Argument key read in createContentView; a missing argument or missing key leaves
     * isFirstConfig false.
     */
    public static final String firstConfigKey = "is_first_config";
    /**
     * Preference set true or false by the sync result messages, and only during first setup.
     */
    public static final String syncSuccessKey = "sync_success";
    /**
     * What codes for messageHandler; each one is posted by syncListener, QueryContactTask or
     * onClick.
     */
    private static final int MSG_CONTACT_LOADED = 100;
    private static final int MSG_SAVE_SUCCESS = 101;
    private static final int MSG_SAVE_FAILED = 102;
    private static final int MSG_SET_PHOTO = 103;
    private static final int MSG_SYNC_SUCCESS = 104;
    private static final int MSG_SYNC_FAILED = 105;
    private static final int MSG_SYNC_KEY = 106;
    private static final int MSG_SYNC_ERROR = 107;
    protected static final int MSG_REFRESH_TOKEN = 422;
    /**
     * Parent-type accounts built in onCreate; a non-empty list shows the relation row, and only
     * the first entry's email is passed to the relation editor.
     */
    private List<RolesFragment.RoleItem> roles;

    private ImageView        photoView;
    private MailToggleBotton showMobileToggle;
    private RelativeLayout   photoContainer;
    private EditText nickNameEdit;
    private Button   saveButton;

    private TextView roleLabelView;
    private TextView roleValueView;

    /**
     * Set by setPreviewBitmap; after a successful save it is cached under the account email and
     * every role email.
     */
    private Bitmap   selectedPhoto;
    private Bitmap   avatarBitmap;
    /**
     * photoFileId, displayName, email and contactId are read from the contact row in
     * MSG_CONTACT_LOADED; with no row, email falls back to the current account name.
     */
    private String   photoFileId;
    private String   displayName;
    private String   email;
    private long     contactId;
    /**
     * Zero means not yet known, which makes QueryContactTask resolve it from the current account
     * name.
     */
    private long     accountId;
    /**
     * Opened by QueryContactTask on a worker thread, then read, closed and nulled on the handler
     * thread, so each query starts from a fresh cursor.
     */
    private Cursor   contactsCursor;
    /**
     * Null until the relation editor returns, so the value view starts out empty.
     */
    private String roleName;//家庭关系

    /**
     * Created lazily by the first save or save result that needs it, then reused.
     */
    private Dialog progressDialog;

    private boolean isFirstConfig;
    /**
     * Assigned only in the MSG_SYNC_ERROR branch when domain sync succeeded; it is passed to
     * updateContactInfo and deltaSync and may still be null at those points.
     */
    private Account account;


    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment, so callback
     * and task results touch the views on that thread.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Only the first row is used. The avatar is then fetched at size 60, and its
                // callback posts the bitmap back through runOnUiThread, skipping it if the bitmap
                // is null or the fragment is detached.
                case MSG_CONTACT_LOADED: {
                    if (contactsCursor != null && contactsCursor.moveToFirst()) {
                        displayName = contactsCursor.getString(contactsCursor.getColumnIndex("display_name"));
                        photoFileId = contactsCursor.getString(contactsCursor.getColumnIndex("photo_file_id"));
                        contactId = contactsCursor.getLong(contactsCursor.getColumnIndex("_id"));
                        email = contactsCursor.getString(contactsCursor.getColumnIndex("default_email"));
                        Log.v("serveremail", "serveremail=" + email);
                        if (!TextUtils.isEmpty(displayName)) {
                            nickNameEdit.setText(displayName);
                            nickNameEdit.setSelection(displayName.length());
                        }
                    } else {
                        email = ContactsAccountManager.getCurrentAccountName(getActivity());
                    }
                    if (contactsCursor != null) {
                        contactsCursor.close();
                        contactsCursor = null;
                    }
                    if (!TextUtils.isEmpty(email)) {
                        ContactController.getInstance(getActivity()).loadBitmap(email, 60, new OnBitmapLoadedListener() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap) {
                                if (bitmap != null && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            photoView.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }
                        });
                    }

                }

                break;
                // Also posted directly by onClick when nothing changed; obj is null in that case.
                // The dialog is created here only so that dismiss has an object to act on.
                case MSG_SAVE_SUCCESS: {
                    saveButton.setEnabled(true);
                    if (progressDialog == null) {
                        progressDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(com.alibaba.aliedu.R.string.contact_saving_tip));
                    }
                    progressDialog.dismiss();
                    ToastHelper.show((String) msg.obj);
                    // The new photo is cached under the main email and every role email, so the
                    // avatar shown for each role account updates without a reload. launchCamera
                    // then ends the flow.
                    if (photoChanged) {
                        // 本地重新缓存头像
                        ContactController.getInstance(getActivity()).cacheBitmap(email, selectedPhoto);
                        ArrayList<String> nickNames = ContactController.getInstance(getActivity()).getRoleEmails();
                        if (nickNames != null && nickNames.size() > 0) {
                            for (String nickName : nickNames) {
                                ContactController.getInstance(getActivity()).cacheBitmap(nickName, selectedPhoto);
                            }
                        }
                    }
                    launchCamera();
                }
                break;

                // Re-enables the button so the user can retry; the page stays open.
                case MSG_SAVE_FAILED: {
                    saveButton.setEnabled(true);
                    progressDialog.dismiss();
                    ToastHelper.show((String) msg.obj);
                }
                break;

                case MSG_SET_PHOTO: {
                    photoView.setImageBitmap(avatarBitmap);
                }
                break;

                // The sync result branches share one shape: during first setup they record the
                // outcome, and in every case they then start the contact query.
                case MSG_SYNC_SUCCESS: {
                    if (isFirstConfig) {
                        SharedPreferences pre = getActivity().getSharedPreferences("Email", Context.MODE_PRIVATE);
                        pre.edit().putBoolean(syncSuccessKey, true).commit();
                    }
                    pickImageFromGallery();
                }
                break;

                case MSG_SYNC_FAILED: {
                    if (isFirstConfig) {
                        SharedPreferences pre = getActivity().getSharedPreferences("Email", Context.MODE_PRIVATE);
                        pre.edit().putBoolean(syncSuccessKey, false).commit();
                    }
                    pickImageFromGallery();
                }
                break;
                // obj is the string passed to syncUnCompleted and is stored as the sync key.
                case MSG_SYNC_KEY: {
                    if (isFirstConfig) {
                        // 记录，下次同联系人就可以
                        SharedPreferences pre = getActivity().getSharedPreferences("Email", Context.MODE_PRIVATE);
                        pre.edit().putString("contact_sync_key", (String) msg.obj).commit();
                    }
                    pickImageFromGallery();
                }
                break;
                // Reached both from syncError and from syncDomainCompleted. retryCount is
                // incremented before the check, so errors one to four restart the sync and the
                // fifth calls launchCamera: four retries after the first attempt.
                case MSG_SYNC_ERROR:
                    if (domainSyncOk) {
                        SetupUtil.finishSetup(getActivity());

                        account = ContactsAccountManager.getCurrentAccount(getActivity());
                        if (account != null) {
                            email = account.getAccountName();
                            ContactController.getInstance(getActivity()).loadBitmap(email, 60, new OnBitmapLoadedListener() {
                                @Override
                                public void onBitmapLoaded(final Bitmap bitmap) {
                                    if (bitmap != null && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                photoView.setImageBitmap(bitmap);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        retryCount++;
                        if (retryCount < 5) {
                            ContactController.getInstance(getActivity()).syncInBackground(syncListener, true);
                        } else {
                            launchCamera();
                        }
                    }
                    break;
                // Sent after refreshTokenSuccess; the delta sync uses the account field, which
                // this class sets only in the domain-success branch.
                case MSG_REFRESH_TOKEN: {
                    ContactController.getInstance(getActivity()).deltaSync(account, syncListener);
                }
                break;
            }
        };
    };
    /**
     * Written only by syncDomainCompleted; it selects both the MSG_SYNC_ERROR branch and where
     * launchCamera goes next.
     */
    private boolean domainSyncOk;
    /**
     * Counts failed sync rounds for the retry limit in MSG_SYNC_ERROR; nothing in this class
     * resets it.
     */
    private int retryCount;

    /**
     * Shared by the background sync, delta sync, contact update and avatar upload. Each callback
     * only posts a message, so no view is touched on the calling thread.
     */
    ContactControllerCallback syncListener = new ContactControllerCallback() {

        @Override
        public void operateCompletedToast(String msg, boolean successful) {
            super.operateCompletedToast(msg);
            Message successmsg = new Message();
            // The boolean picks the save result code and the text travels as obj for the toast.
            successmsg.what = successful ? MSG_SAVE_SUCCESS : MSG_SAVE_FAILED;
            successmsg.obj = msg;
            messageHandler.sendMessage(successmsg);
        }

        @Override
        public void syncCompleted() {
            messageHandler.sendEmptyMessage(MSG_SYNC_SUCCESS);
        }


        @Override
        public void syncError() {
            messageHandler.sendEmptyMessage(MSG_SYNC_ERROR);
        }

        @Override
        public void refreshTokenSuccess() {
            messageHandler.sendEmptyMessage(MSG_REFRESH_TOKEN);
        }

        // The flag is stored before the message is posted, so the MSG_SYNC_ERROR branch reads the
        // new value when choosing between finishing setup and retrying.
        @Override
        public void syncDomainCompleted(boolean domainSyncOk) {
            //标识域账户自动初始化完成
            SetAccountHeadFragment.this.domainSyncOk = domainSyncOk;
            messageHandler.sendEmptyMessage(MSG_SYNC_ERROR);

        }

        @Override
        public void syncUnCompleted(String msg) {
            Message successmsg = new Message();
            successmsg.what = MSG_SYNC_KEY;
            successmsg.obj = msg;
            messageHandler.sendMessage(successmsg);
        }

    };
    /**
     * Nothing in this class clears these flags. nameChanged becomes true whenever the trimmed name
     * is non-empty, so an unedited name loaded from the contact row still counts.
     */
    boolean nameChanged;
    boolean photoChanged;
    boolean roleChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(SetAccountHeadFragment.class.getSimpleName());
        roles = new ArrayList<>();
        // Only parent accounts become RoleItems. relation is the first entry in role_name_list
        // order contained in the display name, or the placeholder when none matches.
        List<Account> accounts = ContactController.getInstance(getActivity()).getAccounts();
        for (Account account : accounts) {
            RolesFragment.RoleItem role = new RolesFragment.RoleItem();
            if (account.getAccountType() == Account.TYPE_PARENT) {
                role.displayName = account.getAccountDisplayName();
                role.schoolName = account.getSchoolName();
                role.roleType = account.getAccountType();
                role.email = account.getAccountName();

                String relation = "未设置";
                String[] roleNames = getResources().getStringArray(R.array.role_name_list);
                if (roleNames != null) {
                    for (String name : roleNames) {
                        if (account.getAccountDisplayName().contains(name)) {
                            relation = name;
                            break;
                        }
                    }
                    role.relation = relation;
                }
                roles.add(role);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Request 1000 comes from the relation row. The label shows the full returned text, and
        // the value shows the first list entry contained in it; when none matches, roleName keeps
        // its earlier value. Any OK result with data sets roleChanged, even an empty role.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            String role = data.getStringExtra("role_name");
            if (!TextUtils.isEmpty(role)) {
                roleLabelView.setText(role);
                // 再分离出称谓
                String roleNames[] = getResources().getStringArray(R.array.role_name_list);
                if (roleNames != null) {
                    for (String relation : roleNames) {
                        if (role.contains(relation)) {
                            roleName = relation;
                            break;
                        }
                    }
                    roleValueView.setText(roleName);
                }
            }
            roleChanged = true;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitleBarTexts(" ", "设置", getString(R.string.edu_set_photo_skip));
        setRightVisible(false);
        View view = inflater.inflate(R.layout.aliedu20_account_head_fragment, null);

        LinearLayout relation = (LinearLayout) view.findViewById(R.id.vg_relation);

        // roleLabelView and roleValueView are bound only in this branch; onActivityResult uses
        // them, and request 1000 can only be started from this row.
        if (roles != null && roles.size()>0) {
            relation.setVisibility(View.VISIBLE);
            relation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = RoleNameChangeActivity.createIntentWithAccount(getActivity(), roles.get(0).email);
                    startActivityForResult(intent, 1000);
                }
            });
            // 关系
            roleLabelView = (TextView) view.findViewById(R.id.tv_text1);
            roleLabelView.setText(getString(R.string.edu_role_relation));
            roleValueView = (TextView) view.findViewById(R.id.tv_text2);
            roleValueView.setText(roleName);
            roleValueView.setVisibility(View.VISIBLE);
        } else {
            relation.setVisibility(View.GONE);
        }

        photoView = (ImageView) view.findViewById(R.id.photo);
        showMobileToggle = (MailToggleBotton) view.findViewById(R.id.headset_btn_toggle);
        photoContainer = (RelativeLayout) view.findViewById(R.id.photo_container);
        nickNameEdit = (EditText) view.findViewById(R.id.nick_name);
        saveButton = (Button) view.findViewById(R.id.first_save);

        photoContainer.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The toggle starts off and its listener does nothing; its state is read only when save is
        // pressed.
        showMobileToggle.setChecked(false);
        showMobileToggle.setOnCheckedChangeListener(this);

        if (getArguments() != null) {
            isFirstConfig = getArguments().getBoolean(firstConfigKey, false);
        }
        // The contact query runs only after a sync message, so this sync is what fills the page in
        // first setup.
        if (isFirstConfig) {
            ContactController.getInstance(getActivity()).syncInBackground(syncListener, true);
            saveButton.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((LoginActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((LoginActivity) getActivity()).setCurrentFragment(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_container: {
                showPhotoMenu(photoView, true);
            }
            break;
            case R.id.first_save: {
                // The trimmed name is what gets uploaded; an empty name leaves nameChanged as it
                // was.
                String name = nickNameEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    nameChanged = true;
                }
                // Saved before the change check, so the toggle takes effect even when nothing else
                // changed.
                AliEduAccountModel.getInstance().setShowMobile(showMobileToggle.isChecked());

                // With no change the flow goes straight to MSG_SAVE_SUCCESS without a dialog or
                // network call, and then to launchCamera.
                if (!nameChanged && !photoChanged && !roleChanged) {
                    Message successmsg = new Message();
                    successmsg.what = MSG_SAVE_SUCCESS;
                    messageHandler.sendMessage(successmsg);
                } else {
                    // The button stays disabled until MSG_SAVE_SUCCESS or MSG_SAVE_FAILED
                    // re-enables it, which blocks a second save running at the same time.
                    saveButton.setEnabled(false);
                    if (progressDialog == null) {
                        progressDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(com.alibaba.aliedu.R.string.contact_saving_tip));
                    }
                    progressDialog.show();

                    // A new name goes up with the avatar, if any. Without either the save is
                    // reported as success at once.
                    if (nameChanged) {
                        ContactController.getInstance(getActivity()).updateContactInfo(contactId, email, account,
                                imageUri == null ? null : imageUri.getPath(), imageUri != null, name, true, syncListener);
                    } else if (imageUri != null) {
                        ContactController.getInstance(getActivity()).uploadAvatar(email, imageUri.getPath(), syncListener);
                    } else {
                        Message successmsg = new Message();
                        successmsg.what = MSG_SAVE_SUCCESS;
                        messageHandler.sendMessage(successmsg);
                    }
                }

            }
            break;
            // Both ids end the page the same way as a successful save.
            case R.id.back:
                launchCamera();
                break;
            case R.id.save_tip:
                launchCamera();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pickImageFromGallery() {
        QueryContactTask task = new QueryContactTask();
        if (Build.VERSION.SDK_INT <= 12) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void setPreviewBitmap(Bitmap bitmap) {
        super.setPreviewBitmap(bitmap);

        selectedPhoto = bitmap;

        photoChanged = true;
    }

    /**
     * Runs the account and contact queries off the main thread and always posts
     * MSG_CONTACT_LOADED, even when no cursor was opened, so the handler can fall back to the
     * account name.
     */
    class QueryContactTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // In first config a known accountId is used as it stands; otherwise it is looked up
            // by the current account name first.
            if (isFirstConfig && accountId != 0) {
                // accountId is joined straight into the selection; for accountId 42 it reads
                // "account_id=42 AND contact_type=17 AND deleted=0".
                String[] projectionCloud = {"_id", "display_name", "photo_file_id", "default_email"};
                String selectionCloud = "account_id=" + accountId + " AND contact_type=17 AND deleted=0";
                contactsCursor = getActivity().getContentResolver().query(
                        Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"), projectionCloud, selectionCloud, null,
                        null);
            } else {
                String[] accountProjection = {"_id", "account_name", "account_type"};
                // The account row is matched on the current account name; its first column is _id.
                Cursor accountCursor = getActivity().getContentResolver().query(
                        Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), accountProjection, "account_name=?",
                        new String[]{ContactsAccountManager.getCurrentAccountName(getActivity())}, null);
                if (accountCursor != null && accountCursor.moveToFirst()) {
                    // Keeping the resolved id lets a later first-setup run skip this lookup.
                    accountId = accountCursor.getLong(0);
                    String[] projectionCloud = {"_id", "display_name", "photo_file_id", "default_email"};
                    String selectionCloud = "account_id=" + accountId + " AND contact_type=17 AND deleted=0";
                    contactsCursor = getActivity().getContentResolver().query(
                            Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"), projectionCloud, selectionCloud, null,
                            null);

                }
                if (accountCursor != null) {
                    accountCursor.close();
                }
            }

            messageHandler.sendEmptyMessage(MSG_CONTACT_LOADED);
            return null;
        }
    }

    /**
     * Acts only in first setup and always returns true. When domain sync succeeded it calls
     * restartToWelcome; otherwise it shows the domain init error and starts Welcome. The activity
     * is finished in both cases, and outside first setup nothing happens.
     */
    public boolean launchCamera() {
        if (isFirstConfig) {
            if (domainSyncOk) {
                SetupUtil.restartToWelcome(getActivity());
            } else {
                ToastHelper.show(getString(R.string.edu_domain_init_error));
                Welcome.start(getActivity());
            }
            getActivity().finish();

        }
        return true;
    }

    @Override
    public void onBackClick(View view) {

    }

    @Override
    public void onNextClick(View view) {
        // 关闭手机号显示
        AliEduAccountModel.getInstance().setShowMobile(false);
        launchCamera();
    }

    @Override
    public void onLeftNextClick(View view) {

    }
}
