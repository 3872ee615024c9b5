package com.alibaba.aliedu.contacts.controller;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.aliedu.contacts.common.ContactApiConstants;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.Folder;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.GroupPushModel;
import com.alibaba.aliedu.contacts.model.SyncRequestModel;
import com.alibaba.aliedu.util.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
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
 * Singleton-style controller that syncs contact groups with the server and keeps the local
 * provider tables for accounts, groups and members up to date.
 */
public class ContactController implements Runnable {
    public static final int MAX_BATCH_SIZE = 40;
    public static final int MAX_RETRY_COUNT = 5;
    private static final String DOMAIN_KEY_PREF = "sp_domain_key";

    private Context context;
    /**
     * The singleton ContactController instance.
     */
    private static ContactController instance;
    /**
     * A cached pool runs every submitted task on its own thread, so separate sync or push requests
     * are not ordered against each other.
     */
    private final ExecutorService executor = Executors
            .newCachedThreadPool();

        private HashMap<String, String> accountNameByEmail;
        private HashMap<Long, String> accountNameById;
        private HashMap<String, Account> accounts;
        private int pendingCount2;
        private Uri accountUri;
        private Uri groupUri;
        private Uri memberUri;
        private Uri dataUri;

    public interface RefreshTokenListener {
        void onTokenRefreshed(boolean success);
    }

    /**
     * Queue entry ordered by priority first and creation order second; the sequence is taken once,
     * when the task is built.
     */
    static class PriorityTask implements Comparable {
        public Runnable runnable;
        public ContactControllerCallback callback;
        public String tag;
        boolean highPriority;
        int sequence = ContactController.sequenceCounter.getAndIncrement();

        @Override
        public int compareTo(Object o) {
            return compareTask((PriorityTask) o);
        }

        /** 高优先级的任务排在前面，其余按创建顺序排列 **/
        public int compareTask(PriorityTask other) {
            // High priority always sorts first; otherwise the earlier sequence wins. For example,
            // high seq 7 against normal seq 3 gives -1 for the high task, and normal seq 3 against
            // normal seq 5 gives 3 - 5 = -2, so seq 3 runs first.
            return other.highPriority && !highPriority ? 1
                    : !other.highPriority && highPriority ? -1 : sequence - other.sequence;
        }
    }

	/** 删除这个domain对应的帐号、分组和成员数据，刷新当前帐号 **/
	private void removeDomain(final String domainId, final boolean needStartActivity) {
		// The three deletes run before the account refresh, so the refresh no longer sees this
		// domain's account, group or member rows.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				context.getContentResolver().delete(accountUri, "domain_id=?",
						new String[] { domainId });
				context.getContentResolver().delete(groupUri, "group_domain_id=?",
						new String[] { domainId });
				context.getContentResolver().delete(memberUri, "rawcontact_domain_id=?",
						new String[] { domainId });
				Account currentAccount = ContactsAccountManager.getCurrentAccount(context);
				// Only the current account is refreshed, and only when it belongs to the removed
				// domain.
				if (currentAccount != null && currentAccount.getDomainId().equals(domainId)) {
					ContactsAccountManager.refreshCurrentAccount(context, needStartActivity);
				}
			}
		});
	}

        /**
         * 推送消息接口调用
         * @param isMessagePush 是否接收推送
         */
    public synchronized void pushGroupMessage(final long groupId, final String groupSource, final boolean isMessagePush,
            final ContactControllerCallback callback) {
        final Group group = getGroup(groupId);
        // A missing or deleted group, or a missing account, ends the call here through
        // syncGroupCompleted(false), before any network work.
        if (group == null) {
            callback.syncGroupCompleted(false);
            return;
        }
        final Account account = getAccountById(group.getAccountId());
        if (account == null) {
            callback.syncGroupCompleted(false);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final GroupPushModel model = new GroupPushModel(account.getAccountName(), groupSource,
                        isMessagePush);
                ContactHttpHelper.post(ContactHttpHelper.newTokenDataParams(model.ToJson()), ContactApiConstants.getConnectBaseUrl()
                        +"/v1/shisheng/myteam",
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statuscode, JSONObject response) {
                                super.onSuccess(statuscode, response);
                                Log.v("response", "response push=" + response);
                                try {
                                    if (statuscode == 200 && response != null
                                            && response.getInt("resultCode") == 200) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("group_message_notify",
                                                model.messagePush);
                                        // The update matches on the group source id, so every
                                        // local row sharing that source id gets the new flag, not
                                        // only groupId.
                                        context.getContentResolver().update(groupUri,
                                                contentValues,
                                                "group_source_id=?",
                                                new String[] { group.getSource() });
                                        // The group cache is rebuilt before the callback, so the
                                        // caller sees the new notify flag when it reads the cache.
                                        buildGroupCache(false);
                                        callback.setGroupMessagePushComplete(true);
                                    } else {
                                        callback.setGroupMessagePushComplete(false);
                                    }
                                } catch (JSONException e) {
                                    callback.setGroupMessagePushComplete(false);
                                }
                            }

                            @Override
                            public void onFailure(Throwable arg0) {
                                Log.v("response", "response_error=" + arg0);
                                int statuscode = getHttpStatusCode(arg0);
						// For a retry status the token is refreshed first, and on success the
						// whole push runs again, reloading the group and account.
						if (isRetryStatus(statuscode)) {
							refreshToken2(new RefreshTokenListener() {

								@Override
								public void onTokenRefreshed(boolean success) {
									if (success) {
										pushGroupMessage(groupId, groupSource, isMessagePush, callback);
									} else {
										Set<ContactControllerCallback> callbacks = asListenerSet(callback);
										for (ContactControllerCallback listener : callbacks) {
											listener.setGroupMessagePushComplete(false);
										}
									}
								}
							});
						} else {
                                Set<ContactControllerCallback> callbacks = asListenerSet(callback);
                                for (ContactControllerCallback listener : callbacks) {
                                    listener.setGroupMessagePushComplete(false);
                                }
                            }
                    }
                });
            }
        });
    }

    public synchronized void syncAll(final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                performSync(callback, null);
            }
        });
    }

    public synchronized void syncAccount(final ContactControllerCallback callback, final String domainId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                performSync(callback, domainId);
            }
        });
    }
    public synchronized void performSync(final ContactControllerCallback callback, String domainId) {
            final SyncRequestModel model = new SyncRequestModel();
            // The account cache is built lazily; the loop below reads accounts directly
            // afterwards.
            if (accounts == null || accounts.size() == 0) {
                buildRoleCache(false);
            }
            int accountIndex = 0;
            final HashMap<Integer, Account> accountCache = new HashMap<Integer, Account>();
            final HashMap<String, Account> domainCache = new HashMap<String, Account>();
            // At most five folders go in one request; accounts after the fifth match are not
            // synced in this pass.
            final int maxFolnum = 5;
            for (Map.Entry<String, Account> entry : accounts.entrySet()) {
                Account account = entry.getValue();
                if (model.folders.size() >= maxFolnum) {
                    break;
                }
                // An empty domainId syncs every account; otherwise only accounts of that domain
                // are sent.
                if (!TextUtils.isEmpty(domainId) && !account.getDomainId().equals(domainId)) {
                    continue;
                }
                // An account with no stored sync key sends "0" in its place.
                model.folders.add(new Folder(account.getDomainId(), 42, TextUtils.isEmpty(account.getDateSet()) ? "0"
                        : account.getDateSet(), account.getAccountName()));
                domainCache.put(account.getDomainId(), account);
                LogUtil.debug("groupdata", "groupdata accountindex =" + accountIndex + " account=" + account.getSchoolName()
                        + " name=" + account.getAccountDisplayName());
                // The request position of each folder is recorded here, because the response
                // folders are matched back to accounts by index alone, so the server must answer
                // in request order.
                accountCache.put(accountIndex, account);
                accountIndex++;
            }
        ContactHttpHelper.get(ContactHttpHelper.newTokenDataParams(model.ToJson()), ContactApiConstants.getConnectBaseUrl()
                + "/v1/items/sync",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statuscode, JSONObject response) {
                        super.onSuccess(statuscode, response);
                        Log.v("response", "response=" + response + " statuscode=" + statuscode);
                        LogUtil.debug("groupdata", "groupdata response=" + response);
                        boolean syncSuccess = true;
                        boolean hasData = false;
                        boolean deleteData = false;
                        if (statuscode == 200 && response != null) {
                            try {
                                // The body must carry resultCode 200 and a non-empty folders
                                // array; a response with no folders counts as a failed sync.
                                if (response.getInt("resultCode") == 200 && response.getJSONObject("data") != null
                                        && response.getJSONObject("data").getJSONArray("folders") != null
                                        && response.getJSONObject("data").getJSONArray("folders").length() > 0) {
                                    JSONArray folders = response.getJSONObject("data").getJSONArray("folders");
                                    for (int index = 0; index < folders.length(); index++) {
                                        JSONObject object = folders.getJSONObject(index);
                                        String syncKey = object.optString("syncKey");
                                        String folderId = object.optString("folderId");
                                        Account account = accountCache.get(index);
                                        // A response folder with no matching request position ends
                                        // handling at once, skipping the cache rebuild and the
                                        // callback below.
                                        if (account == null) {
                                            return;
                                        }
                                        JSONArray items = object.optJSONArray("items");
                                        // Folders with no items change nothing and keep their old
                                        // sync key.
                                        if (items != null && items.length() > 0) {
                                            // 存在数据情况下才去删除联系信息
                                            HashMap<String, Long> groupIds = queryGroupIdsByDomain(folderId);
                                            hasData = true;
                                            ArrayList<ContentProviderOperation> insertOprations = new ArrayList<ContentProviderOperation>();
                                            for (int index2 = 0; index2 < items.length(); index2++) {
                                                JSONObject groupObject = items.getJSONObject(index2);
                                                final String groupTitle = groupObject.optString("name");
                                                final int resultCode = groupObject.optInt("action");
                                                final String groupSourceId = groupObject.optString("itemId");
                                                final int groupType = groupObject.optInt("type");
                                                final String masterId = groupObject.optString("ownerId");
                                                // optString yields an empty string for a missing
                                                // key, so the trim always has a value.
                                                final String mailName = groupObject.optString("maillist").trim();
                                                // Status 1 marks the group deleted; any other value
                                                // keeps it.
                                                final int isDeleted = groupObject.optInt("status");
                                                final int version = groupObject.optInt("sort");
                                                LogUtil.debug("groupdata", "groupdata=" + groupTitle + " accountname="
                                                        + account.getAccountDisplayName() + " domain=" + account.getSchoolName()
                                                        + " index=" + index);
                                                ContentValues groupContent = new ContentValues();
                                                groupContent.put("group_account_id", account.getId());
                                                groupContent.put("group_source_id", groupSourceId);
                                                groupContent.put("title", groupTitle);
                                                groupContent.put("group_type", groupType);
                                                groupContent.put("group_master_member_id", masterId);
                                                groupContent.put("group_mail_name", mailName);
                                                groupContent.put("group_domain_id", account.getDomainId());
                                                groupContent.put("deleted", isDeleted == 1);
                                                // isJoin and saveToContact are written only when
                                                // present, so an update leaves the stored values
                                                // alone when the server omits them.
                                                if (groupObject.has("isJoin")) {
                                                    groupContent.put("group_visible",
                                                            groupObject.getInt("isJoin"));
                                                }
                                                // 这里将服务器的是否推送到通讯录逻辑映射至客户端
                                                if (groupObject.has("saveToContact")) {
                                                    groupContent.put("group_is_custom",
                                                            groupObject.optInt("saveToContact"));
                                                }
                                                // Action 3 removes the group and its members right
                                                // away instead of adding it to the batch, and marks
                                                // the cache for a rebuild with deletion.
                                                if (resultCode != 3) {
                                                    if (groupIds.containsKey(groupSourceId + account.getId())) {
                                                        // On update the version is changed only when the
                                                        // item carries sort; a new row always gets one, 0
                                                        // when sort is absent.
                                                        if (groupObject.has("sort")) {
                                                            groupContent.put("version", version);
                                                        }
                                                        insertOprations.add(ContentProviderOperation
                                                                .newUpdate(groupUri)
                                                                .withValues(groupContent)
                                                                .withSelection(
                                                                        "_id="
                                                                                + groupIds.get(groupSourceId + account.getId()),
                                                                        null).build());
                                                    } else {
                                                        groupContent.put("version", version);
                                                        insertOprations.add(ContentProviderOperation.newInsert(groupUri).withValues(
                                                                groupContent).build());
                                                    }}
                                                else {
                                                    deleteData = true;
                                                    deleteGroup(groupSourceId, account.getDomainId(), account.getId());
                                                }
                                            }
                                            // The batch is applied once per folder, after all its
                                            // items have been read.
                                            if (insertOprations.size() > 0) {
                                                try {
                                                    context.getContentResolver().applyBatch(
                                                            "com.alibaba.aliedu.provider.contacts", insertOprations);
                                                    // 只有更新了数据以后才更新此次的datesyc
                                                    updateDateSet(syncKey, account.getId());
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                    // A failed batch marks the whole sync as failed but
                                                    // the loop goes on with the next folder.
                                                    syncSuccess = false;
                                                } catch (OperationApplicationException e) {
                                                    e.printStackTrace();
                                                    syncSuccess = false;
                                                }
                                            } else {
                                                // With nothing to batch, for example only deletions,
                                                // the sync key still advances.
                                                updateDateSet(syncKey, account.getId());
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
                        // The group cache is rebuilt once after all folders, and only when some
                        // folder returned items.
                        if (hasData) {
                            buildGroupCache(deleteData);
                        }
                        if (callback != null) {
                            callback.syncGroupCompleted(syncSuccess);
                        }
                    }

                    @Override
                    public void onFailure(Throwable arg0) {
                        Log.v("response", "response_error=" + arg0);
                        int statuscode = getHttpStatusCode(arg0);
                        // For a retry status the token is refreshed and, on success, the sync is
                        // requested again through syncAll; otherwise every listener gets
                        // syncError.
                        if (isRetryStatus(statuscode)) {
				refreshToken2(new RefreshTokenListener() {

                                @Override
					public void onTokenRefreshed(boolean success) {
					if (success) {
					syncAll(callback);
                                    } else {
					Set<ContactControllerCallback> callbacks = asListenerSet(callback);
                                        for (ContactControllerCallback listener : callbacks) {
                                            listener.syncError();
                                        }
                                    }
                                }
                            });
                        } else {
                            Set<ContactControllerCallback> callbacks = asListenerSet(callback);
                            for (ContactControllerCallback listener : callbacks) {
                                listener.syncError();
                            }
				}
			}
		});

    }

    /**
     * Removes the group rows and the member rows that point at it, both limited to the same domain
     * and account.
     */
    private void deleteGroup(String groupSourceId, String domainId, long accountId) {
        LogUtil.debug("ContactController",
                "ContactController deleteGroup delete sourceId=" + groupSourceId + " domainId=" + domainId
                        + " accountId=" + accountId);
        context.getContentResolver().delete(groupUri,
                "group_source_id=? AND group_domain_id=? AND group_account_id=" + accountId,
                new String[] { groupSourceId, domainId });
        context.getContentResolver().delete(memberUri,
                "group_server_id=? AND rawcontact_domain_id=? AND account_id=" + accountId,
                new String[] { groupSourceId, domainId });
    }

    /** 更新帐号的datesyc并进行本地缓存 **/
    private void updateDateSet(final String dateSet, final long accountId) {
        // Stores the new sync key on the account row, then copies it into the cached Account.
        ContentValues contentValues = new ContentValues();
        contentValues.put("data_set", dateSet);
        Context context2 = context.getApplicationContext();
        context2.getContentResolver().update(accountUri,
                contentValues,
                "_id=" + accountId,
                null);
        Account account = getAccountById(accountId);
        if (account != null) {
            account.setDateSet(dateSet);
            // The updated account is stored through setCurrentAccount, so the saved account
            // carries the latest sync key.
            ContactsAccountManager.setCurrentAccount(account, context2);
        }
    }

    /**
     * Maps account source id to local row id for one domain; an empty domainId is queried as the
     * empty string.
     */
    private HashMap<String, Long> queryAccountIdsByDomain(String domainId) {
        HashMap<String, Long> accountIdsByDomain = new HashMap<String, Long>();
        Cursor accountCursor = context.getContentResolver().query(accountUri,
                new String[] {
                        "_id",
                        "account_source_id" },
                "domain_id=?",
                new String[] { TextUtils.isEmpty(domainId) ? "" : domainId },
                null);
        if (accountCursor != null) {
            while (accountCursor.moveToNext()) {
                String accountSourceId = accountCursor.getString(accountCursor
                        .getColumnIndex("account_source_id"));
                long id = accountCursor.getLong(accountCursor
                        .getColumnIndex("_id"));
                // With duplicate source ids the first row read is kept.
                if (!accountIdsByDomain.containsKey(accountSourceId)) {
                    accountIdsByDomain.put(accountSourceId, id);
                }
            }
        }
        accountCursor.close();
        return accountIdsByDomain;
    }

    /**
     * Maps each domain id to its school name over all accounts; the first row read for a domain is
     * kept.
     */
    private HashMap<String, String> loadDomainSchoolNames() {
        HashMap<String, String> accountIdsByDomain = new HashMap<String, String>();
        Cursor accountCursor = context.getContentResolver().query(accountUri,
                new String[] {
                        "domain_id",
                        "school_name" },
                null,
                null,
                null);
        if (accountCursor != null) {
            while (accountCursor.moveToNext()) {
                String accountSourceId = accountCursor.getString(accountCursor
                        .getColumnIndex("domain_id"));
                String id = accountCursor.getString(accountCursor
                        .getColumnIndex("school_name"));
                if (!accountIdsByDomain.containsKey(accountSourceId)) {
                    accountIdsByDomain.put(accountSourceId, id);
                }
            }
        }
        accountCursor.close();
        return accountIdsByDomain;
    }

    /** 通过域Id查询分组数据，用于更新分组 **/
    private HashMap<String, Long> queryGroupIdsByDomain(String domainId) {
        HashMap<String, Long> groupIdsByDomain = new HashMap<String, Long>();
        // An empty domain gives an empty map, so every synced item for it is treated as new and
        // inserted.
        if (TextUtils.isEmpty(domainId)) {
            return groupIdsByDomain;
        }
        Cursor groupCursor = context.getContentResolver().query(groupUri,
                new String[] {
                        "group_source_id",
                        "_id",
                        "group_account_id" },
                "group_domain_id=?",
                new String[] { TextUtils.isEmpty(domainId) ? "" : domainId },
                null);
        if (groupCursor != null) {
            while (groupCursor.moveToNext()) {
                long accountId = groupCursor.getLong(groupCursor
                        .getColumnIndex("group_account_id"));
                // The key joins source id and account id the same way performSync does, keeping
                // groups of different accounts in one domain apart.
                String groupSourceId = groupCursor.getString(groupCursor
                        .getColumnIndex("group_source_id"))
                        + accountId;
                long id = groupCursor.getLong(groupCursor
                        .getColumnIndex("_id"));
                if (!groupIdsByDomain.containsKey(groupSourceId)) {
                    groupIdsByDomain.put(groupSourceId, id);
                }
            }
        }
        groupCursor.close();
        return groupIdsByDomain;
    }

    /**
     * Returns the non-deleted group with this row id, or null when there is none.
     */
    public Group getGroup(long groupId) {
        Group group = null;
        Cursor cursor = context.getContentResolver().query(groupUri, null,
                "_id=" + groupId + " AND deleted=0",
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            group = new Group();
            group.setId(groupId);
            group.setAccountId(cursor.getLong(cursor
                    .getColumnIndex("group_account_id")));
            group.setDomainId(cursor.getString(cursor
                    .getColumnIndex("group_domain_id")));
            // A stored group_visible of 1 means the group is joined; any other value means not
            // joined.
            group.setGroupIsJoin(cursor.getInt(cursor
                    .getColumnIndex("group_visible")) == 1);
            group.setGroupTitle(cursor.getString(cursor
                    .getColumnIndex("title")));
            group.setGroupType(cursor.getInt(cursor
                    .getColumnIndex("group_type")));
            group.setJoinDate(cursor
                    .getLong(cursor.getColumnIndex("group_create_time")));
            group.setMailList(cursor.getString(cursor
                    .getColumnIndex("group_mail_name")));
            group.setMasterId(cursor.getString(cursor
                    .getColumnIndex("group_master_member_id")));
            group.setMemeberCount(cursor.getInt(cursor
                    .getColumnIndex("group_member_count")));
            group.setSource(cursor.getString(cursor
                    .getColumnIndex("group_source_id")));
            group.setSync1(cursor.getString(cursor
                    .getColumnIndex("sync1")));
            group.setSync2(cursor.getString(cursor
                    .getColumnIndex("sync2")));
            group.setSync3(cursor.getString(cursor
                    .getColumnIndex("sync3")));
            group.setSync4(cursor.getString(cursor
                    .getColumnIndex("sync4")));
            group.setMessageNotify(cursor.getInt(cursor
                    .getColumnIndex("group_message_notify")) == 1);
            group.setContact(cursor.getInt(cursor
                    .getColumnIndex("group_is_custom")) == 1);
            group.setDeleted(false);
        }
        cursor.close();
        return group;
    }

    /**
     * Returns every non-deleted group with this source id, one per account that holds it; the list
     * is empty when none match.
     */
    public ArrayList<Group> getGroupsBySource(String groupSourceid) {
        Cursor cursor = context.getContentResolver()
                .query(
                        groupUri,
                        null,
                        "group_source_id=? AND deleted=0",
                        new String[] { groupSourceid },
                        null);
        ArrayList<Group> mGroups = new ArrayList<Group>();
        while (cursor != null && cursor.moveToNext()) {
            Group group = new Group();
            long groupId = cursor.getLong(cursor
                    .getColumnIndex("_id"));
            group.setId(groupId);
            group.setSource(cursor.getString(cursor
                    .getColumnIndex("group_source_id")));
            group.setAccountId(cursor.getLong(cursor
                    .getColumnIndex("group_account_id")));
            group.setDomainId(cursor.getString(cursor
                    .getColumnIndex("group_domain_id")));
            group.setGroupIsJoin(cursor.getInt(cursor
                    .getColumnIndex("group_visible")) == 1);
            group.setGroupTitle(cursor.getString(cursor
                    .getColumnIndex("title")));
            group.setGroupType(cursor.getInt(cursor
                    .getColumnIndex("group_type")));
            group.setJoinDate(cursor
                    .getLong(cursor.getColumnIndex("group_create_time")));
            group.setMailList(cursor.getString(cursor
                    .getColumnIndex("group_mail_name")));
            group.setMasterId(cursor.getString(cursor
                    .getColumnIndex("group_master_member_id")));
            group.setMemeberCount(cursor.getInt(cursor
                    .getColumnIndex("group_member_count")));
            group.setSource(cursor.getString(cursor
                    .getColumnIndex("group_source_id")));
            group.setSync1(cursor.getString(cursor
                    .getColumnIndex("sync1")));
            group.setSync2(cursor.getString(cursor
                    .getColumnIndex("sync2")));
            group.setSync3(cursor.getString(cursor
                    .getColumnIndex("sync3")));
            group.setSync4(cursor.getString(cursor
                    .getColumnIndex("sync4")));
            group.setMessageNotify(cursor.getInt(cursor
                    .getColumnIndex("group_message_notify")) == 1);
            group.setContact(cursor.getInt(cursor
                    .getColumnIndex("group_is_custom")) == 1);
            group.setDeleted(false);
            mGroups.add(group);
        }
        cursor.close();
        return mGroups;
    }
}
