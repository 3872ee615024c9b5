package com.alibaba.aliedu.contacts.controller;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.GroupCreateRequestModel;
import com.alibaba.aliedu.contacts.model.GroupInviteRequestModel;
import com.alibaba.aliedu.contacts.model.GroupNameModifyRequestModel;
import com.alibaba.aliedu.contacts.model.GroupOperateBaseRequestModel;
import com.alibaba.aliedu.contacts.model.GroupRemoveMemberRequestModel;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.push.syncapi.helper.HttpHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.novoda.imageloader.core.ImageManager;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactController implements Runnable {

    private static final String SP_GROUP_KEY = "sp_group_key";

    public static final int MAX_RETRY_COUNT = 5;

    /**
     * Cached pool: idle threads are reused, and a new thread is created whenever all are busy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private int pendingCount2;

    private Context context;

    private ImageManager imageManager;

    private Uri memberUri;

    private Uri contactUri;

    private Uri groupUri;

    public static final int MAX_BATCH_SIZE = 40;

    /**
     * Queue entry that orders high-priority tasks before normal ones, and tasks of equal priority
     * by creation order.
     */
    static class PrioritizedTask implements Comparable {
        public Runnable task;
        public String key;
        boolean highPriority;
        /**
         * Taken from the shared counter when the task is built, so earlier tasks get smaller
         * numbers.
         */
        int sequence = ContactController.taskSequence.getAndIncrement();

        @Override
        public int compareTo(Object o) {
            return comparePriority((PrioritizedTask) o);
        }

        /**
         * Negative means this task runs first. Two normal tasks with sequences 3 and 7 give 3 - 7
         * = -4, so task 3 comes first. A high-priority task always comes before a normal one.
         */
        public int comparePriority(PrioritizedTask other) {
            if (other.highPriority && !highPriority) {
                return 1;
            } else if (!other.highPriority && highPriority) {
                return -1;
            } else {
                return sequence - other.sequence;
            }

        }
        public ContactControllerCallback parent;

    }

    public interface RefreshTokenListener {
        public void onTokenRefreshed(boolean isSuccess);
    }

    //查找group
    public Group findGroup(int type, Account account){
        Group group = null;
        String selection = null;

        if(account != null){
            selection = "group_account_id=" + account.getId()
            + " AND group_domain_id=? AND group_type=" + type + " AND deleted=0 AND group_visible=1";


            // The domain id is bound as an argument, and a null or empty domain is passed as "" so
            // the argument array holds no null. The account id and type are numbers and are
            // concatenated directly.
            Cursor cursor = context.getContentResolver().query(groupUri, null, selection,
                    new String[]{TextUtils.isEmpty(account.getDomainId())? "":account.getDomainId()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                group = new Group();
                group.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                group.setAccountId(cursor.getLong(cursor.getColumnIndex("group_account_id")));
                group.setDomainId(cursor.getString(cursor.getColumnIndex("group_domain_id")));
                // Boolean columns are stored as 1/0 integers; any value other than 1 reads as
                // false.
                group.setGroupIsJoin(cursor.getInt(cursor.getColumnIndex("group_visible")) == 1 ? true : false);
                group.setGroupTitle(cursor.getString(cursor.getColumnIndex("title")));
                group.setGroupType(cursor.getInt(cursor.getColumnIndex("group_type")));
                group.setJoinDate(cursor.getLong(cursor.getColumnIndex("group_create_time")));
                group.setMailList(cursor.getString(cursor.getColumnIndex("group_mail_name")));
                group.setMasterId(cursor.getString(cursor.getColumnIndex("group_master_member_id")));
                group.setMemeberCount(cursor.getInt(cursor.getColumnIndex("group_member_count")));
                group.setSource(cursor.getString(cursor.getColumnIndex("group_source_id")));
                group.setSync1(cursor.getString(cursor.getColumnIndex("sync1")));
                group.setSync2(cursor.getString(cursor.getColumnIndex("sync2")));
                group.setSync3(cursor.getString(cursor.getColumnIndex("sync3")));
                group.setSync4(cursor.getString(cursor.getColumnIndex("sync4")));

                group.setMessageNotify(cursor.getInt(cursor.getColumnIndex("group_message_notify")) == 1 ? true : false);
                group.setContact(cursor.getInt(cursor.getColumnIndex("group_is_custom")) == 1 ? true:false);
                group.setDeleted(false);

            }
            cursor.close();
        }
        return group;
    }

    /**
     * 申请生成群组/邀请群成员/删除群成员
     */
    public synchronized void requestGroupOperation(final String path, final Account account, final String groupId, final ArrayList<String> mailList, final ContactControllerCallback callback) {
        if(!HttpHelper.isNetworkAvailable(context)){
            notifyOperateResult(callback, context.getString(R.string.failed_network_error), false, path);
            return;
        }

        //形如"a;b"的成员项只保留分号后的部分
        if (mailList.size() < 3) {
            String[] strs = null;
            for (int i = 0; i < mailList.size(); i++) {
                String str = mailList.get(i);
                strs = str.split(";");
                if (strs != null && strs.length == 2) {
                    mailList.remove(i);
                    mailList.add(i, strs[1]);
                }
            }
        }

        //校验参数
        if(TextUtils.isEmpty(path) || account == null) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, path);
            return;
        }

        final String accountName = account.getAccountName();

        String jsonObject = null;
        String successMsg = null;
        // The path selects the request model. An unknown path leaves jsonObject null and is
        // reported as a parameter error below.
        if(path.equals("/v1/shisheng/groupcreate")){
            GroupCreateRequestModel createModel = new GroupCreateRequestModel(groupId,accountName, mailList);
            jsonObject = createModel.ToJson();
            successMsg = context.getString(R.string.edu_group_chat_create_success);
        } else if(path.equals("/v1/shisheng/groupinvite")){
            GroupInviteRequestModel inviteModel = new GroupInviteRequestModel(accountName, mailList, groupId);
            jsonObject = inviteModel.ToJson();
            successMsg = context.getString(R.string.edu_group_chat_invite_success);
        } else if(path.equals("/v1/shisheng/groupmember")){
            GroupRemoveMemberRequestModel removeModel = new GroupRemoveMemberRequestModel(accountName, groupId, mailList);
            jsonObject = removeModel.ToJson();
            successMsg = context.getString(R.string.edu_group_chat_remove_success);
        }

        if(TextUtils.isEmpty(jsonObject)) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, path);
            return;
        }

        final RequestParams params = ContactHttpHelper.newTokenDataParams(jsonObject);
        final String msgStr = successMsg;
        // The lock on this method only covers checking and queueing. The HTTP call and its
        // handlers run later, without the lock.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Member removal is sent as DELETE; create and invite are sent as POST.
                if(path.equals("/v1/shisheng/groupmember")){
                    ContactHttpHelper.delete(params, ContactsApiConstants.getConnectBaseUrl()+ path, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject result) {
                            super.onSuccess(statusCode, result);
                            Log.v("ContactController", "response group chat member list api=" + path + " result=" + result);

                            // Success needs both HTTP 200 and resultCode 200 in the body. Anything
                            // else reports the generic request error.
                            if (statusCode == HttpStatus.SC_OK && result != null) {
                                int rc = result.optInt("resultCode");
                                if(rc == 200){
                                    ContentValues values = new ContentValues();
                                    // Removed members are only flagged deleted; their rows stay in
                                    // the member table.
                                    values.put("deleted", true);

                                    StringBuilder selection = new StringBuilder();
                                    ArrayList<String> args = new ArrayList<String>();

                                    // Builds "account_id=N AND (default_email=? OR
                                    // default_email=?) AND group_server_id=?" with one placeholder
                                    // per member. With members m1 and m2 the args are [m1, m2,
                                    // groupId], so the group id must be added last to line up with
                                    // the final placeholder.
                                    selection.append("account_id=" + account.getId());
                                    selection.append(" AND (");
                                    for(String member: mailList) {
                                        args.add(member);
                                        if(args.size() < mailList.size()) {
                                            selection.append("default_email=? OR ");
                                        } else {
                                            selection.append("default_email=?");
                                        }
                                    }
                                    selection.append(") AND group_server_id=?");
                                    args.add(groupId);

                                    context.getContentResolver().update(memberUri, values, selection.toString(), args.toArray(new String[args.size()]));
                                    notifyOperateResult(callback, msgStr, true, path);
                                }else{
                                    String msg = context.getString(R.string.edu_request_error);
                                    notifyOperateResult(callback, msg, false, path);
                                }

                            } else {
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            super.onFailure(error);
                            Log.v("ContactController", "response group chat member api=" + path + " fail=" + error);

                            // On a retryable status the token is refreshed and the whole public
                            // method runs again. That rechecks the network, trims the list again
                            // and queues a new request. If the refresh fails, the callback gets
                            // the token error.
                            if(isRetryStatus(getHttpStatusCode(error))){
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean isSuccess) {
                                        if(isSuccess){
                                            requestGroupOperation(path, account, groupId, mailList, callback);
                                        } else{
                                            String msg = context.getString(R.string.edu_token_error);
                                            notifyOperateResult(callback, msg, false, path);
                                        }
                                    }
                                });
                            } else {
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }

                        }
                    });
                } else {
                    ContactHttpHelper.post(params, ContactsApiConstants.getConnectBaseUrl()+path, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject result) {
                            super.onSuccess(statusCode, result);
                            Log.v("ContactController", "response group chat member list api=" + path + " result=" + result);

                            if (statusCode == HttpStatus.SC_OK && result != null) {
                                int rc = 0;
                                try {
                                    rc = result.optInt("resultCode");
                                    if(rc == 200) {
                                        // For a create, the server reply carries the new group's
                                        // mail, name and server id. The id is stored locally as
                                        // group_source_id. The success message passed to the
                                        // callback is "title;mail" rather than msgStr, e.g. "Class
                                        // 1;g1@x".
                                        if(path.equals("/v1/shisheng/groupcreate")) {
                                            // getJSONObject throws JSONException when "data" is
                                            // missing. It is caught below with only a stack trace,
                                            // so the callback is not told anything.
                                            JSONObject data = result.getJSONObject("data");
                                            if(data != null) {
                                                String mailName = data.optString("mail");
                                                String title = data.optString("groupName");
                                                String source = data.optString("groupId");

                                                insertGroup(source, mailName, title, account);

                                                notifyOperateResult(callback, title + ";" + mailName, true, path);
                                            }

                                        } else if(path.equals("/v1/shisheng/groupinvite")) {
                                            notifyOperateResult(callback, msgStr, true, path);
                                        }

                                    } else if(rc == 1401) {
                                        String msg = context.getString(R.string.edu_create_group_number_max_error);
                                        notifyOperateResult(callback, msg, false, path);
                                    } else if(rc == 1402) {
                                        String msg = context.getString(R.string.edu_create_group_member_number_max_error);
                                        notifyOperateResult(callback, msg, false, path);
                                    } else {
                                        String msg = context.getString(R.string.edu_request_error);
                                        notifyOperateResult(callback, msg, false, path);
                                    }
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }


                            } else {
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            super.onFailure(error);
                            Log.v("ContactController", "response group chat member api=" + path + " fail=" + error);

                            if(isRetryStatus(getHttpStatusCode(error))){
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean isSuccess) {
                                        if(isSuccess){
                                            requestGroupOperation(path, account, groupId, mailList, callback);
                                        } else{
                                            String msg = context.getString(R.string.edu_token_error);
                                            notifyOperateResult(callback, msg, false, path);
                                        }
                                    }
                                });
                            } else {
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }

                        }
                    });
                }
            }
        });

    }

    /**
     * Stores a group the server just created: type 4, visible, notifications on, not in contacts,
     * with the current user as master. The cache is rebuilt afterwards so reads see the new row.
     */
    private void insertGroup(String groupServerId, String mail, String title, Account account) {
        ContentValues values = new ContentValues();
        values.put("group_source_id", groupServerId);
        values.put("group_mail_name", mail);
        values.put("group_message_notify", true);
        values.put("group_domain_id", account.getDomainId());
        values.put("deleted", false);
        values.put("group_visible", true);
        values.put("title", title);
        values.put("group_type", 4);
        values.put("group_master_member_id", ContactsAccountManager.getSourceId(context));
        values.put("group_is_custom", false);
        values.put("group_account_id", account.getId());

        context.getContentResolver().insert(groupUri, values);

        buildGroupCache(false);
    }

    /**
     * Adds a row to the provider's "feed" table; nothing is checked or deduplicated.
     */
    public void addFeed(String title, String email){
        ContentValues values = new ContentValues();
        values.put("feed_title", title);
        values.put("feed_email", email);

        final Uri uri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI,
                "feed");

        context.getContentResolver().insert(uri, values);
    }

    /**
     * 群组退出/移出通讯录/加入通讯录
     */
    public synchronized void operateGroup(final String path, final GroupViewModel viewModel, final ContactControllerCallback callback) {
        //检查网络状况
        if(!HttpHelper.isNetworkAvailable(context)){
            notifyOperateResult(callback, context.getString(R.string.failed_network_error), false, path);
            return;
        }

        if(TextUtils.isEmpty(path) || viewModel == null || TextUtils.isEmpty(viewModel.getServerId())) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, path);
            return;
        }

        // The view model holds the account id as a string. Long.parseLong throws
        // NumberFormatException to the caller for a null or non-numeric id.
        Account account = getAccountById(Long.parseLong(viewModel.getAccountId()));

        //校验参数
        if(account == null) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, path);
            return;
        }

        final String accountName = account.getAccountName();

        GroupOperateBaseRequestModel requestModel;
        String reqStr = null;
        requestModel = new GroupOperateBaseRequestModel(accountName, viewModel.getServerId());
        reqStr = requestModel.ToJson();

        final RequestParams params = ContactHttpHelper.newTokenDataParams(reqStr);

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ContactHttpHelper.post(params, ContactsApiConstants.getConnectBaseUrl()+path, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject result) {
                        super.onSuccess(statusCode, result);
                        Log.v("ContactController", "response group chat operate api=" + path + " result=" + result);

                        if (statusCode == HttpStatus.SC_OK && result != null) {
                            int rc = result.optInt("resultCode");
                            if(rc == 200){
                                String msg = null;
                                ContentValues values = new ContentValues();

                                // Quit hides and soft-deletes the group. Out/to contact only
                                // toggles group_is_custom. For any other path the values stay
                                // empty and the message is null.
                                if(path.equals("/v1/shisheng/groupquit")) {
                                    msg = context.getString(R.string.edu_group_chat_quit_success);
                                    values.put("deleted", true);
                                    values.put("group_visible", false);
                                } else if(path.equals("/v1/shisheng/groupoutcontact")){
                                    msg = context.getString(R.string.edu_group_chat_remove_contact_success);
                                    values.put("group_is_custom", false);
                                } else if(path.equals("/v1/shisheng/grouptocontact")){
                                    msg = context.getString(R.string.edu_group_chat_to_contact_success);
                                    values.put("group_is_custom", true);
                                }
                                // Local rows are matched by the server id (group_source_id), not
                                // by the local _ID.
                                updateGroupSource(viewModel.getServerId(), values);
                                notifyOperateResult(callback, msg, true, path);
                            }else{
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, path);
                            }

                        } else {
                            String msg = context.getString(R.string.edu_request_error);
                            notifyOperateResult(callback, msg, false, path);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        Log.v("ContactController", "response group chat member api=" + path + " fail=" + error);

                        if(isRetryStatus(getHttpStatusCode(error))){
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean isSuccess) {
                                    if(isSuccess){
                                        operateGroup(path, viewModel, callback);
                                    } else{
                                        String msg = context.getString(R.string.edu_token_error);
                                        notifyOperateResult(callback, msg, false, path);
                                    }
                                }
                            });
                        } else {
                            String msg = context.getString(R.string.edu_request_error);
                            notifyOperateResult(callback, msg, false, path);
                        }

                    }
                });
            }
        });
    }

    /**
     * Every local change made after a server operation goes through here, so the group cache is
     * rebuilt each time.
     */
    private void updateGroupSource(String sourceId, ContentValues values) {
        context.getContentResolver().update(groupUri, values, "group_source_id=?", new String[] {sourceId});
        buildGroupCache(false);
    }

    /**
     * groupId is the server id: on success it is matched against group_source_id. A retry after a
     * token refresh repeats all checks with the same arguments.
     */
    public synchronized void modifyGroupName(final long accountId, final String groupId, final String groupName, final ContactControllerCallback callback){
        if(!HttpHelper.isNetworkAvailable(context)){
            notifyOperateResult(callback, context.getString(R.string.failed_network_error), false, "/v1/shisheng/groupmodify");
            return;
        }

        Account account = getAccountById(accountId);

        if(account == null || TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupName)) {
            notifyOperateResult(callback, context.getString(R.string.edu_group_param_error), false, "/v1/shisheng/groupmodify");
            return;
        }

        final String accountName = account.getAccountName();

        GroupNameModifyRequestModel requestModel = new GroupNameModifyRequestModel(accountName, groupId, groupName);
        final RequestParams params = ContactHttpHelper.newTokenDataParams(requestModel.ToJson());

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ContactHttpHelper.post(params, ContactsApiConstants.getConnectBaseUrl()+ "/v1/shisheng/groupmodify", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject result) {
                        super.onSuccess(statusCode, result);
                        Log.v("ContactController", "response group chat update groupName result=" + result);

                        if (statusCode == HttpStatus.SC_OK && result != null) {
                            int rc = result.optInt("resultCode");
                            if(rc == 200){
                                String msg = context.getString(R.string.edu_group_chat_update_name_success);

                                ContentValues values = new ContentValues();
                                values.put("title", groupName);
                                updateGroupSource(groupId, values);

                                notifyOperateResult(callback, msg, true, "/v1/shisheng/groupmodify");
                            }else{
                                String msg = context.getString(R.string.edu_request_error);
                                notifyOperateResult(callback, msg, false, "/v1/shisheng/groupmodify");
                            }

                        } else {
                            String msg = context.getString(R.string.edu_request_error);
                            notifyOperateResult(callback, msg, false, "/v1/shisheng/groupmodify");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        Log.v("ContactController", "response group chat update groupName=" + error);

                        if(isRetryStatus(getHttpStatusCode(error))){
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean isSuccess) {
                                    if(isSuccess){
                                        modifyGroupName(accountId, groupId, groupName, callback);
                                    } else {
                                        String msg = context.getString(R.string.edu_token_error);
                                        notifyOperateResult(callback, msg, false, "/v1/shisheng/groupmodify");
                                    }
                                }
                            });
                        } else {
                            String msg = context.getString(R.string.edu_request_error);
                            notifyOperateResult(callback, msg, false, "/v1/shisheng/groupmodify");
                        }
                    }
                });
            }
        });
    }

    /**
     * A null callback is allowed; the result is then dropped.
     */
    private void notifyOperateResult(ContactControllerCallback callback, String msg, boolean success, String path){
        if(callback != null) {
            callback.operateCompletedToast(path, msg, success);
        }
    }

    /**
     * The group is looked up on a pool thread, and the sync itself is queued again by
     * syncGroupList. The callback must be non-null here, because a missing group reports to it
     * directly.
     */
    public synchronized void syncGroupById(final ContactControllerCallback callback, final long groupId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Group group = getGroup(groupId);
                if(group == null) {
                    callback.syncMemberCompleted(false);
                } else {
                    ArrayList<Group> groups = new ArrayList<Group>();
                    groups.add(group);
                    syncGroupList(callback, groups);
                }
            }
        });
    }

    /**
     * accountList and multiAccount are passed through to queryGroups as its last two flags. An
     * empty or null result reports false to the callback, which must not be null.
     */
    public synchronized void syncAccountGroups(final ContactControllerCallback callback, final Account account,
            final boolean accountList, final boolean multiAccount) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Group> agroups = queryGroups(account, accountList, multiAccount);
                if (agroups == null || agroups.size() == 0) {
                    callback.syncMemberCompleted(false);
                } else {
                    syncGroupList(callback, agroups);
                }
            }
        });
    }

    /**
     * The account is resolved by name on a pool thread. Null handling of the lookup result is left
     * to queryGroups.
     */
    public synchronized void syncGroupsByAccountName(final String accountName, final boolean versionCheck, final boolean groupShowWithAccount,
            final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Account account = findAccountByDomain(accountName);
                ArrayList<Group> agroups = queryGroups(account, versionCheck, groupShowWithAccount);
                if(agroups == null || agroups.size() == 0) {
                    callback.syncMemberCompleted(false);
                } else {
                    syncGroupList(callback, agroups);
                }
            }
        });
    }


    /**
     * Runs on the caller's thread. A null group calls the callback directly, so it must be
     * non-null in that case.
     */
    public synchronized void syncGroup(final ContactControllerCallback callback, final Group group) {
        if(group == null) {
            callback.syncMemberCompleted(false);
        } else {
            ArrayList<Group> groups = new ArrayList<Group>();
            groups.add(group);
            syncGroupList(callback, groups);
        }
    }

    /**
     * A null or empty list reports false at once, and no task is queued.
     */
    public synchronized void syncGroupList(final ContactControllerCallback callback, final ArrayList<Group> groups) {
        if(groups == null) {
            if(callback != null) {
                callback.syncMemberCompleted(false);
            }
            return;
        }

        if(groups.size() == 0) {
            if(callback != null) {
                callback.syncMemberCompleted(false);
            }
            return;
        }

        // The sync works on a copy of the list, so the caller may change its list after this
        // returns. The Group objects themselves are shared.
        final ArrayList<Group> tGroups = new ArrayList<Group>();
        tGroups.addAll(groups);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncGroupMembers(callback, tGroups);
            }
        });
    }
}
