/*
 * Holds one account row of the contacts store, whose type and status are small int codes.
 * getAccountByCursor reads every column by name, passes id, name, type and data set to the
 * four-argument constructor, then fills the rest through setters. The copy constructor duplicates
 * the stored fields of another Account. getAccountTypeName turns a type code into a display label.
 */
package com.alibaba.aliedu.contacts.model;

import android.database.Cursor;
import android.text.TextUtils;

public class Account {
	/**
	 * Account type codes, read from the account_type column and matched by getAccountTypeName.
	 */
	public static final int TYPE_TEACHER = 0;
	public static final int TYPE_PARENT = 1;
	public static final int TYPE_MANAGER = 2;

	/**
	 * Status codes for accountStatus, which keeps the raw account_status column value unchanged.
	 */
	public static final int STATUS_GRADUATION = 0;
	public static final int STATUS_NORMAL = 1;
	public static final int STATUS_DISABLE = 2;

	private long id;
	private String accountName;
	private int accountType;
	private String dateSet;
	private boolean usingStatus;
	private String baseName;
	private String schoolName;
	private int accountStatus;
	private String data;
	private String accountDisplayName;
	private boolean isDeleted;

	private String domainId;
	private long roleIsAdmin;
	private String sourceId;

	/**
	 * Sender and receiver are set only through their setters; neither the cursor factory nor the
	 * copy constructor fills them, so they start false.
	 */
	private boolean sender;
	private boolean receiver;

	/**
	 * Every other field keeps its Java default (null, 0 or false) until a setter fills it; the
	 * dataSet argument is stored in dateSet.
	 */
	public Account(long id, String accountName, int accountType, String dataSet) {
		this.id = id;
		this.accountName = accountName;
		this.accountType = accountType;
		this.dateSet = dataSet;
	}

	/**
	 * 拷贝构造
	 * 
	 * @param account
	 */
	public Account(Account account) {
		// Copies every field except sender and receiver, which stay false in the copy; String
		// fields share the same immutable instances.
		this.id = account.getId();
		this.accountName = account.getAccountName();
		this.accountType = account.getAccountType();
		this.dateSet = account.getDateSet();
		this.data = account.getData();

		this.baseName = account.getBaseName();
		this.accountStatus = account.getAccountStatus();
		this.schoolName = account.getSchoolName();
		this.usingStatus = account.isUsingStatus();
		this.accountDisplayName = account.getAccountDisplayName();
		this.domainId = account.getDomainId();
		this.isDeleted = account.isDeleted();
		this.roleIsAdmin = account.getRoleIsAdmin();
		this.sourceId = account.getSourceId();
	}

	public boolean isSender() {
		return this.sender;
	}

	public void setSender(boolean sender) {
		this.sender = sender;
	}

	public boolean isReceiver() {
		return this.receiver;
	}

	public void setReceiver(boolean receiver) {
		this.receiver = receiver;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public long getRoleIsAdmin() {
		return roleIsAdmin;
	}

	public void setRoleIsAdmin(long roleIsAdmin) {
		this.roleIsAdmin = roleIsAdmin;
	}

	public String getBaseName() {
		return baseName;
	}

	public String getAccountDisplayName() {
		return accountDisplayName;
	}

	public void setAccountDisplayName(String accountDisplayName) {
		this.accountDisplayName = accountDisplayName;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public boolean isUsingStatus() {
		return usingStatus;
	}

	public void setUsingStatus(boolean usingStatus) {
		this.usingStatus = usingStatus;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getDateSet() {
		return dateSet;
	}

	public void setDateSet(String dateSet) {
		this.dateSet = dateSet;
	}

	public static Account getAccountByCursor(Cursor cursor) {
		// Each column index is looked up by name, so the cursor's projection must include every
		// column named below.
		long accountId = cursor.getLong(cursor
				.getColumnIndex("_id"));
		// Only a stored 1 counts as in use; 0, 2 or any other value gives false.
		boolean usingStatus = cursor.getInt(cursor
				.getColumnIndex("using_status")) == 1;
		String baseName = cursor.getString(cursor
				.getColumnIndex("base_name"));
		String accountName = cursor
				.getString(cursor
						.getColumnIndex("account_name"));
		int accountType = cursor.getInt(cursor
				.getColumnIndex("account_type"));
		int accountStatus = cursor.getInt(cursor
				.getColumnIndex("account_status"));
		String schoolName = cursor
				.getString(cursor
						.getColumnIndex("school_name"));
		String accountDataset = cursor.getString(cursor
				.getColumnIndex("data_set"));
		String accountDataData = cursor.getString(cursor
				.getColumnIndex("data"));

		String domainId = cursor.getString(cursor
				.getColumnIndex("domain_id"));
		long roleIsAdmin = cursor
				.getLong(cursor
						.getColumnIndex("account_create_time"));
		boolean isDeleted = cursor
				.getInt(cursor
						.getColumnIndex("account_deleted")) == 1;
		String accountDisplayName = cursor
				.getString(cursor
						.getColumnIndex("account_display_name"));
		String sourceId = cursor
				.getString(cursor
						.getColumnIndex("account_source_id"));

		// TextUtils.isEmpty treats null and "" alike, so for example data null with
		// account_display_name set gives the display-name value as the label.
		if (TextUtils.isEmpty(accountDataData)) {
			accountDataData = accountDisplayName;
		}

		Account account = new Account(accountId, accountName, accountType,
				accountDataset);
		account.setBaseName(baseName);
		account.setSchoolName(schoolName);
		account.setAccountStatus(accountStatus);
		account.setUsingStatus(usingStatus);
		// The label comes from the data column (or its fallback above), while setData below takes
		// the account_display_name column.
		account.setAccountDisplayName(accountDataData);
		account.setDomainId(domainId);
		account.setRoleIsAdmin(roleIsAdmin);
		account.setDeleted(isDeleted);
		account.setData(accountDisplayName);
		account.setSourceId(sourceId);
		return account;
	}

	/**
	 * Maps TYPE_TEACHER, TYPE_PARENT and TYPE_MANAGER to their Chinese labels (teacher, parent,
	 * administrator); an unknown code such as 5 returns an empty string rather than null.
	 */
	public static String getAccountTypeName(int type) {
		if (type == Account.TYPE_TEACHER)
			return "老师";
		if (type == Account.TYPE_PARENT)
			return "家长";
		if (type == Account.TYPE_MANAGER)
			return "管理员";
		return "";
	}
}
