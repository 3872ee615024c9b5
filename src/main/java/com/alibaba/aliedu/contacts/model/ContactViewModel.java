/*
 * Contact data for list display, built from a query cursor, from a SearchViewModel, or field by
 * field. getContactViewModelByCursor reads nine columns by position and three by name, while
 * getContactViewModelByCursor2 reads only name and email. getIndicator derives the avatar text
 * from userType and sortKey.
 */
package com.alibaba.aliedu.contacts.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

public class ContactViewModel implements Serializable {
	/**
	 * Fixed version id, so serialized instances stay readable as long as the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = -3559116350075562640L;
	

	/** 联系人显示名 */
	private String displayName;

	/** 排序key */
	private String sortKey;

	/** 账号类型 */
	private int accountType;

	/** 联系人类型 */
	private int groupType;

	/** 邮件地址 */
	private String email;

	/** 成员学校 */
	private String schoolName;
	
	private String className;
	
	private String title;
	
	private String mobilePhone;
	
	private boolean isMobilePrivate;
	
	private String serverId;
	
	private int userType;
	
	/**
	 * add, isSelected, remove and force are never read from a cursor; they start false and change
	 * only through their setters.
	 */
	private boolean add;
	
	public boolean isAdd() {
		return add;
	}
	public void setAdd(boolean add) {
		this.add = add;
	} 
	/** 是否被选中 */
	private boolean isSelected;

	// 删除联系人
	private boolean remove;
	private boolean force;
	
	private long accountRoleId;
	
	public long getAccountRoleId() {
		return accountRoleId;
	}
	public void setAccountRoleId(long accountRoleId) {
		this.accountRoleId = accountRoleId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getServerId() {
	    return serverId;
	}
    public void setClassName(String className) {
		this.className = className;
	}
    public int getUserType() {
		return userType;
	}
	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
	public void setMobilePrivate(boolean isMobilePrivate) {
		this.isMobilePrivate = isMobilePrivate;
	}
	public void setServerId(String serverId) {
        this.serverId = serverId;
    }
    /**
     * Takes title second and sortKey third, which differs from the field order, so callers must
     * pass arguments in this order; isSelected is reset to false and serverId stays null.
     */
    public ContactViewModel(String displayName, String title, String sortKey,
			String className, int accountType, int groupType, String email,
			String schoolName, String mobilePhone, boolean isMobilePrivate, int usertype,
			long roleid) {
		super();
		this.displayName = displayName;
		this.accountType = accountType;
		this.groupType = groupType;
		this.email = email;
		this.schoolName = schoolName;
		this.mobilePhone = mobilePhone; 
		this.isMobilePrivate = isMobilePrivate;
		this.sortKey = sortKey;
		this.isSelected = false;
		this.className = className;
		this.userType = usertype;
		this.title = title;
		this.accountRoleId = roleid;
	}

	public ContactViewModel() {
		super();
	}
	
	/**
	 * Copies only what SearchViewModel exposes; sortKey, schoolName, accountType and serverId stay
	 * unset, so getIndicator returns "" for a copied non-teacher.
	 */
	public ContactViewModel(SearchViewModel svm) { 
		this.displayName = svm.getDisplayName();
		this.email = svm.getEmail();
		this.className = svm.getClassName();
		this.mobilePhone = svm.getMobile();
		this.isMobilePrivate = svm.isMobilePrivate();
		this.groupType = svm.getGroupType();
		this.title= svm.getTitle();
		this.userType = svm.getUserType();
		this.accountRoleId = svm.getAccountRoleId();
    }
	
	public String getDisplayName() {
		return displayName;
	}

	public String getClassName() {
		return className;
	}

	public int getAccountType() {
		return accountType;
	}

	public int getGroupType() {
		return groupType;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public String getSchoolName() {
		return schoolName;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public boolean isMobilePrivate() {
		return isMobilePrivate;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	/**
     * 根据userType和首字母返回联系人头像上显示的文字
     */
    public String getIndicator() {
        // A teacher always shows the character for teacher; otherwise the first character of
        // sortKey is upper-cased, so sortKey "zhang san" gives "Z". A null or empty sortKey gives
        // "".
        return userType == UserType.TYPE_TEACHER ? "教" : ( TextUtils.isEmpty(sortKey)||sortKey.length()==0? "" :
        		java.lang.Character.toString(sortKey.charAt(0)).toUpperCase());
    }
	
	public static ContactViewModel getContactViewModelByCursor(Cursor cursor) {
		// Columns 0 to 8 are read by position, so the projection must list display name, sort key,
		// account type, group type, email, mobile, private flag, school and class in that order;
		// the private flag is true only for 1.
		String displayname = cursor.getString(0);
		String sortKey = cursor.getString(1);
		int accountType = cursor.getInt(2);
		int groupType = cursor.getInt(3);
		String eamil = cursor.getString(4);
		String mobile = cursor.getString(5);
		boolean isMobilePrivate = cursor.getInt(6) == 1;
		String schoolName = cursor.getString(7);
		String className = cursor.getString(8);
		// These three are looked up by name: title comes from display_name_source and the role id
		// from account_id.
		String title = cursor.getString(cursor.getColumnIndex("display_name_source"));
		int userType = cursor.getInt(cursor.getColumnIndex("user_type"));
		long accountRoleId = cursor.getLong(cursor.getColumnIndex("account_id"));

		return new ContactViewModel(displayname, title, sortKey, className, accountType, groupType, eamil, schoolName,
				mobile, isMobilePrivate, userType, accountRoleId);
	}
	public static ContactViewModel getContactViewModelByCursor2(Cursor cursor) { 
		// Reads only display_name and default_email; every other field is null, 0 or false.
		String displayname = cursor.getString(cursor.getColumnIndex("display_name"));
		String email = cursor.getString(cursor.getColumnIndex("default_email"));

		return new ContactViewModel(displayname, null, null, null, 0, 0,
				email, null, null, false, 0, 0);
	}
}
