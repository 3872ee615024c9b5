/*
 * Shows the members of one contact group in a list and, depending on the launch extras, lets the
 * user browse them, multi-select them or mark them for removal. onCreate reads the extras and
 * starts LoadGroupTask, which fetches the Group in the background and posts MSG_REFRESH_GROUP. The
 * handler then optionally syncs and asks ContactController for contacts, and ContactLoadCallback
 * stores the list and posts MSG_SHOW_CONTACTS, which builds the adapter. Selection state lives in
 * selectedContacts, selectedEmails and forcedEmails, and is handed back through setResult when the
 * page closes.
 */
package com.alibaba.aliedu.activity.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.connect.NetworkUtils;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.UserType;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ContactInfoDialog;
import com.alibaba.aliedu.view.ContactListView;
import com.alibaba.aliedu.view.HorizontalListView;
import com.alibaba.aliedu.view.LoadingDialog;
import com.andraskindler.quickscroll.QuickScroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 联系人列表页面：校园内部通讯录
 */
public class CompusContactListActivity extends AliEduActionBarBaseActivity implements View.OnClickListener {
    /**
     * 标题
     */
    public static final String EXTRA_TITLE = "title";
    /**
     * 分组id
     */
    public static final String EXTRA_GROUP_ID = "group_id";
    /**
     * 是否多选
     */
    public static final String EXTRA_IS_SELECTION = "is_selection";
    /**
     * 是否显示群组
     */
    public static final String EXTRA_SHOW_GROUP = "show_group";
    /**
     * 是否强制添加
     */
    public static final String EXTRA_IS_FORCE_ADD = "is_force_add";
    /**
     * 群聊中已选中成员的邮件地址
     */
    public static final String EXTRA_GROUP_CHAT_SELECTED = "group_chat_selected";
    /**
     * 是否删除模式
     */
    public static final String EXTRA_IS_REMOVE = "is_remove";
    /**
     * 位置
     */
    public static final String EXTRA_POSITION = "position";
    /**
     * 选择类型
     */
    public static final String EXTRA_GROUP_SELECTION_TYPE = "group_selection_type";
    /**
     * 选择数据
     */
    public static final String EXTRA_GROUP_SELECTION_DATA = "group_selection_data";
    /**
     * Its presence alone makes the selected-avatar strip visible; the value is read as an
     * ArrayList of ContactEntry, and null is replaced by an empty list.
     */
    public static final String EXTRA_GROUP_HORIZONTAL_DATA = "group_horizontal_data";
    // 显示联系人
    private static final int MSG_SHOW_CONTACTS = 100;
    // 刷新群组信息
    private static final int MSG_REFRESH_GROUP = 101;
    // 操作成功
    private static final int MSG_OPERATION_SUCCESS = 102;
    // 操作失败
    private static final int MSG_OPERATION_FAILED = 103;

    // 联系人列表：含ListView
    private ContactListView contactListView;
    // ListView
    private ListView listView;
    // 快速滚动条
    private QuickScroll quickScroll;
    // 加载中弹窗
    private Dialog progressDialog;

    // 联系人ViewModel队列
    private ArrayList<ContactViewModel> contacts;
    // 选中联系人
    private ArrayList<ContactViewModel> selectedContacts = new ArrayList<ContactViewModel>();
    // 联系人适配器
    private ContactListAdapter contactAdapter;
    // 强制添加的成员邮件地址
    private HashMap<String, String> forcedEmails = new HashMap<String, String>();
    // 删除模式下选中的邮件地址
    private ArrayList<String> selectedEmails = new ArrayList<String>();

    // 群组ID
    private long groupId;
    // 是否多选
    private boolean isSelectionMode;
    // 是否显示群组
    private boolean showGroup;
    // 是否强制添加
    private boolean isForceAdd;
    // 是否删除模式
    private boolean isRemoveMode;
    // 是否选中过
    private boolean selectionInitialized;
    // 位置
    private int position;
    // 选择类型
    private int selectionType;

    private ContactInfoDialog slidePanel;

    // ContactController回调
    private ContactControllerCallback contactCallback;
    // 操作联系人Controller
    private ContactController contactController;
    // 群组
    private Group group;

    // 选中头像Views
    private RelativeLayout horizonContainer;
    // 选中头像列表
    private HorizontalListView horizonList;
    // 选中头像适配器
    private HorizontalContactAdapter horizonAdapter;
    // 选中头像表格数据
    private ArrayList<ContactEntry> horizonEntries = new ArrayList<ContactEntry>();

    /**
     * Opens the group in plain browse mode, with selection, group display, force-add and remove
     * mode all off.
     */
    public static void start(Context context, String title, long groupId) {
        CompusContactListActivity.startForSelection(context, title, groupId, false);
    }

    public static void startForSelection(Context context, String title, long groupId, boolean isSelectionMode) {
        Intent intent = getStartIntent(context, title, groupId, isSelectionMode);
        context.startActivity(intent);
    }

    /**
     * Like startForSelection, but it also passes showGroup, which loadGroupContacts later narrows
     * to groups the user has joined.
     */
    public static void startWithShowGroup(Context context, String title, long groupId, boolean isSelectionMode, boolean showGroup) {
        Intent intent = buildIntent(context, title, groupId, isSelectionMode, showGroup, false, false);
        context.startActivity(intent);
    }

    /**
     * Returns the intent without launching it, so the caller can start it itself; force-add and
     * remove mode stay off.
     */
    public static Intent getStartIntent(Context context, String title, long groupId, boolean isSelectionMode) {
        return buildIntent(context, title, groupId, isSelectionMode, false, false, false);
    }

    /**
     * 创建启动Intent
     *
     * @param context         上下文
     * @param title           标题
     * @param groupId         GroupID
     * @param isSelectionMode 是否多选
     * @param showGroup       是否显示群组
     * @param isForceAdd      是否强制添加
     * @param isRemoveMode    是否删除模式
     * @return Intent 启动Intent
     */
    public static Intent buildIntent(Context context, String title, long groupId, boolean isSelectionMode,
                                     boolean showGroup, boolean isForceAdd, boolean isRemoveMode) {
        // Only title, group id and the four mode flags are set here; selection type, selection
        // data, avatar-strip data, position and the force-added email list must be added to the
        // returned intent by the caller.
        Intent intent = new Intent(context, CompusContactListActivity.class);
        intent.putExtra(CompusContactListActivity.EXTRA_TITLE, title);
        intent.putExtra(CompusContactListActivity.EXTRA_GROUP_ID, groupId);
        intent.putExtra(CompusContactListActivity.EXTRA_IS_SELECTION, isSelectionMode);
        intent.putExtra(CompusContactListActivity.EXTRA_SHOW_GROUP, showGroup);
        intent.putExtra(CompusContactListActivity.EXTRA_IS_FORCE_ADD, isForceAdd);
        intent.putExtra(CompusContactListActivity.EXTRA_IS_REMOVE, isRemoveMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(CompusContactListActivity.class.getSimpleName());
        setContentView(R.layout.edu_compus_contact_list_activity);

        // The list and its quick-scroll bar come from the ContactListView wrapper; both are needed
        // later when MSG_SHOW_CONTACTS attaches the adapter.
        contactListView = (ContactListView) findViewById(R.id.contact_listview);
        listView = contactListView.getListView();
        quickScroll = contactListView.getQuickScroll();
        // The callback exists before any load starts, because every controller request below
        // reports back through it.
        contactCallback = new ContactLoadCallback();

        horizonContainer = (RelativeLayout) findViewById(R.id.horizon_container);
        horizonList = (HorizontalListView) findViewById(R.id.horizon_list);

        listView.setOnItemClickListener(itemClickListener);

        Intent intent = getIntent();
        // Without extras every flag stays false and groupId stays 0, and that id is still passed
        // to LoadGroupTask.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey(EXTRA_TITLE)) {
                setTitleTexts(" ", bundle.getString(EXTRA_TITLE), " ");
            }
            if (bundle.containsKey(EXTRA_GROUP_ID)) {
                groupId = bundle.getLong(EXTRA_GROUP_ID);
            }
            if (bundle.containsKey(EXTRA_IS_SELECTION)) {
                isSelectionMode = bundle.getBoolean(EXTRA_IS_SELECTION);
            }
            if (bundle.containsKey(EXTRA_GROUP_SELECTION_TYPE)) {
                selectionType = bundle.getInt(EXTRA_GROUP_SELECTION_TYPE);
            }
            if (bundle.containsKey(EXTRA_IS_FORCE_ADD)) {
                isForceAdd = bundle.getBoolean(EXTRA_IS_FORCE_ADD);
            }
            if (bundle.containsKey(EXTRA_POSITION)) {
                position = bundle.getInt(EXTRA_POSITION);
            }
            if (bundle.containsKey(EXTRA_IS_REMOVE)) {
                isRemoveMode = bundle.getBoolean(EXTRA_IS_REMOVE);
                if (isRemoveMode) {
                    // Remove mode overrides the title set above with cancel, delete-tip and done
                    // labels; onNextClick then performs the removal.
                    setTitleTexts(getResources().getString(R.string.cancel_action), getString(R.string.edu_group_delete_tip),
                            getResources().getString(R.string.done_action));
                }
            }
            if (bundle.containsKey(EXTRA_GROUP_SELECTION_DATA)) {
                // Replaces the empty default list with the caller's earlier selection, so
                // MSG_SHOW_CONTACTS can re-mark those members when selectionType is 2.
                selectedContacts = (ArrayList<ContactViewModel>) bundle.getSerializable(EXTRA_GROUP_SELECTION_DATA);
            }
            if (bundle.containsKey(EXTRA_GROUP_HORIZONTAL_DATA)) {
                horizonContainer.setVisibility(View.VISIBLE);
                horizonEntries = (ArrayList<ContactEntry>) bundle.getSerializable(EXTRA_GROUP_HORIZONTAL_DATA);
                if (horizonEntries == null) {
                    horizonEntries = new ArrayList<ContactEntry>();
                }
                horizonAdapter = new HorizontalContactAdapter(this, horizonEntries);
                horizonList.setAdapter(horizonAdapter);
            } else {
                horizonContainer.setVisibility(View.GONE);
            }
            // isForceAdd has already been read above, so this step must stay after it; each email
            // is stored as both key and value, and duplicates collapse to one entry.
            if (isForceAdd) {
                String[] groupChatSelected = (String[]) bundle.getSerializable(EXTRA_GROUP_CHAT_SELECTED);
                if (null != groupChatSelected && groupChatSelected.length > 0) {
                    for (String code : groupChatSelected) {
                        if (!forcedEmails.containsKey(code)) {
                            forcedEmails.put(code, code);
                        }
                    }
                }
            }
            // This flag is read as given, but loadGroupContacts later clears it if the user has
            // not joined the group.
            if (bundle.containsKey(EXTRA_SHOW_GROUP)) {
                showGroup = bundle.getBoolean(EXTRA_SHOW_GROUP);
            }
        }

        // The controller must be set before the task runs, because doInBackground uses it.
        contactController = ContactController.getInstance(this);
        new LoadGroupTask().execute(groupId);
    }

    /**
     * 所有View的点击事件触发接口都在这里
     */
    public void onClick(View view) {
        // Only the back view is handled; any other id is ignored.
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    //点击item的事件
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
            // The click position indexes contacts directly, the same list that was given to the
            // adapter.
            ContactViewModel contact = contacts.get(itemPosition);
            if (isSelectionMode) {
                // 多选模式
                if (contact != null) {
                    // A force-added member who is already selected cannot be deselected, so a
                    // toast is shown instead; an unselected forced member can still be selected.
                    if (isForceAdd && contact.isSelected() && forcedEmails.containsKey(contact.getEmail())) {
                        ToastHelper.show(getString(R.string.edu_group_member_not_delete_tip));
                    } else {
                        boolean selected = !contact.isSelected();
                        contacts.get(itemPosition).setSelected(selected);
                        if (!selected) {
                            // Matching is by email rather than by object, since selectedContacts
                            // may hold copies restored from the extras; the break right after
                            // remove stops the for-each before it would throw
                            // ConcurrentModificationException.
                            for (ContactViewModel entry : selectedContacts) {
                                if (entry.getEmail().equals(contact.getEmail())) {
                                    selectedContacts.remove(entry);
                                    break;
                                }
                            }
                        } else {
                            selectedContacts.add(contact);
                        }
                        // The avatar strip is refreshed from selectedContacts before the list
                        // redraws.
                        refreshHorizonItems();
                        contactAdapter.notifyDataSetChanged();
                    }
                }
            } else if (contactAdapter.isSelectable()) {
                //判断当前账户email和选中email是否相同(删除模式)
                if (contactController.isAccountEmail(contact.getEmail())) {
                    ToastHelper.show(getString(R.string.edu_group_master_delete_tip));
                } else {
                    contacts.get(itemPosition).setSelected(!contact.isSelected());
                    contactAdapter.notifyDataSetChanged();
                    if (contacts.get(itemPosition).isSelected()) {
                        // The contains checks keep selectedEmails free of duplicates, so
                        // onNextClick sends each email at most once.
                        if (!selectedEmails.contains(contact.getEmail())) {
                            selectedEmails.add(contact.getEmail());
                        }
                    } else {
                        if (selectedEmails.contains(contact.getEmail())) {
                            selectedEmails.remove(contact.getEmail());

                        }
                    }
                }
            } else {
                // In browse mode a group-type row opens a chat addressed by the contact's email
                // and titled with the group's title; any other row opens the contact's details.
                if (contact.getUserType() == UserType.TYPE_GROUP) {
                    AliEduController.getInstance(CompusContactListActivity.this).postEvent(
                            AliEduController.EventType.OPEN_CHAT, null, null, contact.getEmail(),
                            group.getGroupTitle());
                } else {
                    ContactDetailActivity.startWithViewModel(CompusContactListActivity.this, contact);
                }
            }
        }
    };

    /**
     * 刷新横向头像条目
     */
    private void refreshHorizonItems() {
        // Looks for the strip entry of type 2 whose name equals this group's mail list; it removes
        // that entry when nothing is selected and otherwise updates its count, and the break right
        // after remove ends the loop before iteration continues.
        boolean operated = false;
        for (ContactEntry entry : horizonEntries) {
            // 类型2：群组条目
            if (entry.getType() == 2) {
                if (entry.getName().equals(group.getMailList())) {
                    if (selectedContacts.size() == 0) {
                        horizonEntries.remove(entry);
                    } else {
                        entry.setCount(selectedContacts.size());
                    }
                    operated = true;
                    break;
                }
            }
        }
        // When no entry matched and there is a selection, a new entry is added. For example, with
        // a 10-member group, 10 selected gives group type 3 and 4 selected gives 2; the member
        // count field receives position from EXTRA_POSITION.
        if (!operated && selectedContacts.size() > 0) {
            ContactEntry entry = new ContactEntry(2, selectedContacts.size(), group.getMailList());
            // 3：全选，2：部分选中
            entry.setGroupType(group.getMemeberCount() == selectedContacts.size() ? 3 : 2);
            entry.setMemberCount(position);
            horizonEntries.add(entry);
        }
        horizonAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // While the info panel is showing, back only closes it; otherwise the selection is saved
        // and the page closes.
        if (null != slidePanel && slidePanel.isShowing()) {
            slidePanel.dismiss();
        } else {
            // finish also calls saveSelectionResult, so the result is set on both exit paths.
            saveSelectionResult();
            super.onBackPressed();
        }
    }

    @Override
    public void onNextClick(View view) {
        super.onNextClick(view);
        // Only remove mode acts here. It needs a non-empty selection, a loaded group and an
        // account matching the group's source; if the group or account is missing, nothing happens
        // and no toast is shown.
        if (isRemoveMode) {
            if (selectedEmails.size() > 0) {
                if (group != null) {
                    //获取群组来源对应的account
                    Account account = contactController.findAccountByMailName(group.getSource(), true);
                    if (account != null) {
                        showProgress(getString(R.string.edu_group_member_deleting));
                        // The outcome comes back through operateCompletedToast, which posts
                        // MSG_OPERATION_SUCCESS or MSG_OPERATION_FAILED to dismiss this dialog.
                        contactController.requestGroupOperation("/v1/shisheng/groupmember", account, group.getSource(), selectedEmails, contactCallback);
                    }
                }
            } else {
                ToastHelper.show(getString(R.string.edu_group_delete_member_null));
            }
        }
    }

    /**
     * 显示网络加载中弹窗
     *
     * @param text 加载中文字描述
     */
    private void showProgress(String text) {
        // Any dialog that is still open is dismissed first, so only one loading dialog is on
        // screen; exceptions are printed rather than passed on.
        try {
            canRefresh();
            progressDialog = LoadingDialog.createLoadingDialog(this, text);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏网络加载中弹窗
     */
    private void canRefresh() {
        // The reference is not cleared, so a later call dismisses the same dialog again.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // 校园内部通讯录Handler
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Controller callbacks only post messages, so all list and dialog work runs here on
            // the main thread.
            switch (msg.what) {
                case MSG_SHOW_CONTACTS: {
                    // An empty or null list shows the empty view and leaves the adapter unset, so
                    // item clicks need the non-empty branch to have run first.
                    if (contacts == null || contacts.size() <= 0) {
                        contactListView.showEmptyView();
                    } else {
                        contactListView.hideEmptyView();
                        // 3：全选
                        if (selectionType == 3) {
                            // Contacts can load more than once (a local load and then again after
                            // a sync), so selectionInitialized makes sure a full selection is
                            // added to selectedContacts only once.
                            if (!selectionInitialized) {
                                selectedContacts.addAll(contacts);
                            }
                            selectionInitialized = true;
                            for (ContactViewModel contact : contacts) {
                                contact.setSelected(true);
                            }
                        } else {
                            // 2：部分选中
                            if (selectionType == 2) {
                                // For a partial selection, each loaded contact whose email matches
                                // an earlier selection is marked; the inner break stops at the
                                // first match.
                                for (ContactViewModel contact : contacts) {
                                    for (ContactViewModel selectedContact : selectedContacts) {
                                        if (selectedContact.getEmail().equals(contact.getEmail())) {
                                            contact.setSelected(true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // This runs after the selection-type marking, so a force-added member
                        // always ends up selected and flagged as forced whatever the selection
                        // type.
                        if (isForceAdd) {
                            for (ContactViewModel contact : contacts) {
                                if (forcedEmails.containsKey(contact.getEmail())) {
                                    contact.setSelected(true);
                                    contact.setForce(true);
                                }
                            }
                        }
                        // A new adapter is built on every load; the remove-mode flag is what makes
                        // it selectable for the click handler.
                        contactAdapter = new ContactListAdapter(CompusContactListActivity.this, contacts, isSelectionMode);
                        contactAdapter.setSelectable(isRemoveMode);
                        listView.setAdapter(contactAdapter);
                        quickScroll.init(3, listView, contactAdapter, 1);
                        quickScroll.setFixedSize(1);
                        quickScroll.setTextSize(1, 48);
                    }
                }
                break;
                // Contacts are loaded locally at once whether or not a sync starts; a sync is
                // started only when the group was found and the network is up, and its completion
                // or error triggers another load.
                case MSG_REFRESH_GROUP: {
                    if (group != null) {
                        if (NetworkUtils.isNetworkAvailable(CompusContactListActivity.this)) {
                            contactController.syncGroup(contactCallback, group);
                        }
                    }
                    loadGroupContacts();
                }
                break;
                // On success the dialog is hidden, the server's text is shown and RESULT_OK is
                // set; onBackPressed then closes the page, and in selection mode it first replaces
                // the result with the selection.
                case MSG_OPERATION_SUCCESS:
                    canRefresh();
                    ToastHelper.show((String) msg.obj);
                    setResult(RESULT_OK);
                    onBackPressed();
                    break;
                // On failure the page stays open, so the user can retry with the same
                // selectedEmails.
                case MSG_OPERATION_FAILED:
                    canRefresh();
                    ToastHelper.show((String) msg.obj);
                    break;
            }
        }

    };

    // 异步获取分组信息
    class LoadGroupTask extends AsyncTask<Long, Void, Void> {

        /**
         * The group is written on the background thread and read after onPostExecute posts to the
         * handler; it stays null if the controller finds no group, which later code checks for.
         */
        protected Void doInBackground(Long... params) {
            group = contactController.getGroup(params[0]);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            handler.sendEmptyMessage(MSG_REFRESH_GROUP);
        }
    }

    @Override
    public void finish() {
        // Saving here too means a result is set even when the page closes without the back key.
        saveSelectionResult();
        super.finish();
    }

    private void saveSelectionResult() {
        // Outside selection mode no result is set here. For example, with 8 loaded contacts, 8
        // selected gives type 3, 3 selected gives 2 and none gives 1; if contacts never loaded,
        // any selection gives 2.
        if (isSelectionMode) {
            Intent intent = new Intent();
            // 1：未选中，2：部分选中，3：全选
            int type = 1;
            if (selectedContacts.size() == 0) {
                type = 1;
            } else {
                if (contacts != null && selectedContacts.size() == contacts.size()) {
                    type = 3;
                } else {
                    type = 2;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt(CompusContactListActivity.EXTRA_GROUP_SELECTION_TYPE, type);
            bundle.putSerializable(CompusContactListActivity.EXTRA_GROUP_SELECTION_DATA, selectedContacts);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * 加载分组联系人
     */
    private void loadGroupContacts() {
        // Forced-colleague loading applies only to a type-2 group opened in selection mode without
        // force-add.
        final boolean isForceColleague = group != null && group.getGroupType() == 2
                && isSelectionMode && !isForceAdd;
        if (group != null) {
            // showGroup is overwritten, so once it becomes false for a group the user has not
            // joined, it stays false on later reloads.
            showGroup = showGroup && group.isGroupIsJoin();
        }
        contactController.loadGroupContactsWithMaster(groupId, contactCallback, isForceColleague, showGroup, isForceAdd);
    }

    class ContactLoadCallback extends ContactControllerCallback {
        /**
         * Only stores the list and posts a message, so building the adapter happens on the
         * handler's thread.
         */
        public void loadContactByGroup(ArrayList<ContactViewModel> contactList) {
            super.loadContactByGroup(contactList);
            contacts = contactList;
            handler.sendEmptyMessage(MSG_SHOW_CONTACTS);
        }

        @Override
        public void syncMemberCompleted(boolean remote) {
            super.syncMemberCompleted(remote);
            loadGroupContacts();
        }

        @Override
        public void syncError() {
            super.syncError();
            loadGroupContacts();
        }

        @Override
        public void operateCompletedToast(String action, String data, boolean isSuccess) {
            super.operateCompletedToast(action, data, isSuccess);
            Message message = new Message();
            // The result text travels in msg.obj. On success the progress dialog is hidden,
            // RESULT_OK is set and the page closes; on failure the dialog is hidden and a toast is shown.
            message.what = isSuccess ? MSG_OPERATION_SUCCESS : MSG_OPERATION_FAILED;
            message.obj = data;
            handler.sendMessage(message);
        }
    }

}
