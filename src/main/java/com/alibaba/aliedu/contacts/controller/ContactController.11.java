package com.alibaba.aliedu.contacts.controller;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.Folder;
import com.alibaba.aliedu.contacts.model.GetMemberRequestModel;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.RoleChangeRequestModel;
import com.alibaba.aliedu.contacts.model.SyncRequestModel;
import com.alibaba.aliedu.util.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.novoda.imageloader.core.ImageManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages contact sync and contact detail requests.
 */
public class ContactController implements Runnable {

	public static final int MAX_BATCH_SIZE = 40;

	public static final int MAX_RETRY_COUNT = 5;

	private static ContactController instance;

	private boolean running;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private Context context;

	private int retryCount;

	private ImageManager imageManager;

	private Uri groupUri, memberUri, contactUri;

	private HashMap<String, Account> accounts;

	public interface RefreshTokenListener {
		void onTokenRefreshed(boolean success);
	}

	/**
	 * 排队执行的任务；priority 为 true 的排在前面，其余按创建顺序
	 */
	static class Command implements Comparable {
		public Runnable runnable;
		public ContactControllerCallback callback;
		public String tag;
		boolean priority;
		int sequence = ContactController.commandSequence.getAndIncrement();

		@Override
		public int compareTo(Object o) {
			return compareWith((Command) o);
		}

		public int compareWith(Command other) {
			// Priority commands sort ahead of non-priority ones; within the same priority, lower
			// sequence comes first, so creation order is kept. Example: a priority command with
			// sequence 9 sorts before a normal one with sequence 2.
			return other.priority && !priority ? 1 : !other.priority && priority ? -1 : sequence - other.sequence;
		}
	}

    /**
     * 同步各分组的成员，更新 member 表以及 group 表的同步 key 和成员数
     *
     * @param callback
     * @param groups
     */
    private void syncGroupList(final ContactControllerCallback callback,
			final ArrayList<Group> groups) {

		// An empty list returns without calling the callback.
		if(groups.size() == 0)
		    return;
		final SyncRequestModel model = new SyncRequestModel();
		final HashMap<String, Group> groupMap = new HashMap<String, Group>();
		final HashMap<String, Account> accountMap = new HashMap<String, Account>();
		// 每次最多同步前 5 个分组，成功后再同步其余分组
		for (int i = 0; i < groups.size() && i < 5; i++) {
			Group group = groups.get(i);
			if (group != null) {
				Set<Map.Entry<String, Account>> entrys = accounts.entrySet();
				// Only an account with the group's domain id and the group's account id
				// contributes a folder. A group with no such account is still put in groupMap but
				// is not requested.
				for (Map.Entry<String, Account> en : entrys) {
					Account a = en.getValue();
					if (!a.getDomainId().equals(group.getDomainId()))
						continue;
					if (a.getId() != group.getAccountId())
						continue;
					model.folders.add(new Folder(
							group.getSource(),43,
							TextUtils.isEmpty(group.getSync1()) ? "0" : group
									.getSync1(), a.getAccountName()));
					accountMap.put(group.getSource(), a);
				}
				groupMap.put(group.getSource(), group);
			}
		}
		// If none of the groups in this batch matched an account, no request is made and the
		// callback is never called, so any later groups are not synced either.
		if(model.folders.size() != 0) {
            ContactHttpHelper.get(ContactHttpHelper.toEntity(model.ToJson()),
                    ContactsApiConstants.getBaseUrl() + "/v1/items/sync", new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, JSONObject jsonObject) {
                            super.onSuccess(statusCode, jsonObject);
                            Log.v("response", "response=" + jsonObject + " statuscode=" + statusCode);

                            boolean syncSuccess = true;
                            if (statusCode == 200 && jsonObject != null) {
                                try {
                                    // A missing "data" or "folders" throws JSONException and ends
                                    // in failure. An empty folders array is also treated as
                                    // failure, so it stops the batch chain.
                                    if (jsonObject.getInt("resultCode") == 200
                                            && jsonObject.getJSONObject("data") != null
                                            && jsonObject.getJSONObject("data").getJSONArray("folders") != null
                                            && jsonObject.getJSONObject("data").getJSONArray("folders").length() > 0) {
                                            JSONArray folders =  jsonObject.getJSONObject("data").getJSONArray("folders");
                                            for (int i=0;i<folders.length();i++) {
                                                JSONObject folder = folders.getJSONObject(i);
                                                String syncKey = folder.optString("syncKey");
                                                JSONArray items = folder.optJSONArray("items");
                                                String sourceId = folder.optString("folderId");
                                                // Folders whose folderId was not in this batch's
                                                // request are skipped.
                                                Group group = groupMap.get(sourceId);
                                                int memberCountDelta = 0;
                                                // A folder with no items leaves the group's stored
                                                // sync key unchanged.
                                                if (group != null && items != null && items.length() > 0) {
                                                    HashMap<String, Long> exsitsM = new HashMap<String, Long>();
                                                    Account a = accountMap.get(sourceId);
                                                    exsitsM = loadMemberRowIds(a.getId(), group.getId());
                                                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                                                    for (int j = 0; j< items.length(); j ++) {
                                                        JSONObject item = items.getJSONObject(j);
                                                        int action = item.optInt("action");
                                                        String displayName = item.optString("roleName");
                                                        String ringtone = item.optString("name");
                                                        String title = item.optString("title");
                                                        String sourceid = item.optString("itemId");
                                                        String group_server_id = group.getSource();
                                                        int gender = item.optInt("gender");
                                                        int userType = item.optInt("type");
                                                        String default_email = item.optString("aliasAccount").trim();
                                                        String account_server_id = item.optString("accountId");
                                                        String photo_file_id = item.optString("photoFileId");
                                                        String mobile_phone = item.optString("phone");
                                                        boolean mobile_visiable = item.optBoolean("showPhone");
                                                        int relation_type = item.optInt("relationType");
                                                        String relation_item_id = item.optString("relationItemId");

                                                        ContentValues cv = new ContentValues();
                                                        cv.put("display_name", displayName);
                                                        cv.put("custom_ringtone", ringtone);
                                                        cv.put("default_email", default_email);
                                                        cv.put("photo_file_id", photo_file_id);
                                                        cv.put("display_name_source", title);
                                                        cv.put("sourceid", sourceid);
                                                        cv.put("gender", gender);
                                                        cv.put("user_type", userType);
                                                        cv.put("account_server_id", account_server_id);
                                                        cv.put("mobile_phone", mobile_phone);
                                                        // The column stores the inverse of showPhone. The
                                                        // refresh in queryMemberByEmail writes it the same
                                                        // way.
                                                        cv.put("mobile_visiable", !mobile_visiable);
                                                        cv.put("group_server_id", group_server_id);
                                                        cv.put("relation_type", relation_type);
                                                        cv.put("relation_item_id", relation_item_id);

                                                        // Same key format as loadMemberRowIds, "<group
                                                        // source>_<item id>", so server items match local
                                                        // rows.
                                                        String uid =  group_server_id + "_" + sourceid;
                                                        // Action 3 removes a member. Any other action
                                                        // updates the member if it already exists, and
                                                        // inserts it otherwise.
                                                        if (action !=3) {
                                                            if (exsitsM.containsKey(uid)) {
                                                                LogUtil.debug("ContactController", "ContactController syncMemerDataInner update key=" + uid);
                                                                        ops.add(ContentProviderOperation.newUpdate(memberUri).withValues(cv).withSelection("_id=" + exsitsM.get(uid), null).build());} else {
                                                                        // Only inserts set the account, domain, group and
                                                                        // contact type. An update keeps a row's existing
                                                                        // ownership.
                                                                        cv.put("rawcontact_domain_id", accountMap.get(sourceId).getDomainId());
                                                                        cv.put("account_id", accountMap.get(sourceId).getId());
                                                                        cv.put("group_id", group.getId());
                                                                        cv.put("contact_type", 14);
                                                                        // memberCountDelta counts inserts minus deletes.
                                                                        // Example: 3 inserts and 1 delete add 2 to the
                                                                        // group's member count.
                                                                        memberCountDelta ++;
                                                                        ops.add(ContentProviderOperation.newInsert(memberUri).withValues(cv).build());
                                                            }
                                                        } else {
                                                            if (exsitsM.containsKey(uid)) {
                                                                memberCountDelta --;
                                                                LogUtil.debug("ContactController", "ContactController syncMemerDataInner delete key=" + uid);
                                                                // Deletes are applied immediately, outside the
                                                                // batch, so they stay in effect even if the batch
                                                                // below fails.
                                                                context.getContentResolver().delete(memberUri, "_id=" + exsitsM.get(uid), null);
                                                            }
                                                        }
                                                    }

                                                    if (ops.size() > 0) {
                                                        try {
                                                            context.getContentResolver().applyBatch(
                                                                    "com.alibaba.aliedu.provider.contacts", ops);
                                                            // The new sync key is saved only after the batch
                                                            // succeeds, or when there was nothing to batch. A
                                                            // failed batch keeps the old key, so the same
                                                            // changes are requested again next time.
                                                            saveGroupSyncKey(syncKey,group.getId());
                                                        } catch (RemoteException e) {
                                                            syncSuccess = false;
                                                            e.printStackTrace();
                                                        } catch (OperationApplicationException e) {
                                                            syncSuccess = false;
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        saveGroupSyncKey(syncKey,group.getId());
                                                    }

                                                    if (memberCountDelta != 0) {
                                                        // The new count is based on the member count held in
                                                        // the Group object passed in, not on a fresh read
                                                        // from the table.
                                                        int count = memberCountDelta + group.getMemeberCount();
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("group_member_count", count);
                                                        context.getContentResolver().update(groupUri, cv, "_id=" + group.getId(), null);
                                                    }
                                                }
                                            }
                                    } else {
                                        syncSuccess = false;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    syncSuccess = false;
                                }
                            } else {
                                syncSuccess = false;
                            }

                            // The next batch starts only after this response has been fully
                            // processed. This keeps the requests strictly sequential.
                            if(syncSuccess && groups.size() > 5) {
                                ArrayList<Group> nextGroups = new ArrayList<Group>();
                                for (int i = 5; i < groups.size(); i ++) {
                                    nextGroups.add(groups.get(i));
                                }
                                syncGroupList(callback, nextGroups);
                            } else {
                                if (callback != null)
                                    callback.syncMemberCompleted(syncSuccess);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            Log.v("response", "response_error=" + error);
                            int statusCode = getHttpStatusCode(error);
                            // For retryable status codes the token is refreshed and this batch's
                            // group list is passed to syncGroupMembers. That call gets a null
                            // callback, so the original callback hears nothing from the retried
                            // run.
                            if(isRetryStatus(statusCode)){
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean success) {
                                        if(success) {
                                            syncGroupMembers(null, groups);
                                        } else {
                                            if (callback != null)
                                                callback.syncError();
                                        }
                                    }
                                });
                            }else {
                                if (callback != null)
                                    callback.syncError();
                            }
                        }
                    });
        }
	}

	private void saveGroupSyncKey(String key, long id){
		ContentValues cv = new ContentValues();
		cv.put("sync1", key);
		context.getContentResolver().update(groupUri, cv, "_id=" + id, null);
	}

	/**
	 * Maps "<group_server_id>_<sourceid>" to the local row id for one account and group. If the
	 * key appears more than once, the first row wins.
	 */
	private HashMap<String, Long> loadMemberRowIds(long accountId, long groupId) {
		HashMap<String, Long> m = new HashMap<String, Long>();
		Cursor c = context.getContentResolver().query(memberUri, new String[]{"_id", "sourceid", "group_server_id"}, "account_id=" + accountId + " AND group_id=" + groupId, null, null);
		if(c != null) {
			while(c.moveToNext()) {
				String group_server_id = c.getString(c.getColumnIndex("group_server_id"));
				String sourceId = c.getString(c.getColumnIndex("sourceid"));
				long rowId = c.getLong(c.getColumnIndex("_id"));
				String key = group_server_id +"_" + sourceId;
				if (!m.containsKey(key)) {
					m.put(key, rowId);
				}
			}
		}
		c.close();
		return m;
	}

	/**
	 * Returns 0 when no row matches. Empty or null arguments are matched as "".
	 */
	private long findMemberRowId(String group_server_id, String sourceid) {
		Cursor c = context.getContentResolver().query(memberUri, new String[]{"_id"}, "sourceid=? AND group_id=?", new String[]{TextUtils.isEmpty(sourceid) ? "" : sourceid ,TextUtils.isEmpty(group_server_id) ? "" : group_server_id}, null);
		long rowId = 0;
		if(c != null) {
			if(c.moveToFirst()) {
				rowId = c.getLong(c.getColumnIndex("_id"));
			}
		}
		c.close();
		return rowId;
	}

	/**
	 * 根据email 从server 查询联系人的信息
	 * @param email
	 * @param callback
	 * @param name 本地查不到账号时用来查找账号
	 */
	public void queryMemberByEmail(final String email, final ContactControllerCallback callback, final String name) {
		executor.execute(new Runnable() {

			@Override
			public void run() {

				String[] projection = {"mobile_phone", "mobile_visiable", "display_name", "display_name_source", "group_type", "default_email", "user_type", "account_id", "group_id"};
				String sel = "default_email=?";
				String[] selArgs = {TextUtils.isEmpty(email)?"":email};
				Cursor c = context.getContentResolver().query(contactUri, projection, sel, selArgs, null);

				ContactViewModel contact = new ContactViewModel();
				Account a = null;

				String mobilePhone = null, displayName = null, title = null;
				int groupType = 0, userType = 0;
				boolean mobilePrivate = false;
				// Each matching row overwrites the model. The loop stops at the first row whose
				// account type is 0 or 2; otherwise the last row wins.
				while(c!=null && c.moveToNext()) {
					mobilePhone = c.getString(c.getColumnIndex("mobile_phone"));
					displayName = c.getString(c.getColumnIndex("display_name"));
					title = c.getString(c.getColumnIndex("display_name_source"));
					groupType = c.getInt(c.getColumnIndex("group_type"));
					mobilePrivate = c.getInt(c.getColumnIndex("mobile_visiable")) == 1 ? false : true;
					userType = c.getInt(c.getColumnIndex("user_type"));
					contact.setTitle(title);
					contact.setEmail(email);
					contact.setDisplayName(displayName);
					contact.setGroupType(groupType);
					contact.setMobilePrivate(mobilePrivate);
					contact.setMobilePhone(mobilePhone);
					contact.setUserType(userType);
					long accId = c.getLong(c.getColumnIndex("account_id"));
					contact.setAccountRoleId(accId);
					long groupId = c.getLong(c.getColumnIndex("group_id"));
					Group group = getGroup(groupId);
					if (null != group) {
						contact.setClassName(group.getGroupTitle());
					}
					a = getAccountById(accId);
					if (null != a) {
						contact.setSchoolName(a.getSchoolName());
					}
					if(a != null && (a.getAccountType() == 0 || a.getAccountType() == 2))
						break;
				}
				// Reported as successful even when no local row matched, in which case the model
				// is empty.
				callback.getMemberByEmailComplete(true, contact);
				c.close();

				// 如果本地存在 account，则从server 请求信息刷新本地数据；如果本地不存在则查询 account，再从 server刷新
				if (null == a) {
					a = getAccountByName(name);
				}
				if (null != a) {
					GetMemberRequestModel m = new GetMemberRequestModel(email, a.getAccountName());
					ContactHttpHelper.get(ContactHttpHelper.toEntity(m.ToJson()), ContactsApiConstants.getBaseUrl() + "/v1/shisheng/aliasuser", new JsonHttpResponseHandler(){

						@Override
						public void onSuccess(int statuscode, JSONObject result) {
							super.onSuccess(statuscode, result);
							Log.v("response", "response=" + result +" statuscode="+statuscode);
							ContactViewModel model = new ContactViewModel();
							if(result == null)
								return;
							try {
								if (result.getInt("resultCode") == 200) {
									JSONObject data = result.getJSONObject("data");
									if (data != null) {
										String phone = data.optString("phone");
										String roleName = data.optString("name");
										int gender = data.optInt("gender");
										String displayName = data.optString("roleName");
										int gType = data.optInt("type");
										boolean visiable = data.optBoolean("showPhone");
										model.setDisplayName(displayName);
										model.setGroupType(gType);
										model.setMobilePhone(phone);
										model.setMobilePrivate(!visiable);
										model.setEmail(email);
										// Title, school and class are not in the server response,
										// so they are carried over from the local result.
										model.setTitle(contact.getTitle());
										model.setSchoolName(contact.getSchoolName());
										model.setClassName(contact.getClassName());
										// The user type is changed only when the response contains
										// "type". Otherwise it stays at the model's default.
										if (data.has("type")) {
											model.setUserType(gType);
										}

										//update db
										ContentValues cv = new ContentValues();
										cv.put("mobile_phone", phone);
										cv.put("mobile_visiable", visiable ? false : true);
										cv.put("display_name", displayName);
										// Same field mapping as the group sync: "roleName" goes to
										// display_name and "name" goes to custom_ringtone.
										cv.put("custom_ringtone", roleName);
										context.getContentResolver().update(memberUri, cv, "default_email=?", new String[]{email});
										callback.getMemberByEmailComplete(true, model);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error) {
							Log.v("response", "response_error=" + error);
							int statusCode = getHttpStatusCode(error);
							if(isRetryStatus(statusCode)){
								refreshToken2(new RefreshTokenListener() {
									@Override
									public void onTokenRefreshed(boolean success) {
										if(success){
											// Retrying reruns the whole query, so the callback
											// receives the local result again before the server
											// result.
											queryMemberByEmail(email, callback, name);
										}else{
											if (callback != null)
												callback.getMemberByEmailComplete(false, null);
										}
									}
								});
							}else{
								for (ContactControllerCallback contactControllerCallback : asListenerSet(callback)
								) {
									contactControllerCallback.getMemberByEmailComplete(false, null);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * 家长修改角色显示名称
	 * @param email
	 * @param roleName
	 * @param callback
	 */
	public void changeRoleName(final String email, final String roleName, final ContactControllerCallback callback) {
		executor.execute(new Runnable() {

			@Override
			public void run() {

				RoleChangeRequestModel model = new RoleChangeRequestModel(email, roleName);
				ContactHttpHelper.post(ContactHttpHelper.toEntity(model.ToJson()), ContactsApiConstants.getBaseUrl() + "/v1/shisheng/parentrolename", new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statuscode, JSONObject result) {
						super.onSuccess(statuscode, result);
						Log.v("response", "response=" + result +" statuscode="+statuscode);

						// A resultCode of 200 reports success even without "data". In that case
						// the name passed to the callback is null.
						if (result != null && result.optInt("resultCode") == 200) {
							String name = null;
							JSONObject data = result.optJSONObject("data");
							if (null != data) {
								name = data.optString("name");
								//更新表中的名称
								Account a = getAccountByName(email);
								if (null != a) {
									a.setAccountDisplayName(name);
									ContentValues cv = new ContentValues();
									cv.put("display_name", name);
									context.getContentResolver().update(memberUri,
											cv,
											"sourceid=?",

                                            new String[]{a.getSourceId() != null ? a.getSourceId() : ""});
								}
							}

							if (null != callback) {
								callback.roleNameChange(true, name);
							}
							return;
						}

						if (null != callback) {
							callback.roleNameChange(false, null);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Log.v("response", "response_error=" + error);
						int statusCode = getHttpStatusCode(error);
						if(isRetryStatus(statusCode)){
							refreshToken2(new RefreshTokenListener() {
								@Override
								public void onTokenRefreshed(boolean success) {
									if(success){
										// After a token refresh the whole request is resent,
										// including a new background task.
										changeRoleName(email, roleName, callback);
									}else{
										if (null != callback) {
											callback.roleNameChange(false, null);
										}
									}
								}
							});
						}else{
							for (ContactControllerCallback contactControllerCallback : asListenerSet(callback)
								) {
								contactControllerCallback.roleNameChange(false, null);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Sets the domain, group and member sync keys back to "0", the same value sent for an empty
	 * group key. commit() writes to storage synchronously.
	 */
	public void resetSyncKeys(){
		SharedPreferences sp = context.getSharedPreferences("sp_contact_sync", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString("sp_domain_key", "0");
		e.putString("sp_group_key", "0");
		e.putString("sp_member_key", "0");
		e.commit();
	}

	public void clearImageCache() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				imageManager.getCacheManager().clean();
			}
		});
	}


	/**
	 * Only schedules the work. The role cache is built before the group cache, on the same
	 * executor thread.
	 */
	private synchronized void syncAll() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Building the role cache before the group cache is part of the task; both run one
				// after the other.
				buildRoleCache(false);
				buildGroupCache(false);
			}
		});
	}


}
