/*
 * Serializable view state for one group in the contact and conversation lists. The boolean
 * constructor builds a contacts entry shown as a root or an item. The int constructor builds a
 * conversation entry shown as a group chat with a root index. Both constructors start with nothing
 * selected. getGroupViewModelByCursor fills the full model from a groups cursor, while
 * getGroupViewModelByContactCursor builds a bare item from a contact row's email and display name.
 */
package com.alibaba.aliedu.contacts.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupViewModel implements Serializable {
    private static final long serialVersionUID = 7239967621744083710L;

    /**
     * These are the values for groupShowType. The constructors only pick SHOW_ROOT, SHOW_ITEM or
     * SHOW_GROUP_CHAT; SHOW_FEED and SHOW_CONTACT can only be set through setGroupShowType.
     */
    public static final int SHOW_ITEM = 0;

    public static final int SHOW_ROOT = 1;

    public static final int SHOW_GROUP_CHAT = 2;

    public static final int SHOW_FEED = 3;

    public static final int SHOW_CONTACT = 4;

    private String groupMail;
    private String title;
    private int groupType;
    private int rootIndex;
    private boolean isRoot;
    private int groupShowType;//0 表示群内容，1 表示群文件夹，2 表示讨论组

    private boolean delete;//是否已经被删除，true 为已经被删除

    public static final int MODE_SELECTION_NULL = 1;//都没选中，默认就都不选中
    public static final int MODE_SELECTION_PARTIAL = 2;//部分选中
    public static final int MODE_SELECTION_ALL = 3;//全部选中
    private int selectType;//1 都没选中，2 部分选中，3 全部选中

    /**
     * 联系人中群的构造方法
     */
    public GroupViewModel(String title, String groupEmail, int type, boolean isRoot) {

        this.title = title;
        this.groupMail = groupEmail;
        this.groupType = type;
        this.selectType = MODE_SELECTION_NULL;
        this.isRoot = isRoot;
        // isRoot alone picks the show type: true gives SHOW_ROOT and false gives SHOW_ITEM.
        // rootIndex stays 0 with this constructor.
        if (isRoot){
            this.isRoot = isRoot;
            this.groupShowType = SHOW_ROOT;
        }else {
            this.isRoot = isRoot;
            this.groupShowType = SHOW_ITEM;
        }
    }

    /**
     * 会话中群的构造方法
     */
    public GroupViewModel(String title, String groupEmail, int type, int rootIndex) {

        this.title = title;
        this.groupMail = groupEmail;
        this.groupType = type;
        this.selectType = MODE_SELECTION_NULL;
        // Conversation entries are never roots and always show as SHOW_GROUP_CHAT, whatever
        // rootIndex is passed.
        this.isRoot = false;
        this.rootIndex = rootIndex;
        this.groupShowType = SHOW_GROUP_CHAT;
    }

    /**
     * When built from a groups cursor, join comes from group_visible, while isMessageNotify and
     * contact come from flag columns. Each is true only when the stored value is exactly 1.
     */
    private boolean join;//是否加入了该群
    private boolean isMessageNotify;
    private int groupMemberCount;
    private String sortKey;
    private String domainId;
    private String serverId;

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    private String accountId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public boolean isJoin() {
        return join;
    }

    public void setJoin(boolean join) {
        this.join = join;
    }

    private boolean contact;

    public boolean isContact() {
        return contact;
    }

    public void setContact(boolean contact) {
        this.contact = contact;
    }

    public int getGroupShowType() {
        return groupShowType;
    }

    public void setGroupShowType(int groupShowType) {
        this.groupShowType = groupShowType;
    }

    public boolean isMessageNotify() {
        return isMessageNotify;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setMessageNotify(boolean isMessageNotify) {
        this.isMessageNotify = isMessageNotify;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    private String masterMemberId;
    /**
     * Row id of the group, read from the cursor's _id column. It stays 0 for models built any
     * other way unless setId is called.
     */
    private long Id;

    public long getId() {
        return Id;
    }

    public int getGroupMemberCount() {
        return groupMemberCount;
    }

    public void setGroupMemberCount(int groupMemberCount) {
        this.groupMemberCount = groupMemberCount;
    }

    public String getMasterMemberId() {
        return masterMemberId;
    }

    public void setMasterMemberId(String masterMemberId) {
        this.masterMemberId = masterMemberId;
    }

    // 添加面板用到，被选中的联系人
    private ArrayList<ContactViewModel> selectContacts;

    public ArrayList<ContactViewModel> getSelectContacts() {
        return selectContacts;
    }

    public void setSelectContacts(ArrayList<ContactViewModel> selectContacts) {
        this.selectContacts = selectContacts;
    }

    public void setId(long id) {
        Id = id;
    }

    public int getSelectType() {
        return selectType;
    }

    public void setSelectType(int selectType) {
        this.selectType = selectType;
    }

    public String getTitle() {
        return title;
    }

    public String getGroupMail() {
        return groupMail;
    }

    public int getGroupType() {
        return groupType;
    }

    public int getRootIndex() {
        return rootIndex;
    }

    public void setRootIndex(int rootIndex) {
        this.rootIndex = rootIndex;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * Returns the first character of sortKey in upper case, so "zhang" gives "Z". A null or empty
     * sortKey gives an empty string, which puts such groups under a blank index label.
     */
    public String getIndicator() {
        String label = "";
        if (TextUtils.isEmpty(this.sortKey)) {
            return label;
        }
        label = Character.toString(this.sortKey.charAt(0)).toUpperCase();
        return label;
    }

    public static GroupViewModel getGroupViewModelByCursor(Cursor cursor) {
        // Columns are looked up by name on every call, so the cursor must already be positioned on
        // a row and contain every column read here.
        String groupEmail = cursor.getString(cursor.getColumnIndex("group_mail_name"));
        // The account id is read as an int and turned into its decimal text, so 42 becomes "42".
        String groupId = Integer.toString(cursor.getInt(cursor.getColumnIndex("group_account_id")));

        int visible = cursor.getInt(cursor.getColumnIndex("group_visible"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int type = cursor.getInt(cursor.getColumnIndex("group_type"));

        // A cursor row always builds a non-root contacts entry, so its show type is SHOW_ITEM and
        // nothing is selected.
        GroupViewModel groupViewModel = new GroupViewModel(title, groupEmail, type, false);
        groupViewModel.setAccountId(groupId);
        groupViewModel.setDomainId(cursor.getString(cursor.getColumnIndex("group_domain_id")));
        groupViewModel.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        groupViewModel.setGroupMemberCount(cursor.getInt(cursor.getColumnIndex("group_member_count")));
        groupViewModel.setMasterMemberId(cursor.getString(cursor.getColumnIndex("group_master_member_id")));
        groupViewModel.setServerId(cursor.getString(cursor.getColumnIndex("group_source_id")));
        groupViewModel.setSortKey(cursor.getString(cursor.getColumnIndex("group_sort_key")));
        // Flags are compared with 1, so 0, 2 or any other stored value reads as false.
        groupViewModel.setMessageNotify(cursor.getLong(cursor.getColumnIndex("group_message_notify")) == 1);
        groupViewModel.setContact(cursor.getLong(cursor.getColumnIndex("group_is_custom")) == 1);
        groupViewModel.setJoin(visible == 1);

        return groupViewModel;
    }

    public static GroupViewModel getGroupViewModelByContactCursor(Cursor cursor) {
        String groupEmail = cursor.getString(cursor.getColumnIndex("default_email"));
        String title = cursor.getString(cursor.getColumnIndex("display_name"));
        // A contact row carries no group type, so the type is 0. All other fields keep their
        // defaults: null ids, a member count of 0 and false flags.
        return new GroupViewModel(title, groupEmail, 0, false);
    }

}
