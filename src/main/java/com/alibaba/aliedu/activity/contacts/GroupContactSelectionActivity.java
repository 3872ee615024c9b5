/*
 * Lets the user pick contacts from school groups. Depending on a mode chosen in onCreate from the
 * launch extras, the picks are either returned as packed addresses or used to create a group chat
 * or to invite members into an existing group. Groups come either from a JSON snapshot cached in
 * shared preferences or from the contact controller, whose callbacks post messages to a
 * main-thread handler that builds the list. Tapping a group opens a per-group contact picker; its
 * result updates the group's select type, its root row and a horizontal strip of chosen entries,
 * after which the handler recomputes the total shown on the save button. Saving either returns the
 * addresses at once or resolves them on a background task and sends a create or invite request,
 * whose outcome comes back through the same handler.
 */
package com.alibaba.aliedu.activity.contacts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.SlideView;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.connect.NetworkUtils;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ContactListView;
import com.alibaba.aliedu.view.HorizontalListView;
import com.alibaba.aliedu.view.LoadingDialog;
import com.android.emailcommon.mail.Address;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GroupContactSelectionActivity
 * 1. choose group or choose contacts in a group
 * 2. create group
 */
public class GroupContactSelectionActivity extends ContactsBaseActivity implements View.OnClickListener,
        SlideView.Callback {
    private SlideView slideView;
    private ContactListView contactListView;
    private ListView listView;
    private TextView cancelView;
    private TextView saveTipView;
    private TextView titleView;

    private ContactController contactController;
    private ArrayList<Account> accounts;
    private ArrayList<GroupViewModel> groups;
    private HorizontalListView horizontalListView;
    private HorizontalContactAdapter horizontalAdapter;

    /**
     * Contacts chosen inside each group, keyed by group id; filled from picker results and from
     * the restored snapshot, and handed back to the picker when that group is partly selected.
     */
    private HashMap<Long, ArrayList<ContactViewModel>> groupContactsCache = new HashMap<Long, ArrayList<ContactViewModel>>();

    /**
     * Group id and list position of the row last opened in the picker; onActivityResult relies on
     * them to know which group the returned selection belongs to.
     */
    private long clickedGroupId;
    private int clickedPosition;
    /**
     * Preselected addresses from the launch extra, split on ';'. In select mode they mark groups
     * when the list loads; in invite mode they count as existing members and are dropped from the
     * invite list.
     */
    private String[] selectedEmails;
    private String currentEmail;
    private String chatEmail;

    /**
     * Holds one of the three MODE_ values below; set once in onCreate and read by loading, by the
     * group list flags and by save handling.
     */
    private int mode;
    private final static int MODE_SELECT = 1;
    private final static int MODE_CREATE = 2;
    private final static int MODE_INVITE = 3;

    private GroupViewModelAdapter groupAdapter;

    /**
     * Latest sum of strip entry counts computed by MSG_UPDATE_COUNT; returned as
     * EXTRA_MEMBER_COUNT in select mode.
     */
    private int selectedCount;
    private Dialog loadingDialog;
    private String titleText;
    private String domainId;
    /**
     * Resolved recipients, written by GroupSubmitTask on its worker thread and read by the handler
     * after MSG_MEMBERS_READY; where a single entry is used, the handler splits it on ';' and uses
     * its fields.
     */
    private ArrayList<String> pendingEmails;
    public static final String LAST_GROUP_LIST_CACHE = "last_group_list_cache";

    /**
     * Request code from the launch extras; when it equals INVITE_REQUEST_CODE the screen switches
     * into invite mode.
     */
    private int requestCode;
    public static final int INVITE_REQUEST_CODE = 200;
    private static final String EXTRA_EMAIL_LIST = "email_list";
    public static final String EXTRA_PACKED_ADDRESSES = "PACKED_ADDRESSES_STRING";
    public static final String EXTRA_MEMBER_COUNT = "MEMBER_COUNT";
    public static final String EXTRA_RELATION_MASK = "extra_relation_mask";
    private static final String EXTRA_IS_GROUP_CHAT = "is_group_chat";
    private static final String EXTRA_REQUEST_CODE = "request_code";
    private static final String EXTRA_CHAT_EMAIL = "chat_email";
    private static final String EXTRA_CURRENT_EMAIL = "current_email";
    public static final String GROUP_SERVER_ID = "group_server_id";
    /**
     * The what codes used by the handler below; REQUEST_SELECT_GROUP sits among them but serves as
     * the activity request code for the group picker.
     */
    private static final int MSG_LOAD_GROUPS = 100;
    private static final int REQUEST_SELECT_GROUP = 110;
    private static final int MSG_UPDATE_SELECTION = 115;
    private static final int MSG_ERROR = 114;
    private static final int MSG_OPERATION_DONE = 113;
    private static final int MSG_MEMBERS_READY = 112;
    private static final int MSG_UPDATE_COUNT = 111;

    private Account selectedAccount;
    private String groupServerId;
    private int extraSelectedCount = 0;
    private boolean isGroupChat;
    /**
     * Entries shown in the horizontal strip, one per selected group: the group address as name,
     * the number of chosen people as count, the select type as group type, and the group's list
     * position stored through setMemberCount.
     */
    private ArrayList<ContactEntry> selectedItems = new ArrayList<ContactEntry>();

    /**
     * One callback object shared by every controller request in this screen; see
     * ContactSyncListener.
     */
    ContactControllerCallback contactListener = new ContactSyncListener();

    /**
     * Builds an intent for select mode without starting it; emails is a ';'-separated list that
     * onCreate splits into selectedEmails.
     */
    public static Intent createIntent(Context context, String emails) {
        Intent intent = new Intent(context, GroupContactSelectionActivity.class);
        if (!TextUtils.isEmpty(emails)) {
            intent.putExtra(EXTRA_EMAIL_LIST, emails);
        }
        return intent;
    }

    /**
     * Opens create mode with no chat partner or account preset, so onCreate falls back to the
     * school chooser.
     */
    public static void launch(Context context) {
        launchGroupChat(context, null, null);
    }

    /**
     * Starts create mode, since is_group_chat is always set. chatEmail, when given, is added as a
     * member on save if its ';' split yields two fields, and currentEmail picks the account and
     * skips the school chooser. The screen is started with startActivity, so no result is
     * delivered.
     */
    public static void launchGroupChat(Context context, String chatEmail, String currentEmail) {
        Intent intent = new Intent(context, GroupContactSelectionActivity.class);
        if (!TextUtils.isEmpty(chatEmail)) {
            intent.putExtra(EXTRA_CHAT_EMAIL, chatEmail);
        }

        if (!TextUtils.isEmpty(currentEmail)) {
            intent.putExtra(EXTRA_CURRENT_EMAIL, currentEmail);
        }
        intent.putExtra(EXTRA_IS_GROUP_CHAT, true);
        context.startActivity(intent);
    }

    /**
     * Select mode for a caller that wants the packed addresses back; requestCode serves both as
     * the activity request code and as the extra that onCreate compares with INVITE_REQUEST_CODE.
     */
    public static void startForResult(Activity parentActivity, final String emails, final int requestCode) {
        Intent i = new Intent(parentActivity, GroupContactSelectionActivity.class);

        if (!TextUtils.isEmpty(emails)) {
            i.putExtra(EXTRA_EMAIL_LIST, emails);
        }
        i.putExtra(EXTRA_REQUEST_CODE, requestCode);
        parentActivity.startActivityForResult(i, requestCode);
    }

    /**
     * Same as startForResult plus the group's server id; the argument named resultCode is used as
     * the request code, so passing INVITE_REQUEST_CODE opens invite mode for that group.
     */
    public static void startForResultWithGroup(Activity parentActivity, final String emails, final String groupId,
            final int resultCode) {
        Intent i = new Intent(parentActivity, GroupContactSelectionActivity.class);

        if (!TextUtils.isEmpty(emails)) {
            i.putExtra(EXTRA_EMAIL_LIST, emails);
        }

        if (!TextUtils.isEmpty(groupId)) {
            i.putExtra(GROUP_SERVER_ID, groupId);
        }
        i.putExtra(EXTRA_REQUEST_CODE, resultCode);
        parentActivity.startActivityForResult(i, resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(GroupContactSelectionActivity.class.getSimpleName());
        // Slides in from the bottom; onBackPressed plays the matching exit.
        overridePendingTransition(R.anim.enter_bottom, R.anim.no_slide);
        setContentView(R.layout.group_contact_selection);


        slideView = (SlideView) findViewById(R.id.slide_view);
        slideView.setCallback(this);
        contactListView = (ContactListView) findViewById(R.id.contact_listview);
        listView = contactListView.getListView();
        cancelView = (TextView) findViewById(R.id.cancel);
        saveTipView = (TextView) findViewById(R.id.save_tip);
        titleView = (TextView) findViewById(R.id.top_title);
        horizontalListView = (HorizontalListView) findViewById(R.id.horizon_list);
        cancelView.setOnClickListener(this);
        saveTipView.setOnClickListener(this);
        contactController = ContactController.getInstance(this);
        // Default mode; the extras read below may raise it to create or invite.
        mode = MODE_SELECT;
        titleText = getString(R.string.contact_selection_title);
        if (getIntent() != null) {
            String emails = getIntent().getStringExtra(EXTRA_EMAIL_LIST);
            if (!TextUtils.isEmpty(emails)) {
                selectedEmails = emails.split(";");
            }

            // Without this extra isGroupChat stays false, so the true default only applies when
            // hasExtra has already passed.
            if (getIntent().hasExtra(EXTRA_IS_GROUP_CHAT)) {
                isGroupChat = getIntent().getBooleanExtra(EXTRA_IS_GROUP_CHAT, true);
            }

            if (getIntent().hasExtra(EXTRA_CHAT_EMAIL)) {
                chatEmail = getIntent().getStringExtra(EXTRA_CHAT_EMAIL);
            }

            if (getIntent().hasExtra(EXTRA_CURRENT_EMAIL)) {
                currentEmail = getIntent().getStringExtra(EXTRA_CURRENT_EMAIL);
            }

            if (getIntent().hasExtra(EXTRA_REQUEST_CODE)) {
                requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
            }

            if (getIntent().hasExtra(GROUP_SERVER_ID)) {
                groupServerId = getIntent().getStringExtra(GROUP_SERVER_ID);
            }
        }

        // Create mode overrides select, and the invite check below overrides both.
        if (isGroupChat) {
            titleText = getString(R.string.edu_group_create_tip);
            mode = MODE_CREATE;
        }

        // Invite mode resolves both domain and account from the group server id, so it never shows
        // the school chooser.
        if (requestCode == INVITE_REQUEST_CODE) {
            titleText = getString(R.string.edu_group_invite_tip);
            domainId = contactController.getDomainIdByServerId(groupServerId);
            selectedAccount = contactController.findAccountByMailName(groupServerId, false);

            mode = MODE_INVITE;
        }

        // The cached snapshot is reused only in select mode and only when the caller preselected
        // addresses, so an earlier partial selection can be shown again.
        if (selectedEmails != null && selectedEmails.length > 0 && mode == MODE_SELECT) {
            groups = restoreGroupsCache();
        }

        // Without a usable snapshot an account must be found: from currentEmail if it names a
        // known account, otherwise through the school chooser; invite mode already has both.
        if (groups == null || groups.size() == 0) {
            if (mode != MODE_INVITE) {
                if (TextUtils.isEmpty(currentEmail)) {
                    showSchoolChooser();
                } else {
                    selectedAccount = contactController.getAccountByName(currentEmail);
                    if (selectedAccount != null) {
                        domainId = selectedAccount.getDomainId();
                        loadGroupsForDomain();
                    } else {
                        showSchoolChooser();
                    }
                }
            } else {
                loadGroupsForDomain();
            }

        } else {
            // Snapshot path: the domain comes from the first group, and the list is built straight
            // from the cache without any sync.
            domainId = groups.get(0).getDomainId();
            handler.sendEmptyMessage(MSG_LOAD_GROUPS);
        }

        // The strip adapter wraps selectedItems itself, so later edits to that list appear after
        // notifyDataSetChanged.
        horizontalAdapter = new HorizontalContactAdapter(this, selectedItems);
        horizontalListView.setAdapter(horizontalAdapter);
    }


    /**
     * Lists accounts per domain, with the flag true in create mode. With exactly one account its
     * groups load at once; with several, the list shows schools and waits for schoolClickListener;
     * with none, nothing further happens.
     */
    private void showSchoolChooser() {
        accounts = contactController.getAccountsPerDomain(mode == MODE_CREATE);
        if (accounts != null && accounts.size() > 0) {
            if (accounts.size() == 1) {
                domainId = accounts.get(0).getDomainId();
                selectedAccount = accounts.get(0);
                loadGroupsForDomain();
            } else {
                titleView.setText("请选择一个学校");
                SchoolListAdapter schoolAdapter = new SchoolListAdapter(this, accounts);
                listView.setAdapter(schoolAdapter);
                listView.setOnItemClickListener(schoolClickListener);
                contactListView.hideEmptyView();
            }
        }
    }


    /**
     * Online, a full sync starts and ContactSyncListener ends it by loading groups; offline,
     * groups load straight from local data with the same callback.
     */
    private void loadGroupsForDomain() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            contactController.syncAccount(contactListener, domainId);
        } else {
            contactController.loadGroupsByDomain(contactListener, domainId, false, mode == MODE_SELECT, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows a waiting dialog, which MSG_LOAD_GROUPS dismisses once the list is handled, then loads
     * the tapped school's groups.
     */
    AdapterView.OnItemClickListener schoolClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            loadingDialog = LoadingDialog.createLoadingDialog(GroupContactSelectionActivity.this, "请稍等...");
            loadingDialog.show();
            selectedAccount = (Account) parent.getItemAtPosition(position);
            if (selectedAccount != null) {
                domainId = selectedAccount.getDomainId();
                loadGroupsForDomain();
            } else {
                ToastHelper.show("学校信息错误");
            }
        }
    };

    /**
     * Posts the dismiss to the UI thread so that callers on other threads can use it; a null
     * dialog is skipped.
     */
    private void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Root rows act as headers and do not open; any other row starts the per-group picker and
     * first remembers its position and id for onActivityResult.
     */
    AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            GroupViewModel model = groups.get(position);

            if (model != null && !model.isRoot()) {
                clickedPosition = position;
                clickedGroupId = model.getId();
                Intent intent = CompusContactListActivity.buildIntent(GroupContactSelectionActivity.this, model.getTitle(), model.getId(), true, false, mode == MODE_INVITE || mode == MODE_CREATE, false);
                // Extras given to the picker: the current select type, the group's cached contacts
                // when it is partly selected (type 2), the strip entries, the existing members in
                // invite mode, and the row position.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    bundle.putInt("group_selection_type", model.getSelectType());

                    if (model.getSelectType() == 2 && groupContactsCache.containsKey(clickedGroupId)) {
                        ArrayList<ContactViewModel> cacheList = groupContactsCache.get(clickedGroupId);
                        bundle.putSerializable("group_selection_data", cacheList);
                    }
                    bundle.putSerializable("group_horizontal_data", selectedItems);
                    if (mode == MODE_INVITE) {
                        bundle.putSerializable("group_chat_selected", selectedEmails);
                    }
                    bundle.putInt("position", position);
                    intent.putExtras(bundle);
                }
                startActivityForResult(intent, REQUEST_SELECT_GROUP);
            }

        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_GROUP) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Defaults to 1 when missing. Across this screen, type 1 means nothing chosen,
                    // 2 some contacts chosen and 3 the whole group, as the save code shows.
                    int selectionType = data.getIntExtra("group_selection_type", 1);

                    ArrayList<ContactViewModel> selectedContacts = (ArrayList<ContactViewModel>) data.getSerializableExtra("group_selection_data");
                    // The returned contacts replace both the cache entry and the row's own
                    // selection.
                    groupContactsCache.put(clickedGroupId, selectedContacts);
                    groups.get(clickedPosition).setSelectType(selectionType);
                    groups.get(clickedPosition).setSelectContacts(selectedContacts);

                    GroupViewModel selectModel = groups.get(clickedPosition);

                    // Looks for an existing strip entry for this group, matched by group address
                    // and entry type 2.
                    ContactEntry removeItem = null;
                    for (ContactEntry item : selectedItems) {
                        if (item.getName().equals(selectModel.getGroupMail()) && item.getType() == 2) {
                            removeItem = item;
                            break;
                        }
                    }

                    // Whole group chosen: the root of the same group type becomes 3 only if every
                    // child is 3, else 2. Example: a root with three children, two at 3 and one at
                    // 1, gives children 3 and selectAll 2, so the root becomes 2.
                    if (selectionType == 3) {
                        int selectAll = 0;
                        int children = 0;
                        // rootPos stays 0 if no root shares the group type.
                        int rootPos = 0;
                        for (int i = 0; i < groups.size(); i++) {
                            if (groups.get(i).getGroupType() == selectModel.getGroupType()) {
                                if (groups.get(i).isRoot()) {
                                    rootPos = i;
                                } else {
                                    children++;
                                    if (groups.get(i).getSelectType() == 3) {
                                        selectAll++;
                                    }
                                }
                            }
                        }

                        if (children == selectAll) {
                            groups.get(rootPos).setSelectType(3);
                        } else {
                            groups.get(rootPos).setSelectType(2);
                        }

                        // A new entry counts the returned contacts and stores the row position
                        // through setMemberCount; when an entry for this address already exists,
                        // only its count is refreshed.
                        ContactEntry item = new ContactEntry(2, selectedContacts.size(),
                                selectModel.getGroupMail());
                        item.setGroupType(selectionType);
                        item.setMemberCount(clickedPosition);
                        if (removeItem != null) {
                            for (ContactEntry e : selectedItems) {
                                if (e.getName().equals(item.getName())) {
                                    e.setCount(item.getCount());
                                }
                            }
                        } else {
                            selectedItems.add(item);
                        }
                    } else if (selectionType == 1) {
                        if (removeItem != null) {
                            selectedItems.remove(removeItem);
                        }
                        int selectNone = 0;
                        int children = 0;
                        int rootPos = 0;
                        for (int i = 0; i < groups.size(); i++) {
                            if (groups.get(i).getGroupType() == selectModel.getGroupType()) {
                                if (groups.get(i).isRoot()) {
                                    rootPos = i;
                                } else {
                                    children++;
                                    if (groups.get(i).getSelectType() == 1) {
                                        selectNone++;
                                    }
                                }
                            }
                        }

                        if (children == selectNone) {
                            groups.get(rootPos).setSelectType(1);
                        } else {
                            groups.get(rootPos).setSelectType(2);
                        }
                    } else if (selectionType == 2) {
                        int rootPos = 0;
                        for (int i = 0; i < groups.size(); i++) {
                            if (groups.get(i).getGroupType() == selectModel.getGroupType()) {
                                if (groups.get(i).isRoot()) {
                                    rootPos = i;
                                    break;
                                }
                            }
                        }

                        if (selectModel != null && selectModel.getSelectContacts() != null && selectModel.getSelectContacts().size() > 0) {
                            ContactEntry item = new ContactEntry(2, selectModel.getSelectContacts() != null ? selectModel.getSelectContacts().size() : 0,
                                    selectModel.getGroupMail());
                            item.setGroupType(selectionType);
                            item.setMemberCount(clickedPosition);
                            if (removeItem != null) {
                                for (ContactEntry e : selectedItems) {
                                    if (e.getName().equals(item.getName())) {
                                        e.setCount(item.getCount());
                                    }
                                }
                            } else {
                                selectedItems.add(item);
                            }

                        }

                        groups.get(rootPos).setSelectType(2);
                    }

                    // Recomputes the save button total through the handler, then redraws both
                    // lists.
                    contactSelectListener.onSelectionChanged();
                    groupAdapter.notifyDataSetChanged();
                    horizontalAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adapter hook: any check change in the group list triggers a recount of the total.
     */
    GroupViewModelAdapter.ContactSelectListener contactSelectListener = new GroupViewModelAdapter.ContactSelectListener() {
        @Override
        public void onSelectionChanged() {
            handler.sendEmptyMessage(MSG_UPDATE_COUNT);
        }
    };


    /**
     * Sends entry lists to the handler as MSG_UPDATE_SELECTION, so the merge runs on the handler's
     * thread whichever thread makes the call.
     */
    ContactHorizontalListener selectionListener = new ContactHorizontalListener() {
        @Override
        public void onContactsLoaded(ArrayList<ContactEntry> obj) {
            Message msg = new Message();
            msg.what = MSG_UPDATE_SELECTION;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    };


    /**
     * Created with the activity on the UI thread, so every case below runs there; controller and
     * task callbacks reach the views only by posting messages here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Marks preselected addresses. A group whose own address matches becomes 3, and a
                // group with a chosen contact that matches becomes 2; the scan stops once the
                // number of matches equals the number of addresses.
                case MSG_LOAD_GROUPS:
                    if (groups != null && groups.size() > 0) {
                        contactListView.hideEmptyView();

                        // Example: with two preselected addresses, if the first group matches on
                        // its own address (count 1) and the second has one matching contact (count
                        // 2), the loop stops after the second group.
                        int count = 0;
                        if (selectedEmails != null && selectedEmails.length > 0) {
                            for (GroupViewModel group : groups) {
                                for (String email : selectedEmails) {
                                    if (email.equals(group.getGroupMail())) {
                                        count++;
                                        group.setSelectType(3);
                                        break;
                                    }
                                }

                                // A contact match is checked after the group-address match and
                                // overrides it, leaving the group at 2.
                                if (group.getSelectContacts() != null && group.getSelectContacts().size() > 0) {
                                    for (ContactViewModel childContact : group.getSelectContacts()) {
                                        for (String email : selectedEmails) {
                                            if (email.equals(childContact.getEmail())) {
                                                count++;
                                                group.setSelectType(2);
                                                break;
                                            }
                                        }

                                    }
                                }

                                if (selectedEmails.length == count) {
                                    break;
                                }
                            }


                        }

                        // Hidden groups are included for create and invite, and filtering is
                        // enabled only in select mode.
                        groupAdapter = new GroupViewModelAdapter(GroupContactSelectionActivity.this, groups, true);
                        groupAdapter.setSelectListener(contactSelectListener);
                        groupAdapter.setHorizontalListener(selectionListener);
                        groupAdapter.setIncludeHidden(mode == MODE_INVITE || mode == MODE_CREATE);
                        groupAdapter.setEnableFilter(mode == MODE_SELECT);
                        listView.setAdapter(groupAdapter);
                        listView.setOnItemClickListener(groupClickListener);
                        titleView.setText(titleText);

                        // if has selected members, load the select sub contacts.
                        for (int i = 0; i < groups.size(); i++) {
                            final GroupViewModel group = groups.get(i);
                            // Only groups that start partly or fully chosen are loaded; each load
                            // adds a strip entry holding the loaded contact count and the row
                            // index, then posts the whole strip for merging.
                            if (group.getSelectType() != 1) {
                                final int groupIndex = i;
                                contactController.loadGroupContactsWithMaster(group.getId(), new ContactControllerCallback() {
                                    @Override
                                    public void loadContactByGroup(ArrayList<ContactViewModel> contacts) {
                                        super.loadContactByGroup(contacts);

                                        ContactEntry entry = new ContactEntry(2, contacts.size(),
                                                group.getGroupMail());

                                        // Entries without a group address are not added, but the
                                        // merge is still posted.
                                        if (!TextUtils.isEmpty(entry.getName())) {
                                            entry.setGroupType(group.getSelectType());
                                            entry.setMemberCount(groupIndex);
                                            selectedItems.add(entry);
                                        }

                                        selectionListener.onContactsLoaded(selectedItems);
                                    }
                                }, mode == MODE_SELECT, false, (mode == MODE_INVITE || mode == MODE_CREATE));
                            }
                        }

                    } else {
                        contactListView.showEmptyView();
                    }
                    // Closes the dialog opened by schoolClickListener, whether or not any groups
                    // were found.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
                // Reached after GroupSubmitTask has resolved the chosen addresses into
                // pendingEmails.
                case MSG_MEMBERS_READY:
                    if (mode == MODE_CREATE) {
                        // In create mode the chat partner's second ';' field is added as a member,
                        // but only when the list is non-empty and does not already hold the full
                        // chatEmail string.
                        if (!TextUtils.isEmpty(chatEmail) && pendingEmails != null && pendingEmails.size() > 0) {
                            if (!pendingEmails.contains(chatEmail)) {
                                String[] splitChat = chatEmail.split(";");
                                if (splitChat != null && splitChat.length == 2) {
                                    pendingEmails.add(splitChat[1]);
                                }
                            }
                        }

                        if (pendingEmails != null && pendingEmails.size() != 0) {
                            // With one member no group is created: the chat with that person opens
                            // directly using both ';' fields of the entry, and the screen closes.
                            if (pendingEmails.size() == 1) {
                                dismissLoading();
                                String[] split = pendingEmails.get(0).split(";");
                                AliEduController.getInstance(GroupContactSelectionActivity.this).postEvent(
                                        AliEduController.EventType.OPEN_CHAT, null, null, split[1], split[0]);
                                onBackPressed();
                            } else if (pendingEmails.size() > 100) {
                                saveTipView.setEnabled(true);
                                dismissLoading();
                                ToastHelper.show(getString(R.string.edu_group_member_too_large));
                            } else {
                                contactController.requestGroupOperation("/v1/shisheng/groupcreate",
                                        selectedAccount, null, pendingEmails, contactListener);
                            }

                        } else {
                            saveTipView.setEnabled(true);
                            dismissLoading();
                            ToastHelper.show(getString(R.string.edu_group_chat_user_is_null));
                        }

                    }

                    // Invite mode drops anyone already listed in selectedEmails before sending,
                    // and shows a no-member toast if nobody remains.
                    if (mode == MODE_INVITE) {
                        if (pendingEmails != null && pendingEmails.size() != 0) {
                            // A lone entry is first reduced to its second ';' field so that it can
                            // be compared with selectedEmails.
                            if (pendingEmails.size() == 1) {
                                dismissLoading();
                                String[] split = pendingEmails.get(0).split(";");
                                pendingEmails.remove(0);
                                pendingEmails.add(split[1]);

                                // remove other existing members.
                                if (selectedEmails != null && selectedEmails.length > 0) {
                                    for (String email : selectedEmails) {
                                        if (pendingEmails.contains(email)) {
                                            pendingEmails.remove(email);
                                        }
                                    }

                                }

                                if (pendingEmails != null && pendingEmails.size() != 0) {
                                    contactController.requestGroupOperation("/v1/shisheng/groupinvite",
                                            selectedAccount, groupServerId, pendingEmails, contactListener);
                                } else {
                                    saveTipView.setEnabled(true);
                                    ToastHelper.show(getString(R.string.edu_group_chat_no_member));
                                }

                            } else {
                                // remove other existing members.
                                if (selectedEmails != null) {
                                    for (String email : selectedEmails) {
                                        if (pendingEmails.contains(email)) {
                                            pendingEmails.remove(email);
                                        }
                                    }

                                }

                                if (pendingEmails != null && pendingEmails.size() != 0) {
                                    contactController.requestGroupOperation("/v1/shisheng/groupinvite",
                                            selectedAccount, groupServerId, pendingEmails, contactListener);
                                } else {
                                    dismissLoading();
                                    saveTipView.setEnabled(true);
                                    ToastHelper.show(getString(R.string.edu_group_chat_no_member));
                                }
                            }
                        } else {
                            dismissLoading();
                            saveTipView.setEnabled(true);
                            ToastHelper.show(getString(R.string.edu_group_chat_no_member));
                        }
                    }
                    break;
                case MSG_OPERATION_DONE:
                    // Create success: the message is expected to hold two ';' fields, which open
                    // the new chat; the screen closes even when they are absent.
                    if (mode == MODE_CREATE) {
                        dismissLoading();
                        String[] split = ((String) msg.obj).split(";");
                        if (split != null && split.length == 2) {
                            AliEduController.getInstance(GroupContactSelectionActivity.this).postEvent(
                                    AliEduController.EventType.OPEN_CHAT, null, null, split[1], split[0]);
                        }
                        onBackPressed();
                    }

                    // Invite success waits 1.5 seconds on a Timer thread, then returns RESULT_OK
                    // to the caller on the UI thread and closes the screen.
                    if (mode == MODE_INVITE) {
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        setResult(RESULT_OK);
                                        onBackPressed();
                                    }
                                });
                            }
                        }, 1500);

                    }
                    break;

                // Any failure shows the controller's message and enables the save button again.
                case MSG_ERROR:
                    dismissLoading();
                    saveTipView.setEnabled(true);
                    ToastHelper.show((String) msg.obj);
                    break;

                // Merges entries into the strip by stored row position: a matching entry of type 1
                // is removed, any other matching entry has its count updated, and unmatched
                // entries that are not type 1 are appended.
                case MSG_UPDATE_SELECTION:
                    ArrayList<ContactEntry> entrys = (ArrayList<ContactEntry>) msg.obj;
                    for (ContactEntry entry : entrys) {
                        boolean found = false;
                        for (ContactEntry item : selectedItems) {
                            if (entry.getMemberCount() == item.getMemberCount()) {
                                if (entry.getGroupType() != 1) {
                                    item.setCount(entry.getCount());
                                    found = true;
                                } else {
                                    selectedItems.remove(item);
                                    found = true;
                                }
                                break;
                            }
                        }
                        if (!found && entry.getGroupType() != 1) {
                            selectedItems.add(entry);
                        }
                    }
                    horizontalAdapter.notifyDataSetChanged();
                    groupAdapter.notifyDataSetChanged();
                    handler.sendEmptyMessage(MSG_UPDATE_COUNT);
                    break;

                // Totals the counts of all strip entries; 0 shows the plain save label, otherwise
                // the label with the number, so two entries counting 3 and 5 show 8.
                case MSG_UPDATE_COUNT:
                    int sum = 0;
                    for (ContactEntry entry : selectedItems) {
                        sum += entry.getCount();
                    }
                    if (sum == 0) {
                        saveTipView.setText(getString(R.string.contact_selection_save));
                    } else {
                        saveTipView.setText(String.format(getString(R.string.contact_selection_save_num), sum));
                    }
                    selectedCount = sum;
                    break;
                default:
                    break;
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        // Cancel returns RESULT_CANCELED; save gathers addresses from non-root groups and either
        // returns them or starts a create or invite.
        switch (v.getId()) {
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                onBackPressed();
                break;
            case R.id.save_tip:
                // Disabled to block repeated saves; the error and no-member paths enable it again,
                // while the success paths close the screen.
                saveTipView.setEnabled(false);
                Intent data = new Intent();
                Collection<Address> addresses = new ArrayList<Address>();
                if (groups != null) {
                    for (GroupViewModel model : groups) {
                        if (model == null || model.isRoot()) {
                            continue;
                        }
                        // A whole group contributes its group address with its title as name; a
                        // partly selected group contributes each chosen contact instead.
                        if (model.getSelectType() == 3) {
                            Address entry = new Address(model.getGroupMail(), model.getTitle());
                            addresses.add(entry);
                        } else if (model.getSelectType() == 2) {
                            if (model.getSelectContacts() != null && model.getSelectContacts().size() > 0) {
                                for (ContactViewModel contact : model.getSelectContacts()) {
                                    Address entry = new Address(contact.getEmail(), contact.getDisplayName());
                                    addresses.add(entry);
                                }
                            }
                            extraSelectedCount = extraSelectedCount + (model.getSelectContacts() != null ? model.getSelectContacts().size() : 0);
                        }
                    }

                }

                // Stores the group list snapshot in every mode; a later select-mode launch with
                // preselected addresses restores it.
                saveGroupsCache(groups);
                Address[] items = addresses.toArray(new Address[addresses.size()]);

                if (mode == MODE_CREATE || mode == MODE_INVITE) {
                    loadingDialog = LoadingDialog.createLoadingDialog(this, isGroupChat ?
                            getString(R.string.edu_group_creating) : getString(R.string.edu_group_inviting));
                    loadingDialog.show();
                    // Recipients are resolved off the UI thread; on newer platforms the thread
                    // pool executor lets this task run alongside other tasks.
                    GroupSubmitTask task = new GroupSubmitTask();
                    if (Build.VERSION.SDK_INT <= 12) {
                        task.execute(new Address[][]{items});
                    } else {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Address[][]{items});
                    }
                } else {
                    // Select mode returns the packed addresses together with the displayed total
                    // in the result intent.
                    String packed = Address.pack(items);
                    Log.v("selection", "selection=" + packed);
                    data.putExtra(EXTRA_PACKED_ADDRESSES, packed);
                    data.putExtra(EXTRA_MEMBER_COUNT, selectedCount);
                    setResult(RESULT_OK, data);
                    onBackPressed();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Finishes with the exit animation that mirrors the enter animation set in onCreate.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.no_slide, R.anim.exit_top);
    }


    /**
     * Sliding is allowed at any point on the screen.
     */
    @Override
    public boolean canSlide(float rawX, float rawY) {
        return true;
    }

    @Override
    public void onSlideStart() {

    }

    /**
     * Closes the screen once the slide view itself has been dismissed.
     */
    @Override
    public void onViewDissmissed(View view) {
        if (view instanceof SlideView) {
            onBackPressed();
        }
    }

    /**
     * Drives loading. Group sync completion starts syncGroupsByAccountName, member sync completion
     * or a sync error loads groups from local data, and loadGroupOfTeacher stores the list and
     * posts MSG_LOAD_GROUPS. Operation results become MSG_OPERATION_DONE or MSG_ERROR, with the
     * message attached.
     */
    class ContactSyncListener extends ContactControllerCallback {
        @Override
        public void loadGroupOfTeacher(ArrayList<GroupViewModel> groupViewModels) {
            super.loadGroupOfTeacher(groupViewModels);
            // Replaces the current list; the handler then rebuilds the adapter from it.
            groups = groupViewModels;
            handler.sendEmptyMessage(MSG_LOAD_GROUPS);
        }

        @Override
        public void syncGroupCompleted(boolean successful) {
            super.syncGroupCompleted(successful);
            contactController.syncGroupsByAccountName(domainId, false, true, contactListener);
        }

        @Override
        public void syncMemberCompleted(boolean successful) {
            super.syncMemberCompleted(successful);
            contactController.loadGroupsByDomain(contactListener, domainId, false, mode == MODE_SELECT, false);
        }

        @Override
        public void syncError() {
            super.syncError();
            // A failed sync still shows whatever groups are stored locally.
            contactController.loadGroupsByDomain(contactListener, domainId, false, mode == MODE_SELECT, false);

        }

        @Override
        public void loadNotificationMessageTo(String notification) {
            super.loadNotificationMessageTo(notification);
            Log.v("selection", "selection notification=" + notification);

        }

        @Override
        public void operateCompletedToast(String channel, String message, boolean result) {
            super.operateCompletedToast(channel, message, result);
            Message msg = new Message();
            if (result) {
                msg.what = MSG_OPERATION_DONE;
            } else {
                msg.what = MSG_ERROR;
            }
            msg.obj = message;
            handler.sendMessage(msg);
        }
    }

    /**
     * Resolves the chosen addresses into pendingEmails on a worker thread, then hands control to
     * the handler.
     */
    class GroupSubmitTask extends com.android.emailcommon.utility.AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return submitMembers((Address[][]) params);
        }

        /**
         * params[0] is the single address array passed in by onClick.
         */
        protected Void submitMembers(Address[]... params) {
            pendingEmails = contactController.resolveRecipients(params[0]);
            handler.sendEmptyMessage(MSG_MEMBERS_READY);
            return null;
        }
    }

    /**
     * Serializes the groups field with Gson into the sp_contacts preferences; commit writes
     * synchronously on the calling thread, here the UI thread.
     */
    private void saveGroupsCache(ArrayList<GroupViewModel> modals) {
        String json = new Gson().toJson(groups);
        getSharedPreferences("sp_contacts", 0).edit().putString(LAST_GROUP_LIST_CACHE, json).commit();
    }

    /**
     * Rebuilds the list from that JSON and returns null when nothing was stored; on a parse error
     * it returns the groups read before the failure. Only root rows keep their stored select type,
     * while other rows are marked again by MSG_LOAD_GROUPS from selectedEmails. Each row's stored
     * contacts also refill groupContactsCache under its id.
     */
    private ArrayList<GroupViewModel> restoreGroupsCache() {
        String groups = getSharedPreferences("sp_contacts", 0).getString(LAST_GROUP_LIST_CACHE, "");
        if (TextUtils.isEmpty(groups)) {
            return null;
        }

        ArrayList<GroupViewModel> list = new ArrayList<GroupViewModel>();
        try {
            JSONArray array = new JSONArray(groups);
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String title = array.getJSONObject(i).optString("title");
                    boolean isRoot = array.getJSONObject(i).optBoolean("isRoot");
                    long id = array.getJSONObject(i).optLong("Id");
                    int select = array.getJSONObject(i).optInt("selectType");
                    int groutType = array.getJSONObject(i).optInt("groupType");
                    String groupMail = array.getJSONObject(i).optString("groupMail");
                    GroupViewModel item = new GroupViewModel(title, groupMail, groutType, isRoot);
                    item.setSortKey(array.getJSONObject(i).optString("sortKey"));
                    if (isRoot) {
                        item.setSelectType(select);
                    }
                    item.setId(id);


                    JSONArray contactArray = array.getJSONObject(i).optJSONArray("selectContacts");
                    if (contactArray != null && contactArray.length() > 0) {
                        ArrayList<ContactViewModel> contacts = new ArrayList<ContactViewModel>();
                        for (int j = 0; j < contactArray.length(); j++) {
                            JSONObject obj = contactArray.getJSONObject(j);
                            String dislayName = obj.optString("displayName");
                            String sortKey = obj.optString("sortKey");
                            String className = obj.optString("className");
                            int accountType = obj.optInt("accountType");
                            String email = obj.optString("email");
                            String schoolName = obj.optString("schoolName");
                            String mobilePhone = obj.optString("mobilePhone");
                            boolean isMobilePrivate = obj.optBoolean("isMobilePrivate");
                            boolean isSelected = obj.optBoolean("isSelected");
                            int userType = obj.optInt("userType");
                            String contactTitle = obj.optString("title");
                            long accountRoleId = obj.optLong("accountRoleId");
                            // Each contact takes the enclosing group's groupType through the
                            // constructor.
                            ContactViewModel model = new ContactViewModel(dislayName, contactTitle, sortKey, className, accountType, groutType,
                                    email, schoolName, mobilePhone, isMobilePrivate, userType, accountRoleId);
                            model.setSelected(isSelected);
                            contacts.add(model);
                        }
                        groupContactsCache.put(id, contacts);
                        item.setSelectContacts(contacts);
                    }
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Gives every group one placeholder contact per preselected address, holding only that address
     * and marked selected; needs groups and selectedEmails to be non-null.
     */
    private ArrayList<GroupViewModel> applySelectedEmails() {
        ArrayList<GroupViewModel> results = new ArrayList<GroupViewModel>();
        for(GroupViewModel group : groups) {
            ArrayList<ContactViewModel> selected = new ArrayList<ContactViewModel>();
            for(String email : selectedEmails) {
                ContactViewModel contact = new ContactViewModel();
                contact.setEmail(email);
                contact.setSelected(true);
                selected.add(contact);
            }
            group.setSelectContacts(selected);
        }

        return results;
    }
}
