/*
 * Shows one chat group's details, a grid of some of its members and its per-group settings, and
 * runs group actions such as inviting, quitting, saving to contacts, muting and pinning. start()
 * passes a serialized GroupViewModel and a view type. onCreate binds the views. onResume reloads
 * the group from ContactController, sets the toggles and either starts a server sync or posts
 * MSG_SYNC_MEMBER at once. Controller results reach ContactCallback, which stores them in fields
 * and posts messages to handler, and handler updates the grid, the count and the toggles on the
 * main thread. Flags such as notifyFromServer and skipNotifyCallback mark toggle changes made by
 * code, so onCheckedChanged does not send them back to the server.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.groupspace.AlbumListActivity;
import com.alibaba.aliedu.activity.setup.settings.view.MailToggleBotton;
import com.alibaba.aliedu.connect.NetworkUtils;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.GroupOperateResult;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.message.view.SweetAlertDialog;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.push.syncapi.helper.HttpHelper;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ContactInfoDialog;
import com.alibaba.aliedu.view.LoadingDialog;
import com.alibaba.aliedu.view.NestGridView;
import com.android.emailcommon.utility.AsyncTask;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.util.ArrayList;

/**
 * Acts as its own click and checked-change listener, so onClick and onCheckedChanged dispatch on
 * view id. Most group actions first pass isGroupUnavailable, which also shows a toast when it
 * refuses.
 */
public class GroupMemberListActivity extends AliEduActionBarBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {



    /**
     * The model goes in as a Serializable extra and is read back in onCreate. onResume replaces it
     * with the record ContactController returns for the same group mail.
     */
    public static void start(Context context, GroupViewModel viewModel, int viewType) {
        Intent intent = new Intent(context, GroupMemberListActivity.class);
        intent.putExtra(PARAM_GROUP_VIEW_MODEL, viewModel);
        intent.putExtra(PARAM_GROUP_VIEW_TYPE, viewType);
        context.startActivity(intent);
    }

    /**groupviwtype 1 时会隐藏header部分*/
    public final static int VIEW_TYPE_NORMAL = 1;
    /**
     * Any value other than VIEW_TYPE_NORMAL makes onResume show the group name and member count
     * section.
     */
    public final static int VIEW_TYPE_CHOOSE = 2;


    /**
     * Posted after loadContactByGroup stores a new contacts list; the handler rebuilds the grid
     * from it.
     */
    private static final int MSG_UPDATE_GROUP_MEMBER = 100;

    /**
     * Posted when a notification push finishes; groupMessagePushSuccess carries the outcome to the
     * handler.
     */
    private static final int MSG_UPDATE_GROUP_NOTIFY_SETTING = 101;

    //操作完成的结果
    private static final int MSG_COMPLETE_OPERATE = 102;

    /**
     * Posted when a sync ends, whether it succeeds or fails, or when no sync can run. The handler
     * then recomputes memberLimit and loads members from the controller.
     */
    private static final int MSG_SYNC_MEMBER = 103;

    /**
     * Request code for the list opened from the remove tile in the member grid.
     */
    private static final int SELECT_CONTACT_REQUEST_CODE = 1000;

    private NestGridView memberGrid;

    private GroupContactAdapter memberAdapter;

    private GroupViewModel groupViewModel;

    private ContactControllerCallback contactCallback;

    private ContactController contactController;

    /**
     * Last member list delivered by loadContactByGroup. The grid shows only its first memberLimit
     * entries, and canRefresh joins its emails.
     */
    private ArrayList<ContactViewModel> contacts;

    private RelativeLayout memberNextContainer;

    private RelativeLayout groupSetContainer;

    private MailToggleBotton notificationToggle;

    private Account account;

    /**
     * Number of real members the grid shows: 6, or 5 for group type 4, or 4 for group type 4 when
     * isMasterMember is set. It is assigned in the handler before each member load.
     */
    private int memberLimit;

    /**
     * Set in MSG_SYNC_MEMBER from contactController.hasSourceId on the master member id. For group
     * type 4 it adds a remove tile and lowers memberLimit by one.
     */
    private boolean isMasterMember;

    private MailToggleBotton saveToContactToggle;

    private MailToggleBotton stickOnTopToggle;

    private ImageView photoTipView;

    /**
     * Set by onResume just before it checks the notification toggle to match the server value.
     * onCheckedChanged then skips the network check and the push, and clears the flag.
     */
    private boolean notifyFromServer = false;

    /**
     * Same role as notifyFromServer, for the save-to-contact toggle.
     */
    private boolean saveToContactFromServer = false;

    private ChatConversationModel conversationModel;

    private TextView groupNameText;

    /**
     * Last pin task started, kept so that one still running can be cancelled when the toggle flips
     * again.
     */
    private StickOnTopTask stickOnTopTask;

    private TextView memberCountText;

    private RelativeLayout groupSetLayout;

    private ImageView groupNameNext;

    private TextView schoolText;

    private RelativeLayout setToContactContainer;

    private RelativeLayout memberContainer;

    private Dialog progressDialog;

    /**
     * Outcome of the last pushGroupMessage, written by the callback and read by the handler.
     */
    private boolean groupMessagePushSuccess;

    /**
     * Group record fetched after a successful sync, used only for the member count text.
     */
    private Group group;

    private final static String PARAM_GROUP_VIEW_MODEL = "group_view_model";
    private final static String PARAM_GROUP_VIEW_TYPE = "group_view_type";
    private int viewType;

    //弹出的菜单：
    private ContactInfoDialog menuPopup;
    //相册的标签
    private RelativeLayout albumsContainer;

    private RelativeLayout fileContainer;

    /** 编辑模式辅助 */
    private ContactListAdapter editModeHelper;
    /** 是否选择模式 */
    private boolean inEditMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds views and listeners here, but loads no group data here: members and toggle states
        // are filled in onResume and by the handler.
        super.onCreate(savedInstanceState);
        setPageName(GroupMemberListActivity.class.getSimpleName());
        setContentView(R.layout.edu_group_member_list_activity);
        setTitleIds(-1, R.string.edu_group_title_tip, -1);
        // Local conversation store, used for the pin state and the notification reminder of this
        // group's mail.
        conversationModel = ChatConversationModel.getInstance(this);
        groupNameText = (TextView) findViewById(R.id.group_name_value);
        groupSetContainer = (RelativeLayout) findViewById(R.id.group_set_container);
        memberGrid = (NestGridView) findViewById(R.id.gridview);
        notificationToggle = (MailToggleBotton) findViewById(R.id.group_notification_set);
        groupNameNext = (ImageView) findViewById(R.id.group_name_next);
        setToContactContainer = (RelativeLayout) findViewById(R.id.group_set_to_contact);
        memberNextContainer = (RelativeLayout) findViewById(R.id.group_member_next_container);
        memberCountText = (TextView) findViewById(R.id.group_member_value);
        memberGrid.setOnItemClickListener(memberItemClickListener);
        saveToContactToggle = (MailToggleBotton) findViewById(R.id.group_save_to_contact_set);
        groupSetLayout = (RelativeLayout) findViewById(R.id.group_set);
        stickOnTopToggle = (MailToggleBotton) findViewById(R.id.message_stick_set);
        schoolText = (TextView) findViewById(R.id.group_school);
        memberContainer = (RelativeLayout) findViewById(R.id.group_member_container);
        photoTipView = (ImageView) findViewById(R.id.group_photo_tip);
        albumsContainer = (RelativeLayout) findViewById(R.id.group_albums);
        fileContainer = (RelativeLayout) findViewById(R.id.group_file);
        fileContainer.setOnClickListener(this);
        albumsContainer.setOnClickListener(this);
        setToContactContainer.setOnClickListener(this);
        notificationToggle.setOnCheckedChangeListener(this);
        saveToContactToggle.setOnCheckedChangeListener(this);
        stickOnTopToggle.setOnCheckedChangeListener(this);
        memberNextContainer.setOnClickListener(this);
        groupSetContainer.setOnClickListener(this);
        memberContainer.setOnClickListener(this);
        contactController = ContactController.getInstance(this);
        // One callback instance is passed to every controller request, so all results come back
        // through the same handler.
        contactCallback = new ContactCallback();
        Intent startIntent = getIntent();
        if(startIntent != null){
            groupViewModel = (GroupViewModel) startIntent.getSerializableExtra(PARAM_GROUP_VIEW_MODEL);
            // Group type 4 shows the quit row, whose click opens the quit confirmation.
            if(groupViewModel != null && groupViewModel.getGroupType() == 4){
                memberContainer.setVisibility(View.VISIBLE);
            }
            if(groupViewModel != null) {
                // The bitmap may arrive off the UI thread, so it is posted with runOnUiThread. A
                // null bitmap leaves the default image in place.
                contactController.getGroupAvatarByEmail(groupViewModel.getGroupMail(), new OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        if(bitmap != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    photoTipView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                }, false);
            }
            // Missing extra falls back to VIEW_TYPE_NORMAL, which hides the group-set section.
            viewType = startIntent.getIntExtra(PARAM_GROUP_VIEW_TYPE, VIEW_TYPE_NORMAL);
            // The account id is stored as a string and parsed here; Long.parseLong throws
            // NumberFormatException if it is not a decimal number.
            account = contactController.getAccountById(Long.parseLong(groupViewModel.getAccountId()));
            if(account != null){
                // School name shows only for groups other than type 4 and is hidden for type 4.
                // With no account found, the view keeps its layout state.
                if(groupViewModel != null && groupViewModel.getGroupType() != 4) {
                    schoolText.setText(account.getSchoolName());
                } else{
                    schoolText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back first closes an open popup menu and only leaves the page when none is showing.
        if(menuPopup != null && menuPopup.isShowing()){
            menuPopup.dismiss();
        } else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing refreshes while inEditMode is set, so the edit-mode layout is not overwritten by
        // the normal one.
        if(!inEditMode && groupViewModel != null) {
            // If the controller has no group for this mail the field becomes null and the method
            // stops. Later actions then report the group as unavailable.
            groupViewModel = ContactController.getInstance(this).getGroupByEmail(groupViewModel.getGroupMail(), true);
            if (groupViewModel == null) {
                return;
            }
            if(groupViewModel != null && groupViewModel.getGroupType() == 4){
                memberContainer.setVisibility(View.VISIBLE);
            }
            if (viewType == VIEW_TYPE_NORMAL) {
                groupSetContainer.setVisibility(View.GONE);
                setTitleTexts(null, groupViewModel.getTitle(), null);
            } else {
                groupSetContainer.setVisibility(View.VISIBLE);
                groupNameText.setText(groupViewModel.getTitle());
                // With a count of 0 the text is left as it was, until MSG_SYNC_MEMBER sets it from
                // the synced group record.
                if (groupViewModel.getGroupMemberCount() > 0) {
                    memberCountText.setText(String.format(getString(R.string.edu_group_member_count), groupViewModel.getGroupMemberCount()));
                }
            }
            // Only a toggle that changes here fires the callback that clears the flag again.
            if (groupViewModel.isMessageNotify() && !notificationToggle.isChecked()) {
                notifyFromServer = true;
                notificationToggle.setChecked(groupViewModel.isMessageNotify());
            }
            if (groupViewModel.isContact() && !saveToContactToggle.isChecked()) {
                saveToContactFromServer = true;
                saveToContactToggle.setChecked(groupViewModel.isContact());
            }
            // When this changes the toggle's state it fires onCheckedChanged, which starts a
            // StickOnTopTask that stores the same value again.
            stickOnTopToggle.setChecked(conversationModel.getIsConversationStickyOnTop(null, groupViewModel.getGroupMail()));
            titleBar.setNextText(null);
            if (groupViewModel.getGroupType() == 4) {
                setToContactContainer.setVisibility(View.VISIBLE);
                // The rename arrow shows only when the account's source id equals the group's
                // master member id, the same test onClick applies before opening rename.
                if (account != null && account.getSourceId() != null && account.getSourceId().equals(groupViewModel.getMasterMemberId())) {
                    groupNameNext.setVisibility(View.VISIBLE);
                }
            } else {
                groupNameNext.setVisibility(View.INVISIBLE);
                setToContactContainer.setVisibility(View.GONE);
            }
            // Syncs only when online and the group is neither deleted nor left. Otherwise
            // MSG_SYNC_MEMBER loads members from local data, so the grid fills in either case.
            if (NetworkUtils.isNetworkConnected(this) && groupViewModel != null && !groupViewModel.isDelete() && groupViewModel.isJoin()) {
                contactController.syncGroupById(contactCallback, groupViewModel.getId());
            } else {
                handler.sendEmptyMessage(MSG_SYNC_MEMBER);
            }
        }
    }

    AdapterView.OnItemClickListener memberItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid mixes real members with two synthetic tiles built in the handler: an add
            // tile and a remove tile, marked by isAdd and isRemove.
            ContactViewModel model = (ContactViewModel) parent.getItemAtPosition(position);
            if(model != null){
                if(model.isAdd()){
                    addMembers();
                } else if(model.isRemove()){
                    //预留一个删除功能
                    if (!isGroupUnavailable()) {
                        // Opens the campus contact list for this group and waits for its result
                        // under SELECT_CONTACT_REQUEST_CODE.
                        Intent intent = CompusContactListActivity.buildIntent(GroupMemberListActivity.this,
                                groupViewModel.getTitle(), groupViewModel.getId(), false, false, false, true);
                        startActivityForResult(intent, SELECT_CONTACT_REQUEST_CODE);
                    }
                } else{
                    ContactDetailActivity.startWithViewModel(GroupMemberListActivity.this, model);
                }
            }
        }
    };

    /**
     * Opens the contact picker for this group with the emails of the members already loaded, so
     * they can be told apart there. The result returns under INVITE_REQUEST_CODE.
     */
    public void addMembers(){
        if (!isGroupUnavailable()) {
            // Takes syncLock, the same lock onBackClick holds while it reads and flips inEditMode.
            synchronized (syncLock) {
                GroupContactSelectionActivity.startForResultWithGroup(this, canRefresh(), groupViewModel.getServerId(),
                        GroupContactSelectionActivity.INVITE_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onBackClick(View v) {
        // For group type 4, back first leaves edit mode when it is on and stays on the page. In
        // every other case the base class handles back.
        if (groupViewModel != null) {
            //只有公司群才有编辑模式这个模式一般用来删除人员
            if (groupViewModel.getGroupType() == 4) {
                //这之前会退出编辑成员删除的状态
                synchronized (syncLock) {
                    if (inEditMode) {
                        inEditMode = !inEditMode;
                        exitEditMode();
                    } else {
                        super.onBackClick(v);
                    }
                }
            } else {
                super.onBackClick(v);
            }
        } else {
            super.onBackClick(v);
        }
    }

    private void showProgressDialog(String message) {
        try {
            // Dismisses any earlier dialog first, so only one loading dialog is referenced at a
            // time. Errors while creating or showing it are printed and ignored.
            hideProgressDialog();
            progressDialog = LoadingDialog.createLoadingDialog(this, message);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgressDialog() {
        // The field keeps its reference after dismiss, and the next showProgressDialog replaces
        // it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**退出编辑模式的方法*/
    private void exitEditMode() {
        // Undoes enterEditMode: turns selection off on the helper if present, restores the page
        // title and shows the settings sections again.
        if (editModeHelper != null) {
            editModeHelper.setSelectable(false);
        }
        setTitleTexts(null, getString(R.string.edu_group_title_tip), null);
        groupSetContainer.setVisibility(View.VISIBLE);
        setToContactContainer.setVisibility(View.VISIBLE);
        groupSetLayout.setVisibility(View.VISIBLE);
        // Re-enables the back item in the title bar.
        setTitleBarItemEnabled(R.drawable.edu_action_bar_back_selector, true);
    }

    /** 进入编辑模式 */
    private void enterEditMode() {
        // Turns on selection in the helper, sets the title bar to cancel, delete and done, and
        // hides the settings sections so the grid is the only content.
        if (editModeHelper != null) {
            editModeHelper.setSelectable(true);
        }
        setTitleTexts(getResources().getString(R.string.cancel_action), getString(R.string.edu_group_delete_tip),
                getResources().getString(R.string.done_action));
        groupSetContainer.setVisibility(View.GONE);
        setToContactContainer.setVisibility(View.GONE);
        groupSetLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the invite result is handled. A successful invite syncs the group again, and the
        // sync callbacks reload the grid with the new members.
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful selection the group is synced again so the grid shows the new
        // members.
        if (requestCode == GroupContactSelectionActivity.INVITE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && !isGroupUnavailable()) {
                contactController.syncGroupById(contactCallback, groupViewModel.getId());
            }
        }
    }

    /**添加群成员是需要使用这个方法，制定出需要刷新的列表*/
    public String canRefresh() {
        // Returns null rather than an empty string when no members are loaded.
        String rec = null;
        if (contacts == null || contacts.size() == 0) {
            return rec;
        } else {
            // Emails are joined with ';' and no trailing separator. For members a@x and b@x the
            // result is "a@x;b@x"; a null email is appended as "null".
            StringBuilder can = new StringBuilder();
            for (ContactViewModel contact : contacts) {
                String canContact = contact.getEmail();
                if (can.length() != 0) {
                    can.append(";");
                }
                can.append(canContact);
            }
            rec = can.toString();
        }
        return rec;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.group_set_container:
                if(!isGroupUnavailable()) {
                    // Rename opens only for group type 4 and only when the account's source id
                    // matches the master member id. Otherwise the click does nothing.
                    if (account != null && account.getSourceId() != null && account.getSourceId().equals(groupViewModel.getMasterMemberId()) && groupViewModel.getGroupType() == 4) {
                        GroupChatNameUpdateActivity.launch(GroupMemberListActivity.this, account.getId(), groupViewModel.getTitle(), groupViewModel.getServerId());
                    }
                }
                break;
            case R.id.group_albums:
                if(!isGroupUnavailable()) {
                    AlbumListActivity.start(this, groupViewModel.getId(), groupViewModel.getServerId());
                }
                break;
            case R.id.group_file:
                if(!isGroupUnavailable()) {
                    ToastHelper.show("建设中...");
                }
                break;
            case R.id.group_member_next_container:
                if (!isGroupUnavailable()) {
                    CompusContactListActivity.start(this,
                            groupViewModel.getTitle(), groupViewModel.getId());
                }
                break;
            case R.id.group_member_container:
                if (!isGroupUnavailable()) {
                    // The quit request is sent only after the user confirms. Cancel just closes
                    // the dialog with its animation.
                    final SweetAlertDialog quitDialog = new SweetAlertDialog(GroupMemberListActivity.this);
                    quitDialog.setTitleText(getString(R.string.edu_group_chat_quit_confirm));
                    quitDialog.setContentText(getString(R.string.edu_group_chat_quit_confirm));
                    quitDialog.setConfirmText(getString(R.string.okay_action));
                    quitDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            quitDialog.dismiss();
                            showProgressDialog(getString(R.string.edu_group_deleting));
                            // The outcome returns through operateCompletedToast as
                            // MSG_COMPLETE_OPERATE. On success the handler shows the toast and
                            // leaves the page.
                            contactController.operateGroup("/v1/shisheng/groupquit", groupViewModel, contactCallback);
                        }
                    });
                    quitDialog.setCancelText(getString(R.string.cancel_action));
                    quitDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            quitDialog.dismissWithAnimation();
                        }
                    });
                    quitDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Treats a null, deleted or no-longer-joined group as unavailable and shows the "group does
     * not exist" toast as a side effect. Each call that refuses therefore also notifies the user.
     */
    private boolean isGroupUnavailable() {
        boolean rtn = false;
        if(groupViewModel == null || groupViewModel.isDelete() || !groupViewModel.isJoin()){
            rtn = true;
            ToastHelper.show(getString(R.string.edu_group_not_exist));
        }
        return rtn;
    }

    /**
     * Lock shared by addMembers and onBackClick.
     */
    private Object syncLock = new Object();

    private ArrayList<String> memberEmails = new ArrayList<>();

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(!isGroupUnavailable()) {
            switch (compoundButton.getId()) {
                case R.id.group_notification_set:
                    // A user change made while offline is reverted at once with a network error
                    // toast. Changes made by onResume skip this check because notifyFromServer is
                    // set.
                    if (!notifyFromServer && !HttpHelper.isNetworkAvailable(GroupMemberListActivity.this)) {
                        notificationToggle.setChecked(!notificationToggle.isChecked());
                        ToastHelper.show(getString(R.string.failed_network_error));
                    } else {
                        // skipNotifyCallback is false only right after the handler reverts a
                        // failed push. That one callback just resets it to true, so the revert is
                        // not pushed again.
                        if (!skipNotifyCallback) {
                            skipNotifyCallback = true;
                        } else {
                            if (!notifyFromServer) {
                                // The push result comes back through setGroupMessagePushComplete,
                                // and the handler then confirms or reverts the toggle.
                                contactController.pushGroupMessage(groupViewModel.getId(), groupViewModel.getServerId(), b, contactCallback);
                            } else {
                                notifyFromServer = false;
                            }
                        }
                    }
                    break;
                case R.id.message_stick_set:
                    if (groupViewModel != null) {
                        // A pin task still running is cancelled so the latest toggle state is the
                        // one that wins.
                        if (stickOnTopTask != null && stickOnTopTask.getStatus() == AsyncTask.Status.RUNNING) {
                            stickOnTopTask.cancel(true);
                        }
                        stickOnTopTask = new StickOnTopTask();
                        // Uses execute on API 12 and below, and executeOnExecutor with
                        // THREAD_POOL_EXECUTOR on newer versions.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            stickOnTopTask.execute(b);
                        } else {
                            stickOnTopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, b);
                        }
                    }
                    break;
                case R.id.group_save_to_contact_set:
                    // Same one-shot skip as the notification toggle. It is cleared after the
                    // handler reverts a failed grouptocontact request.
                    if (!skipContactCallback) {
                        skipContactCallback = true;
                    } else {
                        if (!saveToContactFromServer) {
                            // The checked state picks the request: checked sends grouptocontact
                            // and unchecked sends groupoutcontact. The loading dialog stays up
                            // until MSG_COMPLETE_OPERATE hides it.
                            showProgressDialog(b ? getString(R.string.edu_group_to_contacting) : getString(R.string.edu_group_remove_contact));
                            contactController.operateGroup(b ? "/v1/shisheng/grouptocontact"
                                    : "/v1/shisheng/groupoutcontact", groupViewModel, contactCallback);
                        } else {
                            saveToContactFromServer = false;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * True means normal handling. The handler sets it to false for exactly one toggle revert.
     */
    boolean skipNotifyCallback = true;

    /**
     * Same as skipNotifyCallback, for the save-to-contact toggle.
     */
    boolean skipContactCallback = true;

    /**
     * Writes the pin state off the UI thread. The toggle is not updated from the result.
     */
    class StickOnTopTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            // params[0] is the toggle's checked state at the moment the task was started.
            conversationModel.setConversationStickyOnTop(null, groupViewModel.getGroupMail(), params[0]);
            return null;
        }
    }

    /**
     * Each override stores what the controller delivered in an activity field and posts a message.
     * All UI work then runs in handler.
     */
    class ContactCallback extends ContactControllerCallback {
        @Override
        public void loadContactByGroup(ArrayList<ContactViewModel> list) {
            super.loadContactByGroup(list);
            // The full list is kept; trimming to memberLimit happens in the handler.
            contacts = list;
            handler.sendEmptyMessage(MSG_UPDATE_GROUP_MEMBER);
        }

        @Override
        public void setGroupMessagePushComplete(boolean success) {
            super.setGroupMessagePushComplete(success);
            groupMessagePushSuccess = success;
            handler.sendEmptyMessage(MSG_UPDATE_GROUP_NOTIFY_SETTING);
        }

        @Override
        public void operateCompletedToast(String msg, String reqUri, boolean success) {
            super.operateCompletedToast(msg, reqUri, success);
            // Wraps the flag, message and request path in one object, because the handler
            // dispatches on the path.
            GroupOperateResult result = new GroupOperateResult(success, msg, reqUri);
            Message message = new Message();
            message.what = MSG_COMPLETE_OPERATE;
            message.obj = result;
            handler.sendMessage(message);
        }

        @Override
        public void syncMemberCompleted(boolean success) {
            super.syncMemberCompleted(success);
                // Reads the synced group only for its member count. On failure it still posts
                // MSG_SYNC_MEMBER, so members load from local data.
                group = contactController.getGroup(groupViewModel.getId());//获取组成员数量
                handler.sendEmptyMessage(MSG_SYNC_MEMBER);
        }

        @Override
        public void syncError() {
            super.syncError();
            // A failed sync still triggers a local member load, so the grid is not left empty.
            handler.sendEmptyMessage(MSG_SYNC_MEMBER);
        }
    }


    /**
     * Created as a field during construction, so it handles messages on the main thread, where
     * views may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_GROUP_MEMBER:
                    // An empty or null list leaves the current adapter in place.
                    if(contacts != null && contacts.size() > 0){
                        ArrayList<ContactViewModel> showContactList = new ArrayList<ContactViewModel>();
                        // Copies at most memberLimit members. Example: with 10 members and
                        // memberLimit 4, entries 0 to 3 are shown; with 2 members, both are shown.
                        for(int i = 0; i < memberLimit; i ++){
                            if(i < contacts.size()){
                                showContactList.add(contacts.get(i));
                            }
                        }
                        // Type 4 adds the remove tile (master only) and then the add tile. Each of
                        // the three limits gives at most six tiles, e.g. 4 members, remove and
                        // add.
                        if(groupViewModel.getGroupType() == 4) {
                            if(isMasterMember) {
                                //先看群成员是否是公司群的创建者或者群主
                                ContactViewModel model = new ContactViewModel();
                                model.setRemove(true);
                                showContactList.add(model);
                            }
                            ContactViewModel addViewModel = new ContactViewModel();
                            addViewModel.setAdd(true);
                            showContactList.add(addViewModel);
                        }
                        // A new adapter is built on every update, with the master member id passed
                        // in.
                        memberAdapter = new GroupContactAdapter(GroupMemberListActivity.this, showContactList, false, groupViewModel.getMasterMemberId());
                        memberGrid.setAdapter(memberAdapter);
                    }
                    break;
                case MSG_UPDATE_GROUP_NOTIFY_SETTING:
                    ToastHelper.show(groupMessagePushSuccess ? getString(R.string.edu_set_success) : getString(R.string.edu_set_failed));
                    // On failure the toggle is flipped back with skipNotifyCallback cleared, so
                    // the revert is not pushed. On success the local reminder is set to the
                    // toggle's state.
                    if (!groupMessagePushSuccess) {
                        skipNotifyCallback = false;
                        notificationToggle.setChecked(!notificationToggle.isChecked());
                    } else {
                        if (!isGroupUnavailable()) {
                            conversationModel.setReminder(null, groupViewModel.getGroupMail(), notificationToggle.isChecked(), false);
                        }
                    }
                    break;
                case MSG_COMPLETE_OPERATE:
                    // Hides the loading dialog for every finished operation, before the result is
                    // checked.
                    hideProgressDialog();
                    GroupOperateResult result = (GroupOperateResult) msg.obj;
                    if(result != null){
                        if(result.isSuccess()){
                            // Quitting successfully leaves the page through onBackPressed.
                            if("/v1/shisheng/groupquit".equals(result.getRequestUri())){
                                ToastHelper.show(result.getToast());
                                onBackPressed();
                            } else if("/v1/shisheng/grouptocontact".equals(result.getRequestUri())
                                    || "/v1/shisheng/groupoutcontact".equals(result.getRequestUri())){
                                ToastHelper.show(result.getToast());
                            } else if("/v1/shisheng/groupmember".equals(result.getRequestUri())) {
                                ToastHelper.show(result.getToast());
                                //客户端限制群成员数量
                                if(!isGroupUnavailable()){
                                    // The same limits as in MSG_SYNC_MEMBER, reused by the handler
                                    // for this request.
                                    memberLimit = 6;
                                    if(groupViewModel.getGroupType() == 4) {
                                        memberLimit = 5;
                                        if(isMasterMember) {
                                            memberLimit = 4;
                                        }
                                    }
                                    contactController.loadContactsByGroupLimited(groupViewModel.getId(), contactCallback, 0);
                                }
                            }
                        } else{
                            ToastHelper.show(result.getToast());
                            // Only a failed grouptocontact flips the save-to-contact toggle back,
                            // with the skip flag cleared so the revert sends no request.
                            if("/v1/shisheng/grouptocontact".equals(result.getRequestUri())){
                                skipContactCallback = false;
                                saveToContactToggle.setChecked(!saveToContactToggle.isChecked());
                            }
                        }
                    }
                    break;
                case MSG_SYNC_MEMBER:
                    if(group != null){
                        // The count comes from the record fetched after a successful sync. When no
                        // sync ran, group stays null and the text is left unchanged.
                        memberCountText.setText(String.format(getString(R.string.edu_group_member_count), group.getMemeberCount()));
                    }
                    if(groupViewModel != null) {
                        // isMasterMember is worked out before memberLimit because the limit
                        // depends on it.
                        isMasterMember = contactController.hasSourceId(groupViewModel.getMasterMemberId());
                        //         默认成员显示为6
                        memberLimit = 6;
                        if (groupViewModel.getGroupType() == 4) {
                            //如果是公司群,显示为5
                            memberLimit = 5;
                            if (isMasterMember) {
                                //是群主则显示为4
                                memberLimit = 4;
                            }
                        }
                        // The load answers through loadContactByGroup, which posts
                        // MSG_UPDATE_GROUP_MEMBER to rebuild the grid with this limit.
                        contactController.loadContactsByGroupLimited(groupViewModel.getId(), contactCallback, 0);
                    }
                    break;
            }
        }
    };
}
