/*
 * Keeps the contacts module's current account as a static Account built from a row of the
 * ContactsProvider "accounts" table and mirrored into the "sp_contacts" preferences.
 * getCurrentAccount returns the in-memory account or rebuilds it from preferences or from the row
 * flagged using_status=1. refreshCurrentAccount, switchAccount and loadFirstValidAccount build a
 * new Account, call RoleManager.switchRole and pass it to setCurrentAccount, which sets memory at
 * once and persists the flag and preferences in the background. ensureValidAccount replaces a
 * missing, deleted or status-2 account. The remaining methods keep notification and do-not-disturb
 * settings in the "Email" preferences.
 */
package com.alibaba.aliedu.contacts.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.activity.setup.settings.RoleManager;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.Calendar;

public class ContactsAccountManager {

	/**
	 * AliEdu Accounts, (SharedPreferences)
	 */
	public static final String SP_NAME = "sp_contacts";

	/**
	 * Preference key for the cached account id; getCurrentAccount treats 0, which
	 * clearCurrentAccount writes, as no cached account and falls back to the provider.
	 */
	public static final String ACCOUNT_ID = "account_id";

	/**
	 * Account name
	 */
	public static final String ACCOUNT_NAME = "account_name";

	/**
	 * AliEdu account type
	 */
	public static final String ACCOUNT_TYPE = "account_type";

	/**
	 * Preference key for the account status; status 2 is the value ensureValidAccount and
	 * switchAccount treat as unusable.
	 */
	public static final String ACCOUNT_STATUS = "account_status";

	public static final String SCHOOL_NAME = "school_name";

	public static final String USING_STATUS = "using_status";

	public static final String BASE_NAME = "base_name";

	public static final String DATA_SET = "data_set";

	public static final String ACCOUNT_DISPLAY_NAME = "account_display_name";

	public static final String DOMAIN_ID = "domain_id";

	public static final String IS_DELETED = "is_deleted";

	/**
	 * Preference key holding the "account_create_time" column value, which the Account keeps
	 * through setRoleIsAdmin and getRoleIsAdmin.
	 */
	public static final String CREATE_DATE = "create_date";
	// 用户角色信息。在联系人管理模块，叫dataRoleName，在个人账户管理中称data
	public static final String DATA_ROLE_NAME = "data_role_name";

	public static final String SOURCE_ID = "source_id";

	/**
	 * In-memory current account shared by every method here; null makes getCurrentAccount reload
	 * it, while several other methods read it directly without loading first.
	 */
	public static Account currentAccount;

	/**
	 * Set by loadFirstValidAccount when no non-deleted account row exists and the caller is not
	 * read-only; otherwise changed only through setNeedReLogin.
	 */
	private static boolean isNeedReLogin = false;

	/**
	 * 仅仅返回已经登陆的账号
	 * 
	 */
	public static String getCurrentAccountName(Context context) {
		// Reads the default emailcommon account, not the contacts account cached here, and yields
		// "" when no account with the default id can be restored.
		com.android.emailcommon.provider.Account currentAccount = com.android.emailcommon.provider.Account
				.restoreAccountWithId(context, com.android.emailcommon.provider.Account.getDefaultAccountId(context));

		if (currentAccount != null)
			return currentAccount.getEmailAddress();
		else
			return "";
	}

	/**
	 * Returns null when the default account id has no stored account.
	 */
	public static com.android.emailcommon.provider.Account getCurrentEmailAccount(Context context) {
		return com.android.emailcommon.provider.Account.restoreAccountWithId(context,
				com.android.emailcommon.provider.Account.getDefaultAccountId(context));
	}

	public static boolean isNeedReLogin() {
		return isNeedReLogin;
	}

	public static void setNeedReLogin(boolean isNeedReLogin_) {
		isNeedReLogin = isNeedReLogin_;
	}

	public static void refreshCurrentAccount(Context context, boolean readOnly) {
		// Only the first row with using_status=1 is used; any further flagged rows are ignored.
		Cursor cursor = context
				.getContentResolver()
				.query(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), null,
						"using_status=1", null, null);
		if (cursor != null && cursor.moveToFirst()) {
			long accountId = cursor.getLong(cursor.getColumnIndex("_id"));
			String baseName = cursor.getString(cursor.getColumnIndex("base_name"));
			String name = cursor.getString(cursor.getColumnIndex("account_name"));
			int type = cursor.getInt(cursor.getColumnIndex("account_type"));
			int status = cursor.getInt(cursor.getColumnIndex("account_status"));
			String schoolName = cursor.getString(cursor.getColumnIndex("school_name"));
			String dataSet = cursor.getString(cursor.getColumnIndex("data_set"));

			String dataRoleName = cursor.getString(cursor.getColumnIndex("data"));
			String domainId = cursor.getString(cursor.getColumnIndex("domain_id"));
			long createDate = cursor.getLong(cursor
					.getColumnIndex("account_create_time"));
			boolean isDeleted = cursor.getInt(cursor.getColumnIndex("account_deleted")) == 1;
			// if empty then use account name
			String accountName = cursor.getString(cursor
					.getColumnIndex("account_display_name"));
			String sourceId = cursor.getString(cursor.getColumnIndex("account_source_id"));
			// The display name comes from the "data" column and falls back to
			// "account_display_name" when empty, while the raw "account_display_name" value goes
			// to setData. getCurrentAccount, switchAccount and applyAccountFromCursor use the same
			// mapping, and setCurrentAccount stores the two values under ACCOUNT_DISPLAY_NAME and
			// DATA_ROLE_NAME.
			if (TextUtils.isEmpty(dataRoleName))
				dataRoleName = accountName;
			currentAccount = new Account(accountId, name, type, dataSet);
			currentAccount.setBaseName(baseName);
			currentAccount.setSchoolName(schoolName);
			currentAccount.setAccountStatus(status);
			currentAccount.setUsingStatus(true);
			currentAccount.setAccountDisplayName(dataRoleName);
			currentAccount.setDomainId(domainId);
			currentAccount.setRoleIsAdmin(createDate);
			currentAccount.setDeleted(isDeleted);
			currentAccount.setData(accountName);
			currentAccount.setSourceId(sourceId);
			RoleManager.getInstance().switchRole(currentAccount);
		} else {
			// With no flagged row, memory and the cached id are cleared. The setCurrentAccount
			// call below then receives null and does nothing, and ensureValidAccount looks for a
			// replacement.
			clearCurrentAccount(context);
		}

		if (cursor != null) {
			cursor.close();
		}

		// Rewrites the flag and the preferences in the background even when the row was already
		// flagged; the background task captures the application context rather than the caller's.
		ContactsAccountManager.setCurrentAccount(currentAccount, context.getApplicationContext());

		// Runs last so that an account just loaded but marked deleted or in status 2 is swapped
		// out. readOnly only decides whether an empty table triggers re-login.
		ensureValidAccount(context, readOnly);

	}

	/**
	 * 获取当前账户，为联系人模块使用
	 * 
	 */
	public static Account getCurrentAccount(Context context) {
		// A cached account is returned as is. Otherwise the preferences are used only when they
		// hold a non-zero id with using status true, and the provider row flagged using_status=1
		// is the fallback.
		if (null == currentAccount) {
			context = context.getApplicationContext();
			SharedPreferences prf = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			long accountId = prf.getLong(ACCOUNT_ID, 0);
			boolean using_status = prf.getBoolean(USING_STATUS, false);

			String base_name;
			String account_name;
			String school_name;
			int type;
			int status;
			String accountDisplayName;
			String data_set;

			String dataRoleName;
			String domainId;
			long createDate;
			boolean isDeleted;
			String sourceId;
			// The cache holds no account in use, so the flagged provider row is read. Unlike
			// refreshCurrentAccount, this path neither calls RoleManager.switchRole nor writes the
			// result back through setCurrentAccount.
			if (accountId == 0 || !using_status) {
				Cursor cursor = context
						.getContentResolver()
						.query(
								Uri.withAppendedPath(ContactsProvider.CONTENT_URI,
										"accounts"), null, "using_status=1", null, null);
				if (cursor != null && cursor.moveToFirst()) {
					accountId = cursor.getLong(cursor.getColumnIndex("_id"));
					using_status = true;

					base_name = cursor.getString(cursor.getColumnIndex("base_name"));
					account_name = cursor.getString(cursor.getColumnIndex("account_name"));
					type = cursor.getInt(cursor.getColumnIndex("account_type"));
					status = cursor.getInt(cursor.getColumnIndex("account_status"));
					school_name = cursor.getString(cursor.getColumnIndex("school_name"));
					data_set = cursor.getString(cursor.getColumnIndex("data_set"));

					accountDisplayName = cursor.getString(cursor.getColumnIndex("data"));
					domainId = cursor.getString(cursor.getColumnIndex("domain_id"));
					createDate = cursor.getLong(cursor
							.getColumnIndex("account_create_time"));
					isDeleted = cursor.getInt(cursor.getColumnIndex("account_deleted")) == 1;
					sourceId = cursor.getString(cursor.getColumnIndex("account_source_id"));

					// if empty then use account name
					dataRoleName = cursor.getString(cursor
							.getColumnIndex("account_display_name"));
					if (TextUtils.isEmpty(accountDisplayName))
						accountDisplayName = dataRoleName;
				} else {
					clearCurrentAccount(context);

					base_name = null;
					account_name = null;
					type = 0;
					status = 0;
					school_name = null;
					accountDisplayName = null;
					data_set = null;

					dataRoleName = null;
					domainId = null;
					createDate = 0L;
					isDeleted = false;
					sourceId = null;
				}
				if (cursor != null) {
					cursor.close();
				}
			} else {
				base_name = prf.getString(BASE_NAME, "");
				account_name = prf.getString(ACCOUNT_NAME, "");
				school_name = prf.getString(SCHOOL_NAME, "");
				type = prf.getInt(ACCOUNT_TYPE, 0);
				status = prf.getInt(ACCOUNT_STATUS, 0);
				accountDisplayName = prf.getString(ACCOUNT_DISPLAY_NAME, "");
				// A missing data set reads as "0" rather than null.
				data_set = prf.getString(DATA_SET, "0");

				dataRoleName = prf.getString(DATA_ROLE_NAME, "");
				domainId = prf.getString(DOMAIN_ID, "");
				createDate = prf.getLong(CREATE_DATE, 0L);
				isDeleted = prf.getBoolean(IS_DELETED, false);
				sourceId = prf.getString(SOURCE_ID, "");
			}

			// An Account is built only for a positive id; otherwise currentAccount stays null and
			// null is returned.
			if (accountId > 0) {
				currentAccount = new Account(accountId, account_name, type, data_set);

				currentAccount.setBaseName(base_name);
				currentAccount.setSchoolName(school_name);
				currentAccount.setAccountStatus(status);
				currentAccount.setUsingStatus(using_status);
				currentAccount.setAccountDisplayName(accountDisplayName);
				currentAccount.setDomainId(domainId);
				currentAccount.setRoleIsAdmin(createDate);
				currentAccount.setDeleted(isDeleted);
				currentAccount.setData(dataRoleName);
				currentAccount.setSourceId(sourceId);
			}
		}
		return currentAccount;
	}

	/**
	 * Expects currentAccount to be loaded, since it is dereferenced directly. The name goes to the
	 * "data" column, the in-memory account and the ACCOUNT_DISPLAY_NAME preference, which are the
	 * places the loaders read it from.
	 */
	public static void updateAccountDisplayName(String accountDisplayName, Context context) {
		ContentValues values = new ContentValues();
		values.put("data", accountDisplayName);
		context.getContentResolver().update(
				Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), values,
				"_id=" + currentAccount.getId(), null);
		currentAccount.setAccountDisplayName(accountDisplayName);
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
				.putString(ACCOUNT_DISPLAY_NAME, accountDisplayName).commit();
	}

	/**
	 * 切换账户
	 * 
	 */
	public static void switchAccount(String switchedAccountName, Context context) {
		if (!TextUtils.isEmpty(switchedAccountName)) {

			// The argument may hold several names separated by ";". For "a@x;b@x", a match of
			// either name with the current account aborts the switch; otherwise only "a@x" is
			// looked up.
			String[] accountNames = switchedAccountName.split(";");
			Account currentAccount = ContactsAccountManager.getCurrentAccount(context);
			if (null == currentAccount)
				return;

			// 如果切换前与切换后是同一个账号，则不进行切换
			for (String name : accountNames) {
				if (name.equals(currentAccount.getAccountName())) {
					return;
				}
			}

			Uri uri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts");
			// Status-2 rows are excluded, and when no row matches nothing changes.
			Cursor cursor = context.getContentResolver().query(uri, null,
					"account_name=? AND account_status<>2", new String[] { accountNames[0] },
					null);
			if (cursor != null && cursor.moveToFirst()) {
				long accountId = cursor.getLong(cursor.getColumnIndex("_id"));
				String baseName = cursor.getString(cursor.getColumnIndex("base_name"));
				String name = cursor.getString(cursor.getColumnIndex("account_name"));
				int type = cursor.getInt(cursor.getColumnIndex("account_type"));
				int status = cursor.getInt(cursor.getColumnIndex("account_status"));
				String schoolName = cursor.getString(cursor.getColumnIndex("school_name"));
				String dataSet = cursor.getString(cursor.getColumnIndex("data_set"));

				String dataRoleName = cursor.getString(cursor.getColumnIndex("data"));
				String domainId = cursor.getString(cursor.getColumnIndex("domain_id"));
				long createDate = cursor.getLong(cursor
						.getColumnIndex("account_create_time"));
				boolean isDeleted = cursor.getInt(cursor.getColumnIndex("account_deleted")) == 1;

				// if empty then use account name
				String accountName = cursor.getString(cursor
						.getColumnIndex("account_display_name"));
				String sourceId = cursor.getString(cursor.getColumnIndex("account_source_id"));
				if (TextUtils.isEmpty(dataRoleName))
					dataRoleName = accountName;
				ContactsAccountManager.currentAccount = new Account(accountId, name, type, dataSet);
				ContactsAccountManager.currentAccount.setBaseName(baseName);
				ContactsAccountManager.currentAccount.setSchoolName(schoolName);
				ContactsAccountManager.currentAccount.setAccountStatus(status);
				ContactsAccountManager.currentAccount.setUsingStatus(true);
				ContactsAccountManager.currentAccount.setAccountDisplayName(dataRoleName);
				ContactsAccountManager.currentAccount.setDomainId(domainId);
				ContactsAccountManager.currentAccount.setRoleIsAdmin(createDate);
				ContactsAccountManager.currentAccount.setDeleted(isDeleted);
				ContactsAccountManager.currentAccount.setData(accountName);
				ContactsAccountManager.currentAccount.setSourceId(sourceId);
				// Passes the caller's context as given rather than the application context, and
				// persists before RoleManager.switchRole runs.
				setCurrentAccount(ContactsAccountManager.currentAccount, context);
				RoleManager.getInstance().switchRole(ContactsAccountManager.currentAccount);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void setCurrentAccount(final Account account, final Context context) {
		// A null account is ignored, leaving memory and storage untouched.
		if (null != account) {
			// Memory changes immediately, so readers see the new account before the background
			// write finishes.
			currentAccount = account;
			
			new EmailAsyncTask<Void, Void, Void>(null){
				@Override
				protected Void doInBackground(Void... params) {
					Uri uri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts");
					ContentValues values = new ContentValues();
					// Clearing every flagged row before flagging this id leaves only this row with
					// using_status=1, which is the row refreshCurrentAccount and getCurrentAccount
					// query.
					values.put("using_status", false);
					context.getContentResolver().update(uri, values, "using_status=1",
							null);
					values.clear();
					values.put("using_status", true);
					context.getContentResolver().update(uri, values,
							"_id=" + account.getId(), null);
					// Mirrors every field into "sp_contacts", so a later getCurrentAccount with an
					// empty cache can rebuild the account from preferences.
					SharedPreferences prf = context.getSharedPreferences(SP_NAME,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prf.edit();
					editor.putLong(ACCOUNT_ID, account.getId());
					editor.putString(ACCOUNT_NAME, account.getAccountName());
					editor.putInt(ACCOUNT_TYPE, account.getAccountType());
					editor.putInt(ACCOUNT_STATUS, account.getAccountStatus());
					editor.putString(BASE_NAME, account.getBaseName());
					editor.putString(DATA_SET, account.getDateSet());
					editor.putString(SCHOOL_NAME, account.getSchoolName());
					editor.putBoolean(USING_STATUS, account.isUsingStatus());
					editor.putString(ACCOUNT_DISPLAY_NAME, account.getAccountDisplayName());
					editor.putString(DOMAIN_ID, account.getDomainId());
					editor.putBoolean(IS_DELETED, account.isDeleted());
					editor.putLong(CREATE_DATE, account.getRoleIsAdmin());
					editor.putString(DATA_ROLE_NAME, account.getData());
					editor.putString(SOURCE_ID, account.getSourceId());
					editor.commit();
					return null;
				}
			}.executeSerial((Void[])null);
		}
	}

	public static void ensureValidAccount(Context context, boolean readOnly) {
		// The account is replaced when it is null, marked deleted or in status 2; any other
		// status, including 0, is kept.
		if (currentAccount == null) {
			loadFirstValidAccount(context, readOnly);
		} else {
			if (currentAccount.isDeleted()) {
				loadFirstValidAccount(context, readOnly);
			} else {
				if (currentAccount.getAccountStatus() == 2) {
					loadFirstValidAccount(context, readOnly);
				}
			}
		}
	}

	/**
	 * Picks the first usable account that is not deleted. When no such
	 * account exists and readOnly is false, a re-login is started.
	 * 
	 * @param readOnly
	 */
	private static void loadFirstValidAccount(Context context, boolean readOnly) {
		boolean hasAccount = false;
		Cursor cursor = context
				.getContentResolver()
				.query(Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"), null,
						"account_deleted=0", null, null);
		if (cursor != null) {
			boolean readOnlyMode = true;
			boolean foundValidAccount = false;
			// Scans non-deleted rows in provider order and stops at the first row with status 1,
			// which is applied at once. Any row with status 0 or 1 clears readOnlyMode, a local
			// flag unrelated to the readOnly parameter.
			while (!foundValidAccount && cursor.moveToNext()) {
				hasAccount = true;
				int status = cursor.getInt(cursor.getColumnIndex("account_status"));
				if (status == 1
						|| status == 0) {
					readOnlyMode = false;
					if (status == 1) {
						foundValidAccount = true;
						long accountId = cursor.getLong(cursor.getColumnIndex("_id"));
						applyAccountFromCursor(context, accountId, cursor);
					}

				}
			}
			// Without a status-1 row, statuses [2, 0, 0] select the first status-0 row. When every
			// row has some other status, as in [2, 2], the first row is taken only if no current
			// account is held; otherwise the current account is left alone.
			if (!foundValidAccount) {
				if (readOnlyMode) {
					if (currentAccount == null && cursor.moveToFirst()) {
						long accountId = cursor.getLong(cursor.getColumnIndex("_id"));
						applyAccountFromCursor(context, accountId, cursor);
					}
				} else {
					// Rewinds to before the first row so the second scan starts from the top.
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						int status = cursor.getInt(cursor.getColumnIndex("account_status"));
						if (status == 0) {
							long accountId = cursor.getLong(cursor.getColumnIndex("_id"));
							applyAccountFromCursor(context, accountId, cursor);
							break;
						}
					}
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// With no non-deleted account, readOnly callers see no change. Other callers raise the
		// re-login flag and pass an Activity context (or null, which falls back to the home
		// screen) to delAccountToReLogin.
		if (!hasAccount) {
			if (!readOnly) {
				ContactsAccountManager.setNeedReLogin(true);
				AliEduAccountModel.delAccountToReLogin(context instanceof Activity ? (Activity) context : null);
			}
		}

	}

	/**
	 * Reads every field from the cursor's current row, so the cursor must already be positioned;
	 * in both callers accountId is that row's _id. The row then becomes current through switchRole
	 * and setCurrentAccount.
	 */
	private static void applyAccountFromCursor(Context context, long accountId, Cursor cursor) {
		String base_name = cursor.getString(cursor
				.getColumnIndex("base_name"));
		String account_name = cursor.getString(cursor.getColumnIndex("account_name"));
		int type = cursor.getInt(cursor.getColumnIndex("account_type"));
		int status = cursor.getInt(cursor.getColumnIndex("account_status"));
		String school_name = cursor.getString(cursor.getColumnIndex("school_name"));
		String data_set = cursor.getString(cursor.getColumnIndex("data_set"));

		String dataRoleName = cursor.getString(cursor.getColumnIndex("data"));
		String domainId = cursor.getString(cursor.getColumnIndex("domain_id"));
		long createDate = cursor.getLong(cursor.getColumnIndex("account_create_time"));
		boolean isDeleted = cursor.getInt(cursor.getColumnIndex("account_deleted")) == 1;

		// if empty then use account name
		String accountDisplayName = cursor.getString(cursor
				.getColumnIndex("account_display_name"));
		String sourceId = cursor.getString(cursor.getColumnIndex("account_source_id"));

		if (TextUtils.isEmpty(dataRoleName))
			dataRoleName = accountDisplayName;
		currentAccount = new Account(accountId, account_name, type, data_set);
		currentAccount.setBaseName(base_name);
		currentAccount.setSchoolName(school_name);
		currentAccount.setAccountStatus(status);
		currentAccount.setUsingStatus(true);
		currentAccount.setAccountDisplayName(dataRoleName);
		currentAccount.setDomainId(domainId);
		currentAccount.setRoleIsAdmin(createDate);
		currentAccount.setDeleted(isDeleted);
		currentAccount.setSourceId(sourceId);
		currentAccount.setData(accountDisplayName);
		RoleManager.getInstance().switchRole(currentAccount);
		ContactsAccountManager.setCurrentAccount(currentAccount, context.getApplicationContext());
	}

	public static String getDomainId(Context context) {
		String domainId = null;
		// The master mail account is read on every call, even when the cached account supplies the
		// answer.
		String masterMailAccount = ModelManager.getInstance(Email.instance).getAccountModel()
				.getMasterMailAccount();
		if (null == currentAccount) {
			// Without a cached account, the domain comes from the first row whose base_name equals
			// the master mail account, or from the first row in the table when that name is empty.
			// The result is not cached.
			String selection = !TextUtils.isEmpty(masterMailAccount) ? "base_name=?"
					: null;
			Cursor cursor = context.getContentResolver().query(
					Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"),
					new String[] { "domain_id" }, selection,
					TextUtils.isEmpty(masterMailAccount) ? null : new String[] { masterMailAccount },
					null);
			if (null != cursor && cursor.moveToFirst()) {
				domainId = cursor.getString(cursor.getColumnIndex("domain_id"));
			}
			if (null != cursor) {
				cursor.close();
			}
		} else {
			domainId = currentAccount.getDomainId();
		}
		return domainId;
	}

	public static String getSourceId(Context context) {
		String sourceId = null;
		// Unlike getDomainId, this loads the current account first, and returns null when none can
		// be loaded.
		if (null == currentAccount) {
			currentAccount = getCurrentAccount(context);
		}
		if (null != currentAccount) {
			// A non-empty source id is returned directly. Otherwise the row's account_source_id is
			// read and stored on the in-memory account only, not in the preferences.
			if (!TextUtils.isEmpty(currentAccount.getSourceId())) {
				sourceId = currentAccount.getSourceId();
			} else {
				Cursor cursor = context.getContentResolver().query(
						Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts"),
						new String[] { "account_source_id" },
						"_id=" + currentAccount.getId(), null, null);
				if (null != cursor && cursor.moveToFirst()) {
					sourceId = cursor.getString(0);
					currentAccount.setSourceId(sourceId);
				}
				if (null != cursor) {
					cursor.close();
				}
			}
		}
		return sourceId;
	}

	public static void clearCurrentAccount(Context context) {
		// Only the id and the using status are reset. The other preference keys stay, but
		// getCurrentAccount ignores them when the id is 0 or the status is false.
		currentAccount = null;
		SharedPreferences prf = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prf.edit();
		editor.putLong(ACCOUNT_ID, 0L);
		editor.putBoolean(USING_STATUS, false);
		editor.commit();
	}

	/**
	 * get the current account type is or not PRIMARY
	 */
	public static boolean isPrimaryAccountType() {
		Account currentAccount = ContactsAccountManager.getCurrentAccount(Email.instance);
		// True only when an account can be loaded and its type equals Account.TYPE_PARENT;
		// Email.instance serves as the context.
		return currentAccount != null && currentAccount.getAccountType() == Account.TYPE_PARENT;
	}

	/**
	 * 返回当前时间是否在免打扰时间段内
	 */
	public static boolean isInDoNotDisturbPeriod(Context context) {
		boolean isInDndPeriod = false; // 默认非免打扰时间段

		try {
			// 未开启免打扰时，直接返回不在免打扰时间段内;
			if (!ContactsAccountManager.isDndEnabled(context)) {
				return false;
			}

			// 下面判断是否在免打扰时间段内;
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences("Email",
					Context.MODE_PRIVATE);

			// 分析免打扰时间段值;
			String startTimeStr = sp.getString("DNDStart", "22:00");
			String endeTimeStr = sp.getString("DNDEnd", "08:00");

			// 获取当前时间;
			Calendar calendar = Calendar.getInstance();
			int curHour = calendar.get(Calendar.HOUR_OF_DAY);
			int curMinute = calendar.get(Calendar.MINUTE);
			// Times are encoded as hour * 100 + minute, not minutes since midnight: 22:00 becomes
			// 2200 and 07:59 becomes 759. The ordering still holds because minutes stay below 100.
			int curTotalMinute = curHour * 100 + curMinute;

			// 获取对应的小时数;
			int startHour = Integer.valueOf(startTimeStr.split(":")[0]);
			int endHour = Integer.valueOf(endeTimeStr.split(":")[0]);

			// 获取对应的分钟数;
			int startMinute = Integer.valueOf(startTimeStr.split(":")[1]);
			int endMinute = Integer.valueOf(endeTimeStr.split(":")[1]);

			int startTotalMinute = startHour * 100 + startMinute;
			int endTotalMinute = endHour * 100 + endMinute;

			// A start above the end means the window crosses midnight: with 2200 and 800, 2315 and
			// 759 are inside and 1200 is not. Both bounds are exclusive, so 22:00 and 08:00
			// themselves fall outside, and equal start and end leave no time inside.
			if (startTotalMinute > endTotalMinute) {
				// 如果设置跨日，如从22:00到次日的8:00;
				if (curTotalMinute > startTotalMinute || curTotalMinute < endTotalMinute) {
					isInDndPeriod = true;
				}
			} else {
				// 不跨日的时间段;
				if (startTotalMinute < curTotalMinute && curTotalMinute < endTotalMinute) {
					isInDndPeriod = true;
				}
			}
		} catch (Exception e) {
			// A malformed stored time, such as one without ":", lands here and the method reports
			// false.
			LogUtil.logException(e);
		}
		return isInDndPeriod;
	}

	/**
	 * 设置是否接受消息
	 * 
	 * @param enable
	 *            true 收到新邮件提示 false 不提示
	 */
	public static void setNewNotificationEnabled(Context context, boolean enable) {
		// Written with commit, so the value is stored when the method returns;
		// isNewNotificationEnabled reads a missing key as enabled.
		SharedPreferences prf = context.getApplicationContext().getSharedPreferences("Email",
				Context.MODE_PRIVATE);
		prf.edit().putBoolean("isRecvNewNotification", enable).commit();
	}

	public static boolean isNewNotificationEnabled(Context context) {
		SharedPreferences prf = context.getApplicationContext().getSharedPreferences("Email",
				Context.MODE_PRIVATE);
		return prf.getBoolean("isRecvNewNotification", true);
	}

	public static void setNotificationMsgDetailEnabled(Context context, boolean enable) {
		SharedPreferences prf = context.getApplicationContext().getSharedPreferences("Email",
				Context.MODE_PRIVATE);
		prf.edit().putBoolean("isShowNotificationMsgDetail", enable).commit();
	}

	public static boolean isNotificationMsgDetailEnabled(Context context) {
		SharedPreferences prf = context.getApplicationContext().getSharedPreferences("Email",
				Context.MODE_PRIVATE);
		return prf.getBoolean("isShowNotificationMsgDetail", true);
	}

	public static void setDndEnabled(Context context, boolean enable) {
		SharedPreferences prf = context.getApplicationContext().getSharedPreferences("Email",
				Context.MODE_PRIVATE);
		prf.edit().putBoolean("isDNDEnable", enable).commit();
	}

	public static boolean isDndEnabled(Context context) {
		SharedPreferences prf = context.getApplicationContext().getSharedPreferences("Email",
				Context.MODE_PRIVATE);
		// Do-not-disturb counts as enabled until it is explicitly turned off, so with nothing
		// stored isInDoNotDisturbPeriod applies the default 22:00 to 08:00 window.
		return prf.getBoolean("isDNDEnable", true);
	}

}
