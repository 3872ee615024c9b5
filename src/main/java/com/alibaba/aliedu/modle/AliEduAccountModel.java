/*
 * Holds one process-wide cache of account and session fields in a string-keyed map. The map is
 * filled from the default Account and its receiving HostAuth at construction, and merged with
 * server responses through setData. saveAccount copies the map back onto those records and writes
 * both to the provider, so callers merge data first and then save. Login, token refresh, password
 * change and profile calls run their HTTP request in an AsyncTask's doInBackground and apply the
 * result in onPostExecute. Relogin state lives in two places: a static flag for account deletion
 * and a "lock_to_relogin" boolean in the "Email" SharedPreferences.
 */
package com.alibaba.aliedu.modle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.ToastUtils;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.activity.setup.AccountSetupBasics;
import com.alibaba.aliedu.activity.setup.AccountSettingsDialogs;
import com.alibaba.aliedu.activity.setup.ProviderUtil;
import com.alibaba.aliedu.activity.setup.SetupData;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/***
 * Account model,where mainValuables are in.
 * 
 */
public class AliEduAccountModel {

	private static final String TAG = "AliEduAccountModel";
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String MASTER_MAIL_ACCOUNT = "masterMailAccount";
	public static final String USER_ID = "userId";
	public static final String SESSION_ID = "sessionid";
	public static final String INIT_SESSION_ID = "initSessionId";
	public static final String REFERSH_TOKEN = "refreshToken";
	public static final String EXPIRED_TIME = "expiredTime";
	public static final String MOBILE = "mobile";
	public static final String ACCOUNT = "account";
	public static final String ACCOUNT_ID = "accountId";
	public static final String AVATAR_ADDR = "avatarAddr";
	public static final String ALIPAY_ACCOUNT = "alipayAccount";
	public static final String DEVICE_ID = "deviceId";
	public static final String PASSWORD = "password";
	public static final Object IMG_BASE64 = "imgBase64";
	public static final String ACTIVE_CODE = "checkCode";
	public static final String ACTIVE_CODE_TYPE = "activeCodeType";
	public static final String IS_OPEN_MOBILE = "showMobile";
	public static final String DND_START = "DNDStart";
	public static final String DND_END = "DNDEnd";
	public static final String IS_DND_ENABLED = "isDNDEnable";

	public static final String IS_RECV_NEW_NOTIFICATION = "isRecvNewNotification";
	public static final String IS_SHOW_NOTIFICATION_MSG_DETAIL = "isShowNotificationMsgDetail";
	private Account mAccount = null;
	private HostAuth mHostAuth;
	/**
	 * Values are mostly Strings, with Booleans under IS_DND_ENABLED and IS_OPEN_MOBILE; the typed
	 * getters cast, so a wrong type throws ClassCastException.
	 */
	private Map<String, Object> accountModel = new HashMap<String, Object>();
	private static AliEduAccountModel mInstance;
	/**
	 * Static initializers run in text order, so context is set before the static block below
	 * builds the instance and initAccount reads it.
	 */
	private static Context context = Email.instance;
	private static boolean isDelAccountToReLogin = false;
	static {
		// The instance is built eagerly when the class loads, which reads the default account from
		// the provider at that moment.
		mInstance = new AliEduAccountModel();
	}

	private AliEduAccountModel() {
		init();
	}

	private void init() {
		initAccount();
	}

	public Account getAccount() {
		// Falls back to the account under construction in SetupData while no stored account was
		// found.
		return mAccount == null ? SetupData.getAccount() : mAccount;
	}

	public String getMasterMailAccount() {
		return getDataString(MASTER_MAIL_ACCOUNT);
	}
 
	public String getAccessToken() {
		return getDataString(ACCESS_TOKEN);
	}

	/**
	 * The null check only builds a new instance if the field is empty; otherwise the one from the
	 * static block is returned.
	 */
	public static synchronized AliEduAccountModel getInstance() {
		if (mInstance == null) {
			mInstance = new AliEduAccountModel();
		}
		return mInstance;
	}

	/**
	 * Merges: keys in model overwrite cached ones, and keys absent from model keep their old
	 * values.
	 */
	public void setData(Map<String, Object> model) {
		if (model != null)
			accountModel.putAll(model);
	}

	/**
	 * The password is hidden from this getter, so code that needs it reads accountModel directly.
	 */
	public String getDataString(String key) {
		if (key.equals(PASSWORD)) {
			return "not support";
		}
		return (String) accountModel.get(key);
	}

	/**
	 * Unboxing a missing key's null throws NullPointerException, so the key must have been set
	 * first.
	 */
	public boolean getDataBoolean(String key) {
		return (Boolean) accountModel.get(key);
	}

	public void loginAndSaveAccount(final SetupUtil.ActionDoneCallBack cb) {
		final String accountPhoneNum = getDataString(ACCOUNT);
		// Reads the map directly because getDataString returns a placeholder for PASSWORD.
		final String password = (String) accountModel.get(PASSWORD);
		// When either one is empty, this logs out and relogins instead of attempting login.
		if (TextUtils.isEmpty(accountPhoneNum) || TextUtils.isEmpty(password)) {
			ModelUtilities.log("account or password empty del account and relogin!");
			delAccountToReLogin(null);
			return;
		}
		new AsyncTask<Void, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return AliEduHttpUtils.login(accountPhoneNum, password);
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				// The response is merged even on failure, so any fields it carries replace cached
				// ones.
				AliEduAccountModel.getInstance().setData(result);
				// Success requires resultCode equal to the string "200"; the lock is cleared
				// before saving so a later isLockToRelogin check sees false.
				if (result != null && "200".equals(result.get("resultCode"))) {
					setLockToRelogin(false);
					AliEduAccountModel.getInstance().saveAccount();

					if (cb != null) {
						// The login history and success log are written only when a callback was
						// supplied.
						cb.onActionDone(1, null);
						// 保存登录历史
						if (AliEduHttpUtils.isSuccess(result)) {
							SetupUtil.recordLoginHistory(mInstance.getDataString(ACCOUNT));
						}
						LogUtil.log("login success","account:"+accountPhoneNum);
					}
				} else {
					// 显示错误信息
					if (cb != null) {
						cb.onActionDone(-1, AliEduHttpUtils.toBundle(result, null));
					}
					LogUtil.log("login failed","account:"+accountPhoneNum);
				}
				// Runs after both branches, so a "1101" result code also triggers lockToLogin on
				// top of the failure callback.
				checkLockToRelogin(AliEduHttpUtils.toBundle(result, null));
			}

			private void checkLockToRelogin(Bundle bundle){
				String resultCode = bundle.getString("resultCode");
				if(resultCode != null && "1101".equals(resultCode)){
					//开始重新登录
					ModelUtilities.log("login account or password error, relogin!");
					lockToLogin();
				}
			}
		}.execute();
	}


	/**
	 * The lock is persisted first. Without a home screen, only the flag is set.
	 */
	public static void lockToLogin() {
		setLockToRelogin(true);
		HomePageActivity activity = HomePageActivity.getInstance();
		if (activity != null) {
			Welcome.start(activity);
			HomePageActivity.getInstance().finish();
		}
	}
	
	/**
	 * 删除账号后重新登录
	 * @param activity
	 */
	public static void delAccountToReLogin(Activity activity){
		// Falls back to the home screen. If there is none, nothing happens and isDelAccountToReLogin
		// stays unchanged.
		if(activity == null){
			activity = HomePageActivity.getInstance();
		}
		if (activity != null) {
			activity.finish();
			if(HomePageActivity.getInstance() != null)
				HomePageActivity.getInstance().finish();
			// The flag is set before Welcome starts, so the started screen can read it through
			// isDelAccountToReLogin.
			isDelAccountToReLogin = true;
			Welcome.start(activity);
			AccountSettingsDialogs.logoutAccount(activity);
		}
	}

	/**
	 * 将所有的个人信息先做一份cache
	 * 
	 * @param key
	 * @param value
	 */
	public void setData(String key, Object value) {
		accountModel.put(key, value);
	}

	private void initAccount() {
		// Reloads only when something is missing, so a complete cached session is not overwritten
		// from the database.
		if (mAccount == null || mHostAuth == null || mHostAuth.mAccessToken == null) {
			mAccount = Account.restoreAccountWithId(context, Account.getDefaultAccountId(context));
			if (mAccount == null) {
				mAccount = SetupData.getAccount();
				if (mAccount == null) {
					return;
				}
			}
			mHostAuth = mAccount.getOrCreateHostAuthRecv(context);
			accountModel.put(MOBILE, mAccount.mMobile);
			accountModel.put(ACCOUNT, mAccount.mAccountNumber);
			accountModel.put(ACCOUNT_ID, mAccount.mAccountId);
			accountModel.put(MASTER_MAIL_ACCOUNT, mAccount.mMasterMailAccount);
			accountModel.put(AVATAR_ADDR, mAccount.mAvatarAddr);
			accountModel.put(ALIPAY_ACCOUNT, mAccount.mAlipayAccount);
			// DND times are cached only as a pair, which lets fillAccount and saveAccount tell
			// "unset" from "set".
			if (mAccount.mDndEnd != null && mAccount.mDndStart != null) {
				accountModel.put(DND_START, mAccount.mDndStart);
				accountModel.put(DND_END, mAccount.mDndEnd);
			}
			accountModel.put(IS_DND_ENABLED, mAccount.mIsDndEnabled);
			accountModel.put(IS_OPEN_MOBILE, mAccount.mIsOpenMobile);

			accountModel.put(ACCESS_TOKEN, mHostAuth.mAccessToken);
			accountModel.put(REFERSH_TOKEN, mHostAuth.mRefreshToken);
			accountModel.put(USER_ID, mHostAuth.mUserId);
			accountModel.put(EXPIRED_TIME, mHostAuth.mExpiredTime);
			accountModel.put(DEVICE_ID, mHostAuth.mDeviceId);
			accountModel.put(PASSWORD, mHostAuth.mPassword);
			// Overwrites the MASTER_MAIL_ACCOUNT value put from the Account above, so the HostAuth
			// login wins.
			accountModel.put(MASTER_MAIL_ACCOUNT, mHostAuth.mLogin);
		}
	}

	public void printModel() {
		if (Email.debugMode) {
			Iterator<String> iterator = accountModel.keySet().iterator();
			System.out.println("accountModel--------");
			while (iterator.hasNext()) {
				String key = iterator.next();
				// secrets are not printed
				Object value = (PASSWORD.equals(key) || ACCESS_TOKEN.equals(key)
						|| REFERSH_TOKEN.equals(key)) ? "***" : accountModel.get(key);
				System.out.println(key + " : " + value);
			}
		}
	}

	/**
	 * Copies the cache onto a caller's Account and its receiving HostAuth without writing them to
	 * the provider.
	 */
	public void fillAccount(Account toBeFilled) {
		if (toBeFilled != null) {
			toBeFilled.mMobile = (String) accountModel.get(MOBILE);
			toBeFilled.mAccountId = (String) accountModel.get(ACCOUNT_ID);
			toBeFilled.mMasterMailAccount = (String) accountModel.get(MASTER_MAIL_ACCOUNT);
			toBeFilled.mAvatarAddr = (String) accountModel.get(AVATAR_ADDR);
			toBeFilled.mAccountNumber = (String) accountModel.get(ACCOUNT);
			toBeFilled.mAlipayAccount = (String) accountModel.get(ALIPAY_ACCOUNT);
			// If either DND time is missing from the cache, the account's values are copied into
			// the cache instead of the other way.
			if (null == accountModel.get(DND_START)
					|| null == accountModel.get(DND_END)) {
				setData(DND_START, toBeFilled.mDndStart);
				setData(DND_END, toBeFilled.mDndEnd);
			} else {
				toBeFilled.mDndStart = (String) accountModel.get(DND_START);
				toBeFilled.mDndEnd = (String) accountModel.get(DND_END);
			}
			Object dndObj = accountModel.get(IS_DND_ENABLED);
			if (dndObj != null) {
				toBeFilled.mIsDndEnabled = (Boolean) dndObj;
			}
			Object isOpenMobileObj = accountModel.get(IS_OPEN_MOBILE);
			if (isOpenMobileObj != null) {
				toBeFilled.mIsOpenMobile = (Boolean) isOpenMobileObj;
			} else {
				// Unlike saveAccount, a missing IS_OPEN_MOBILE here resets the field to false.
				toBeFilled.mIsOpenMobile = false;
			}
			HostAuth hostAuth = toBeFilled.getOrCreateHostAuthRecv(context);
			hostAuth.mAccessToken = (String) accountModel.get(ACCESS_TOKEN);
			hostAuth.mRefreshToken = (String) accountModel.get(REFERSH_TOKEN);
			hostAuth.mUserId = (String) accountModel.get(USER_ID);
			hostAuth.mExpiredTime = (String) accountModel.get(EXPIRED_TIME);
			hostAuth.mDeviceId = (String) accountModel.get(DEVICE_ID);
			hostAuth.mPassword = (String) accountModel.get(PASSWORD);
			hostAuth.mLogin = (String) accountModel.get(MASTER_MAIL_ACCOUNT);
		}
	}

	public void saveAccount() {
		// With no cached account, the default one is restored; if none exists, nothing is saved.
		if (mAccount == null) {
			mAccount = Account.restoreAccountWithId(context, Account.getDefaultAccountId(context));
			if (mAccount == null) {
				return;
			}
			mHostAuth = mAccount.getOrCreateHostAuthRecv(context);
		}
		mAccount.mMobile = (String) accountModel.get(MOBILE);
		mAccount.mAccountId = (String) accountModel.get(ACCOUNT_ID);
		mAccount.mMasterMailAccount = (String) accountModel.get(MASTER_MAIL_ACCOUNT);
		mAccount.mAvatarAddr = (String) accountModel.get(AVATAR_ADDR);
		mAccount.mAccountNumber = (String) accountModel.get(ACCOUNT);
		mAccount.mAlipayAccount = (String) accountModel.get(ALIPAY_ACCOUNT);
		// Same DND rule as fillAccount: an incomplete pair in the cache is refilled from the
		// account.
		if (null == accountModel.get(DND_START)
				|| null == accountModel.get(DND_END)) {
			setData(DND_START, mAccount.mDndStart);
			setData(DND_END, mAccount.mDndEnd);
		} else {
			mAccount.mDndStart = (String) accountModel.get(DND_START);
			mAccount.mDndEnd = (String) accountModel.get(DND_END);
		}
		Object dndObj = accountModel.get(IS_DND_ENABLED);
		if (dndObj != null) {
			mAccount.mIsDndEnabled = (Boolean) dndObj;
		}

		// A missing IS_OPEN_MOBILE leaves the account's current value unchanged.
		Object isOpenMobileObj = accountModel.get(IS_OPEN_MOBILE);
		if (isOpenMobileObj != null) {
			mAccount.mIsOpenMobile = (Boolean) isOpenMobileObj;
		}

		mHostAuth.mAccessToken = (String) accountModel.get(ACCESS_TOKEN);
		mHostAuth.mRefreshToken = (String) accountModel.get(REFERSH_TOKEN);
		mHostAuth.mUserId = (String) accountModel.get(USER_ID);
		mHostAuth.mExpiredTime = (String) accountModel.get(EXPIRED_TIME);
		mHostAuth.mDeviceId = (String) accountModel.get(DEVICE_ID);
		mHostAuth.mPassword = (String) accountModel.get(PASSWORD);
		mHostAuth.mLogin = (String) accountModel.get(MASTER_MAIL_ACCOUNT);
		// Both the Account row and the HostAuth row are written, in that order.
		mAccount.update(context, mAccount.toContentValues());
		mHostAuth.update(context, mHostAuth.toContentValues());
	}

	/**
	 * Static shortcut that saves through the eagerly built instance.
	 */
	public static void save() {
		mInstance.saveAccount();
	}

	/**
	 * After clearing, initAccount does not run again, so getters return null until setData or a
	 * new instance refills the map.
	 */
	public void cleanModel() {
		mAccount = null;
		mHostAuth = null;
		if (accountModel != null) {
			accountModel.clear();
		}
		ModelUtilities.log(getClass(), "cleanModel()");
	}

	/**
	 * Fills the setup account with the server settings of the master mail account.
	 */
	public void saveAccount2DB() {
		try {
			String masterAccount = getMasterMailAccount();
			// The raw password from the map is used for both incoming and outgoing server logins.
			String password = (String) accountModel.get(PASSWORD);
			ProviderUtil.ProviderInfo info = ProviderUtil
					.findProviderByEmail(masterAccount, true);
			// Expands the provider's templates with the master address, giving the concrete host
			// and username strings read below.
			info.expandTemplates(masterAccount);
			Account a = SetupData.getAccount();
			if (a != null) {
				HostAuth h = a.getOrCreateHostAuthRecv(context);// Incoming
				HostAuth.setHostAuthFromString(h, info.incomingHost);
				h.setLogin(info.incomingUsernameTemplate, // 已经解析过的真实账号用来配置服务器
						password);// 原始密码
				h = a.getOrCreateHostAuthSend(context);// Outgoing
				HostAuth.setHostAuthFromString(h, info.outgoingHost);
				h.setLogin(info.outgoingUsernameTemplate, // 已经解析过的真实账号用来配置服务器
						password);// 原始密码
				a.setSyncKey(masterAccount);
				a.setEmailAddress(masterAccount);
				a.setDisplayName(masterAccount);
				a.setDefaultAccount(true);
				SetupData.setDefault(true);
				// For the "eas" protocol, fixed values are set for sync lookback, sync interval,
				// delete policy and new message count.
				if ("eas".equals(a.mHostAuthRecv.mProtocol)) {
					a.setSyncLookback(2);
					a.setSyncInterval(-2);
					a.setDeletePolicy(4);
					a.setNewMessageCount(0);
				}

			}
		} catch (URISyntaxException e) {
			// A host string that cannot be parsed sends the user back to login.
			lockToLogin();
			e.printStackTrace();
		}
	}

	public void refreshToken(final SetupUtil.ActionDoneCallBack cb) {
		new AsyncTask<Void, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				// Only the request runs here. The HostAuth and the cache are changed on the main
				// thread in onPostExecute.
				Map<String, Object> refreshResult = AliEduHttpUtils
						.refreshAccessToken(context, null);
				return refreshResult;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				// A null response or an empty new token falls back to a full login with the same
				// callback.
				if (result != null) {
					String newAccessToken = (String) result.get("accessToken");
					if (!TextUtils.isEmpty(newAccessToken)) {
						// The new token is set on the HostAuth object itself, and the whole
						// response is merged into the cache.
						HostAuth hostAuth = getHostAuth();
						hostAuth.mAccessToken = newAccessToken;
						setData(result);
						try {
							// A failed database write is only logged; the callback still reports
							// success.
							hostAuth.update(context, hostAuth.toContentValues());
						} catch (Exception e) {
							Log.e("aliedu", "refreshToken error", e);
						}
						if (cb != null) {
							cb.onActionDone(1, AliEduHttpUtils.toBundle(result, null));
						}
					} else {
						// 重新登录
						loginAndSaveAccount(cb);
					}
				} else {
					// 重新登录
					loginAndSaveAccount(cb);
				}
			}

		}.execute();
	}

	/**
	 * Lazily restores the default account and its receiving HostAuth; returns null if no default
	 * account exists.
	 */
	public HostAuth getHostAuth() {
		if (mHostAuth == null) {
			if (mAccount == null) {
				mAccount = Account.restoreAccountWithId(context, Account.getDefaultAccountId(context));
			}
			if (mAccount != null) {
				mHostAuth = mAccount.getOrCreateHostAuthRecv(context);
			}
		}

		return mHostAuth;
	}

	public void modifyPassword(final String oldPassword,
			final String newPassword, final SetupUtil.ActionDoneCallBack cb) {
		new AsyncTask<Void, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return AliEduHttpUtils.setPassword(oldPassword, newPassword);
			}

			@Override
			protected void onPostExecute(Map<String, Object> map) {
				// Any failure, including a non-"200" code, is reported as -1 under this flag.
				boolean isNetworkError = false;
				try {
					if (map != null && "200".equals(map.get("resultCode"))) {
						HostAuth hostAuth = AliEduAccountModel.getInstance()
								.getHostAuth();
						hostAuth.mPassword = newPassword;
						hostAuth.update(context, hostAuth.toContentValues());
						if (cb != null) {
							cb.onActionDone(1, null);
						}
					} else {
						isNetworkError = true;
					}
				} catch (Exception e) {
					// An exception anywhere in the success branch, the callback included, also
					// leads to the -1 report.
					isNetworkError = true;
				}

				if (isNetworkError && cb != null) {
					cb.onActionDone(-1,
							AliEduHttpUtils.toBundle(map, null));
				}
			}

		}.execute();
	}

	public void setMobile(String mobile) {
		// An invalid number is ignored entirely: no cache, database or server change.
		if (SetupUtil.isPhoneNumber(mobile)) {
			setData(MOBILE, mobile);
			mAccount.mMobile = mobile;
			mAccount.update(context, mAccount.toContentValues());

			// The server result is ignored; the local and database values are already updated.
			new AsyncTask<Void, Void, Map<String, Object>>() {

				@Override
				protected Map<String, Object> doInBackground(Void... params) {
					return AliEduHttpUtils.setUserProfile(
							mAccount.mIsOpenMobile, mAccount.mAlipayAccount, mobile);
				}

				protected void onPostExecute(Map<String, Object> result) {
				};
			}.execute();
		}
	}

	public void setAliPayAccount(String aliPayAccount) {
		// Unlike setMobile, no validation is done before storing and sending.
		setData(ALIPAY_ACCOUNT, aliPayAccount);
		mAccount.mAlipayAccount = aliPayAccount;
		mAccount.update(context, mAccount.toContentValues());

		new AsyncTask<Void, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return AliEduHttpUtils.setUserProfile(
						mAccount.mIsOpenMobile, aliPayAccount, mAccount.mMobile);
			}

			protected void onPostExecute(Map<String, Object> result) {

			};

		}.execute();
	}

	public void setShowMobile(boolean isShow) {
		setData(IS_OPEN_MOBILE, isShow);
		mAccount.mIsOpenMobile = isShow;

		mAccount.update(context, mAccount.toContentValues());
		// save() writes the full cache back again, after the direct account update above.
		save();

		new AsyncTask<Void, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				try {
				return AliEduHttpUtils.setUserProfile(
						mAccount.mIsOpenMobile, mAccount.mAlipayAccount, mAccount.mMobile);
				} catch (Exception e) {
					// A failure to show the toast is swallowed, and the task returns null.
					try {
						ToastUtils.show(Email.instance
								.getString(R.string.alm_set_mobile_filed));
					} catch (Exception nullpoint) {
					}
					
				}
				return null;
			}

			protected void onPostExecute(Map<String, Object> result) {
				
			};
		}.execute();
	}

	/**
	 * 更新用户信息
	 * @param mobileChangeListener
	 */
	public static void updateUserProfile(
			final MobileChangeListener mobileChangeListener) {
		new AsyncTask<Void, Void, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				Map<String, Object> model = AliEduHttpUtils.getUserProfile();
				if (model != null) {
					// 字符串换成了布尔值
					String showMobile = (String) model.get(IS_OPEN_MOBILE);
					// The server sends this value as a string; turning it into a Boolean keeps the
					// later (Boolean) casts in saveAccount and fillAccount working.
					if (showMobile != null) {
						model.put(IS_OPEN_MOBILE, Boolean.valueOf(showMobile));
					}
				}
				return model;
			}

			protected void onPostExecute(Map<String, Object> model) {
				if (model != null) {
					mInstance.setData(model);
					// Only a non-null profile is merged and persisted.
					AliEduAccountModel.save();
				}
				// The listener is called even when the profile fetch returned nothing.
				if (mobileChangeListener != null) {
					mobileChangeListener.mobileCallback();
				}

			};

		}.execute();
	}

	public static boolean isDelAccountToReLogin() {
		return isDelAccountToReLogin;
	}

	
	public static void setDelAccountToReLogin(boolean isDelAccountToReLogin) {
		AliEduAccountModel.isDelAccountToReLogin = isDelAccountToReLogin;
	}

	/**
	 * Sets the relogin lock to true.
	 */
	public static void test(){
		setLockToRelogin(true);
	}
	
	/**
	 * 设置标记，表明正在去重新登录
	 * @param lock
	 */
	public static synchronized void setLockToRelogin(boolean lock){
		if(Email.debugMode){
			Log.d(TAG, "setLockToRelogin("+lock);
		}
		SharedPreferences sp = Email.instance.getSharedPreferences(
				"Email", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the lock is on disk before this returns.
		sp.edit().putBoolean("lock_to_relogin", lock).commit();
	}
	/**
	 * 是否正在去重新登录
	 * @return
	 */
	public static synchronized boolean isLockToRelogin(){
		SharedPreferences sp = Email.instance.getSharedPreferences(
				"Email", Context.MODE_PRIVATE);
		return sp.getBoolean("lock_to_relogin", false);
	}

	/**
	 * 校验个人密码信息
	 * @return 是否校验通过
	 */
	public static boolean validateAccount() {
		String masterMailAccount = mInstance.getMasterMailAccount();
		// Reads the raw password from the map, since getDataString hides it.
		Object password = mInstance.accountModel.get(PASSWORD);

		// Passes only when the master address is a valid email and both account and password are
		// non-empty.
		if (SetupUtil.isValidEmail(masterMailAccount)
				&& !TextUtils.isEmpty(mInstance.getDataString(ACCOUNT))
				&& !TextUtils.isEmpty((CharSequence) password)) {
			return true;
		}
		return false;
	}

	/**
	 * 尝试重新登录
	 */
	public static void lockToRelogin() {
		// Navigates only while the app is in the foreground with a home screen. The lock is set
		// either way.
		HomePageActivity activity = HomePageActivity.getInstance();
		// Goes to the setup screen, unlike lockToLogin, which goes to Welcome.
		if (FileTypeUtils.isAppInForeground() && activity != null) {
			AccountSetupBasics.startWithTitle(activity, "");
			activity.finish();
		}
		setLockToRelogin(true);
	}

	public void setDNDTime(String begin, String end) {
		setData(DND_START, begin);
		setData(DND_END, end);
		// Persists the whole cache, not only the two DND values.
		saveAccount();
	}
	public String getDNDStrart(){
		return getDataString(DND_START);
	}
	public  String getDNDEnd(){
		return getDataString(DND_END);
	}
	public boolean isDNDOn(){
		// Throws NullPointerException if IS_DND_ENABLED was never cached.
		return getDataBoolean(IS_DND_ENABLED);
	}
}
