package com.alibaba.aliedu.contacts.controller;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.Folder;
import com.alibaba.aliedu.contacts.model.SyncRequestModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.android.emailcommon.mail.EmailAddress;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.taobao.statistic.TBS;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an API for sync contacts
 */
public class ContactController implements Runnable {
    
    private static ContactController instance;
    public static final int MAX_BATCH_SIZE = 40;
    
    public static final int MAX_RETRY_COUNT = 5 ;
    
    private static final int FOLDER_TYPE_CODE = 421 ;
    
    private static final String DOMAIN_KEY_PREF = "sp_domain_key" ; 
    
    private final ExecutorService executor = Executors.newCachedThreadPool();
    
    private Context context ;
    
    private int retryCount ;
    
    private ImageManager imageManager;
    private ImageTagFactory imageTagFactory;
    
    private Uri accountUri ;
    private Uri groupUri ;
    private Uri contactUri ;
    
    private HashMap<String,String> accountIdsByEmail ;
    private HashMap<String,String> accountNameByEmail ;
    private HashMap<Long, String> accountNameById ;
    
    public interface RefreshTokenListener {
        void onTokenRefreshed(boolean tokenUpdated) ;
    }

    /**
     * Queue order: high-priority tasks come before others, and within the same priority the task
     * created first comes first.
     */
    static class PrioritizedTask implements Comparable<Object> {
        public Runnable task ;
        public ContactControllerCallback parent;
        public String key;
        boolean highPriority ;
        int sequence;
        
        public PrioritizedTask() {
            sequence = ContactController.sequence.getAndIncrement() ;
        }
        public int compareTo(Object other) {
            return comparePriority((PrioritizedTask)other) ;
        }
        
        /**
         * Negative means this task sorts first. The sequence difference breaks ties only when both
         * tasks have the same priority.
         */
        public int comparePriority(PrioritizedTask other) {
            return (other.highPriority &&
                    !this.highPriority) ? 1 :
                ((!other.highPriority &&
                    this.highPriority) ? -1 :
                    this.sequence - other.sequence) ;
        }
    }
    
    /**
     * Syncs the groups behind those addresses that are in the group cache, then always delivers
     * the normalized address list to the callback, whether the sync succeeded or failed.
     */
    public void syncMembersThenNotify(final String addressList,final ContactControllerCallback callback) {
        EmailAddress[] addrs = EmailAddress.parse(addressList);
        ArrayList<String> mailNames = new ArrayList<String>();
        if (addrs != null && addrs.length > 0) {
            // The group cache is built on first use, when it is still empty.
            if (accountIdsByEmail.size() == 0) {
                buildGroupCache(false);
            }
            for (EmailAddress addr : addrs) {
                if (accountIdsByEmail.containsKey(addr.getAddress())) {
                    mailNames.add(addr.getAddress());
                }
            }
        }

        // With no known group address (including an empty or unparsable list), the callback is
        // called at once on the caller's thread. Otherwise it is called from the sync.
        if (mailNames.size() > 0) {
            final ArrayList groupList = queryGroupsByMailNames(mailNames);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    syncGroupList(new ContactControllerCallback() {

                        @Override
                        public void syncMemberCompleted(boolean tokenUpdated) {
                            super.syncMemberCompleted(tokenUpdated);
                            String normalizedAddress = normalizeAddressList(addressList);
                            callback.loadNotificationMessageTo(normalizedAddress);
                        }

                        // An error still delivers the notification, so the caller is never left
                        // without it.
                        @Override
                        public void syncError() {
                            super.syncError();
                            String normalizedAddress = normalizeAddressList(addressList);
                            callback.loadNotificationMessageTo(normalizedAddress);
                        }
                    }, groupList);                    
                }
            });
        } else {
            callback.loadNotificationMessageTo(normalizeAddressList(addressList));
        }
    }
    
    /**
     * Runs {@link #requestDomainSync} on the executor.
     */
    public synchronized void syncInBackground(final ContactControllerCallback callback, final boolean fetchAll) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                requestDomainSync(callback, fetchAll) ;
            }
        }) ;
    }
    
    /**
     * Reads the stored sync key, requests domain changes, and writes accounts and groups into the
     * contacts provider.
     */
    public synchronized void requestDomainSync(final ContactControllerCallback callback, final boolean fetchAll) {
        final Account account = ContactsAccountManager.getCurrentAccount(context) ;
        
        SharedPreferences sp = context.getSharedPreferences("sp_contact_sync", 0);
        SyncRequestModel reqModel = new SyncRequestModel();
        // Until a sync key has been stored, "0" is sent.
        String syncKey = sp.getString(DOMAIN_KEY_PREF, "0");
        Folder folder = new Folder("1", 41, syncKey);
        reqModel.folders.add(folder);
        
        ContactHttpHelper.get(
                ContactHttpHelper.newTokenDataParams(reqModel.ToJson()),ContactsApiConstants
                        .getConnectBaseUrl() + "/v1/items/sync",
                        new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        boolean isSuccess = true ;
                        boolean domainUpdated = false ;
                        boolean domainRemoved = false ;
                        boolean groupUpdated = false ;
                        Log.v("response", "response=" + response + " statuscode="
                                + statusCode);
                        
                        // Both a 200 HTTP status and a parsed body are required before the body is
                        // read.
                        isSuccess = statusCode == 200 && response != null ;
                        
                        if (isSuccess) {
                            
                            try {
                                // The assignment sets isSuccess to false when resultCode is not
                                // 200 or there are no folders. With org.json, a missing "data" or
                                // "folders" key throws JSONException instead of returning null,
                                // and that is handled below as a failure.
                                if ((isSuccess = response.getInt("resultCode") == 200 && response.getJSONObject("data")!= null && response.getJSONObject("data").getJSONArray("folders")!= null && response.getJSONObject("data").getJSONArray("folders").length() > 0)) {
                                    JSONArray folders = response.getJSONObject("data")
                                            .getJSONArray("folders");

                                    for (int folderIdx = 0; folderIdx < folders.length(); folderIdx++) {
                                        JSONObject syncFolder = folders
                                                .getJSONObject(folderIdx);
                                        // keep the sync key for the next request
                                        String syncKey = syncFolder.optString("syncKey");
                                        
                                        // The new sync key is committed before this folder's items
                                        // are written. The next request starts from it even if a
                                        // batch below fails.
                                        context.getSharedPreferences("sp_contact_sync", 0).edit().putString(DOMAIN_KEY_PREF, syncKey).commit(); ;
                            
                                        
                                        JSONArray items = syncFolder.optJSONArray("items");
                                        if (items != null && items.length() > 0) {
                                            domainUpdated = true ;
                                            boolean accountUpdated = false ;
                                            
                                            long minAccountCreateTime = 0l ;
                                            String accountSourceIdUsing = "";
                                            
                                            // Without a master mail account name, an event is
                                            // reported and base_name is left out of every account
                                            // row.
                                            String baseName = ModelManager.getInstance(Email.instance).getAccountModel().getMasterMailAccount();
                                            if (TextUtils.isEmpty(baseName)) {
                                                Properties tbsProperties = new Properties();
                                                Account popAccount = ContactsAccountManager.getCurrentAccount(context);

                                                if (popAccount != null) {
                                                    tbsProperties.put("user_name", popAccount.getAccountDisplayName());
                                                    tbsProperties.put("user_email", popAccount.getAccountName());
                                                }

                                                tbsProperties.put("current_time", System.currentTimeMillis());
                                                TBS.Ext.commitEvent("edu_base_name_null", tbsProperties);
                                            }

                                            for (int domainIdx = 0; domainIdx < items
                                                    .length(); domainIdx++) {
                                                // A fresh batch per domain, so each domain is
                                                // applied or fails on its own.
                                                ArrayList<ContentProviderOperation> operations = new ArrayList();
                                                final JSONObject domain = items
                                                        .getJSONObject(domainIdx);
                                                final String domainName = domain
                                                        .optString("name");
                                                String domainId = domain
                                                        .optString("itemId");
                                                int action = domain.optInt("action");
                                                // Maps account source ids to local row ids for this
                                                // domain. It is read once per domain, so rows
                                                // inserted in this batch are not in it.
                                                HashMap<String, Long> accountMap = queryAccountIdsByDomain(domainId);
                                                HashMap<String, String> schoolNameMap = loadDomainSchoolNames();
                                                
                                                final JSONArray accounts = domain
                                                        .optJSONArray("aliasUserList");
                                                if (accounts != null
                                                        && accounts.length() > 0) {
                                                    // Position in operations of the current account's
                                                    // own operation, used for the group back-reference
                                                    // below. Every account that reaches an operation
                                                    // adds exactly one operation (update or insert) plus
                                                    // one per team, so index must advance by the same
                                                    // amount. For example, with two teams: account op at
                                                    // 0, groups at 1 and 2, then index becomes 0+2+1=3,
                                                    // where the next account's op will sit.
                                                    int index = 0;
                                                    int len = accounts.length();
                                                    for (int accountIdx = 0; accountIdx < len; accountIdx++) {

                                                        ContentValues cv = new ContentValues();
                                                        String name = accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .optString("name");
                                                        String accountEmail = accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .optString("aliasAccount").trim();
                                                        String data = accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .optString("roleName");
                                                        if (accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .has("type")) {
                                                        	// account_type is written only when the item carries
                                                        	// "type", so an update keeps the stored value
                                                        	// otherwise.
                                                        	cv.put(
                                                                    "account_type",
                                                                    accounts.getJSONObject(
                                                                            accountIdx).optInt(
                                                                            "type"));
                                                        }
                                                        
                                                        int accountStatus = -1 ;
                                                        
                                                        if (accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .has("bizStatus")) {
                                                            accountStatus = accounts.getJSONObject(
                                                                    accountIdx).optInt(
                                                                            "bizStatus");
                                                            // account_status is written only when "bizStatus" is
                                                            // present.
                                                            cv.put(
                                                                    "account_status",
                                                                    accountStatus);
                                                        }
                                                        
                                                        // With no "status" key, the account counts as
                                                        // deleted, and account_deleted is not written.
                                                        boolean deleted = true ;
                                                        
                                                        if (accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .has("status")) {
                                                            deleted = accounts.getJSONObject(
                                                                    accountIdx).optInt(
                                                                            "status") != 0 ;
                                                            cv.put(
                                                                    "account_deleted",
                                                                    deleted);
                                                        }
                                                        // The create time comes from the "admin" key. A
                                                        // missing key gives 0, which then counts as the
                                                        // earliest time.
                                                        long createTime = accounts
                                                                .getJSONObject(accountIdx).optLong("admin");
                                                        
                                                        cv.put(
                                                                "account_create_time",
                                                                createTime);
                                                        String accountId = accounts
                                                                .getJSONObject(
                                                                        accountIdx)
                                                                .optString("id");
                                                        // The first account of each domain re-seeds the
                                                        // minimum, so the earliest time is tracked per
                                                        // domain. accountSourceIdUsing, however, carries
                                                        // over across domains and is only replaced when a
                                                        // new earliest account is active.
                                                        if (accountIdx == 0) {
                                                            minAccountCreateTime = createTime ;
                                                            // Active means the status is present and 0 and
                                                            // bizStatus is 0 or 1. A missing bizStatus leaves
                                                            // -1, so such an account is never picked.
                                                            if(!deleted
                                                                    && (accountStatus == 1 || accountStatus == 0)) {
                                                                accountSourceIdUsing = accountId ;
                                                            }
                                                        } else if (createTime < minAccountCreateTime) { // track the earliest created account
                                                            minAccountCreateTime = createTime ;
                                                            if (!deleted
                                                                    && (accountStatus == 1 || accountStatus == 0)) {
                                                                accountSourceIdUsing = accountId ;
                                                            }
                                                        }
                                                        
                                                        
                                                        if (!TextUtils.isEmpty(accountId)) {
                                                            cv.put("account_source_id",
                                                                    accountId);
                                                        }
                                                        if (!TextUtils.isEmpty(baseName)) {
                                                            cv.put("base_name",
                                                                    baseName);
                                                        }
                                                        if (!TextUtils.isEmpty(domainId)) {
                                                            cv.put("domain_id",
                                                                    domainId);
                                                        }
                                                        if (!TextUtils.isEmpty(name)) {
                                                            cv.put("account_display_name",
                                                                    name);
                                                        }
                                                        if (!TextUtils.isEmpty(data)) {
                                                            
                                                            cv.put("data",
                                                                    data);
                                                        }
                                                        if (!TextUtils.isEmpty(accountEmail)) {
                                                            cv.put("account_name",
                                                                    accountEmail);
                                                        }
                                                        if (!TextUtils.isEmpty(domainName)) {
                                                            cv.put("school_name",
                                                                    domainName);
                                                        }
                                                        
                                                        if (action != 3) {
                                                            // A known account source id becomes an update of
                                                            // that row. If the row is the current account, it is
                                                            // refreshed after the sync.
                                                            if(accountMap.containsKey(accountId)) {
                                                                if (account != null && account.getId() == accountMap.get(accountId)) {
                                                                    accountUpdated = true ;
                                                                }
                                                                
                                                                operations.add(ContentProviderOperation.newUpdate(accountUri).withValues(cv)
                                                                        .withSelection(
                                                                                "_id="
                                                                                + accountMap.get(accountId), null).build());
                                                            } else if (accounts
                                                                    .getJSONObject(
                                                                            accountIdx)
                                                                    .has("status")) {
                                                                // A new row counts as a change to the current
                                                                // account when that account has status 2 and the
                                                                // incoming account is not deleted and has a
                                                                // bizStatus other than 2.
                                                                if (account != null && account.getAccountStatus() == 2 && !deleted && accountStatus != 2) {
                                                                    accountUpdated = true ;
                                                                }
                                                                // New rows start as not in use. updateUsingStatus
                                                                // marks the chosen one later, but only when fetchAll
                                                                // is set.
                                                                cv.put("using_status", false);
                                                                // The school name from the stored domain names is
                                                                // only a fallback for inserts, when the item itself
                                                                // had no name.
                                                                if (!cv.containsKey("school_name")
                                                                        && schoolNameMap.containsKey(domainId)) {
                                                                    cv.put("school_name",
                                                                            schoolNameMap.get(domainId));
                                                                }
                                                                operations.add(ContentProviderOperation.newInsert(accountUri)
                                                                        .withValues(cv)
                                                                        .build());
                                                                
                                                            } else {
                                                                // new accounts without a status are ignored
                                                                continue;
                                                            }
                                                            
                                                            final JSONArray teams = accounts.getJSONObject(accountIdx).optJSONArray("teamList");
                                                            // Any team list marks the group cache for a rebuild
                                                            // after the sync.
                                                            if (teams != null && teams.length() > 0) {
                                                                groupUpdated = true ;
                                                                // Queried per account with teams, so groups inserted
                                                                // earlier in this batch are not in it.
                                                                HashMap<String, Long> groupIdMap = queryGroupIdsByDomain(domainId);
                                                                
                                                                for (int teamIdx = 0; teamIdx < teams
                                                                        .length(); teamIdx++) {
                                                                    JSONObject team = teams
                                                                            .getJSONObject(teamIdx);
                                                                    
                                                                    String groupId = team.optString("id");
                                                                    String groupEmail = team.optString(
                                                                            "maillist").trim();
                                                                    boolean groupDeleted = team.optInt("status") != 0 ;
                                                                    long group_create_time = team.optLong("joinDate");
                                                                    int groupMessageNotify = team
                                                                            .optInt("messagePush");
                                                                    String groupName = team.optString("name");
                                                                    int groupType = team.optInt("type");
                                                                    String groupMasterMemberId = team.optString("ownerId");
                                                                    int sort = team
                                                                            .optInt("sort");
                                                                    ContentValues contentValues = new ContentValues();
                                                                    contentValues.put(
                                                                            "group_source_id",
                                                                            groupId);
                                                                    contentValues.put(
                                                                            "group_mail_name",
                                                                                    groupEmail);
                                                                    contentValues
                                                                            .put("group_message_notify",
                                                                                    groupMessageNotify);
                                                                    contentValues.put(
                                                                            "group_domain_id",
                                                                            domainId);
                                                                    contentValues.put(
                                                                                    "deleted", groupDeleted);
                                                                    contentValues.put(
                                                                            "group_create_time",
                                                                                    group_create_time);
                                                                    if (!TextUtils.isEmpty(groupMasterMemberId)) {
                                                                        contentValues.put(
                                                                                "group_master_member_id",
                                                                                groupMasterMemberId);
                                                                    }
                                                                            
                                                                    if (team.has("isJoin")) {
                                                                        contentValues.put(
                                                                                        "group_visible",
                                                                                        team.optInt("isJoin"));
                                                                    }
                                                                    if (team.has("saveToContact")) {
                                                                        contentValues.put(
                                                                                "group_is_custom",
                                                                                        team.optInt("saveToContact"));
                                                                    }
                                                                    if (team.has("ownerId")) {
                                                                        contentValues.put(
                                                                                "group_master_member_id",
                                                                                team.optString("ownerId"));
                                                                    }
                                                                    
                                                                    contentValues.put(
                                                                            "title",
                                                                                    groupName);
                                                                    contentValues.put(
                                                                            "group_type",
                                                                                    groupType);
                                                                            
                                                                    // groupIdMap keys are the group source id followed
                                                                    // directly by the account's row id. For example,
                                                                    // group "g7" under row 12 is looked up as "g712".
                                                                    if (accountMap.containsKey(accountId)
                                                                            && groupIdMap.containsKey(groupId
                                                                                    + accountMap.get(accountId))) {
                                                                        // Updates overwrite version only when "sort" is
                                                                        // present, while inserts always write it, as 0 when
                                                                        // missing.
                                                                        if (team.has("sort")) {
                                                                            contentValues.put(
                                                                                "version", sort);
                                                                        }
                                                                        
                                                                        operations.add(ContentProviderOperation.newUpdate(
                                                                                groupUri)
                                                                                        .withValues(contentValues)
                                                                                        .withSelection(
                                                                                                "_id="
                                                                                                        + groupIdMap.get(groupId
                                                                                                                + accountMap.get(accountId)),
                                                                                                null)
                                                                                        .build());
                                                                    } else {
                                                                        // Inserts always carry a version, taken from "sort"
                                                                        // with 0 as the default.
                                                                        contentValues.put("version", sort);
                                                                        
                                                                        // An account known before this batch links its
                                                                        // groups by row id directly.
                                                                        if (accountMap.containsKey(accountId)) {
                                                                            contentValues
                                                                                    .put("group_account_id",
                                                                                            accountMap
                                                                                                    .get(accountId));

                                                                            operations.add(ContentProviderOperation
                                                                                    .newInsert(groupUri)
                                                                                    .withValues(contentValues)
                                                                                    .build());
                                                                        } else {
                                                                            // the account row is inserted earlier in the same batch
                                                                            operations.add(ContentProviderOperation
                                                                                    .newInsert(groupUri)
                                                                                    .withValues(contentValues)
                                                                                    .withValueBackReference(
                                                                                            "group_account_id",
                                                                                            index).build());
                                                                        }
                                                                    }
                                                                }
                                                                // Keeps index in step with the one group operation
                                                                // added per team; no other path adds group
                                                                // operations.
                                                                index+=teams.length();
                                                                
                                                            }
                                                            index++;
                                                        }
                                                    }
                                                }
                                                
                                                // Action 3 removes the whole domain. The account
                                                // loop added no operations for it, so nothing is
                                                // batched.
                                                if (action != 3) {
                                                    try {
                                                        if (operations.size() > 0) {
                                                            // All operations of one domain go in a single batch.
                                                            // A failure marks the sync unsuccessful but does not
                                                            // stop the remaining domains.
                                                            context.getContentResolver().applyBatch(
                                                                    "com.alibaba.aliedu.provider.contacts",
                                                                            operations);
                                                        }
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                        isSuccess = false ;
                                                    } catch (OperationApplicationException e) {
                                                        e.printStackTrace();
                                                        isSuccess = false ;
                                                    }
                                                } else {
                                                    domainRemoved = true;
                                                    removeDomain(domainId, fetchAll);
                                                }
                                            }
                                            
                                            // Marks the earliest active account as in use only on
                                            // a full fetch.
                                            if (fetchAll) {
                                                updateUsingStatus(accountSourceIdUsing, fetchAll);
                                            }
                                            // Refreshes the current account once after all domains
                                            // of the folder, not once per changed row.
                                            if (accountUpdated) {
                                                ContactsAccountManager.refreshCurrentAccount(context, fetchAll);
                                            }
                                        }
                                    }
                                    
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                isSuccess = false ;
                            }
                        } 
                        // The caches are rebuilt whenever anything changed, even if a later step
                        // failed. A removed domain is passed on to the role cache.
                        if (domainUpdated) {
                            buildRoleCache(domainRemoved);
                        }
                        if (groupUpdated) {
                            buildGroupCache(false);
                        }
                        
                        // The callback gets the combined result of all folders and domains. It is
                        // not called here on HTTP failure; onFailure handles that.
                        if (callback != null) {
                            callback.syncDomainCompleted(isSuccess);
                        }
                    }
                            
                    @Override
                    public void onFailure(Throwable error) {
                        Log.v("response", "response_error=" + error);
                        // For a retry status the token is refreshed and, on success, the whole
                        // request is issued again with the same arguments. Otherwise every
                        // listener gets syncError.
                        if (isRetryStatus(getHttpStatusCode(error))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean tokenUpdated) {
                                    if (tokenUpdated) {
                                        requestDomainSync(callback, fetchAll);
                                    } else {
                                        for (ContactControllerCallback l : asListenerSet(callback)) {
                                            l.syncError();
                                        }
                                    }
                                }
                            });
                        } else {
                            for (ContactControllerCallback l : asListenerSet(callback)) {
                                l.syncError();
                            }
                        }
                    }
                });
    }
    
    /**
     * Sets using_status on the rows with the chosen source id. Other rows are not changed here.
     * With no chosen id, the current account is refreshed instead.
     */
    private void updateUsingStatus(String accountSourceIdUsing, boolean fetchAll) {
        if (!TextUtils.isEmpty(accountSourceIdUsing)) {
            ContentValues cv = new ContentValues() ;
            cv.put("using_status", true);
            context.getContentResolver().update(accountUri, cv, "account_source_id=?", 
                    new String[]{accountSourceIdUsing});
        } else {
            ContactsAccountManager.refreshCurrentAccount(context, fetchAll);
        }
    }
}
