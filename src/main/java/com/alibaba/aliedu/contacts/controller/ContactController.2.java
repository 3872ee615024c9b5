package com.alibaba.aliedu.contacts.controller;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactUpdateRequestModel;
import com.alibaba.aliedu.contacts.model.Folder;
import com.alibaba.aliedu.contacts.model.SyncRequestModel;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.contacts.provider.MimeTypeContract;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.novoda.imageloader.core.ImageManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactController implements Runnable {

    public static final int MAX_BATCH_SIZE = 40;
    public static final int MAX_RETRY_COUNT = 5;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private Uri contactUri;
    private ImageManager imageManager;

    private int pendingCount2;
    private Context context;
    private static ContactController instance;

    /**
     * Each sync runs on a thread from the cached pool. The lock covers only handing the task to
     * the executor.
     */
    public synchronized void fullSync(final Account account, final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncRequest(account, callback, null, false);
            }
        });
    }

    /**
     * The same request path as fullSync, but it sends the stored request from the account instead
     * of building a new one.
     */
    public synchronized void deltaSync(final Account account, final ContactControllerCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                syncRequest(account, callback, account.getDateSet(), false);
            }
        });
    }

    /**
     * 从服务器同步联系人文件夹
     */
    public synchronized void syncRequest(final Account account, final ContactControllerCallback callback, final String
            responseMode, final boolean isRetry) {
        // Both null and "" select the full request. fullSync relies on this by passing null.
        final String model = TextUtils.isEmpty(responseMode) ? buildSyncRequest() : responseMode;
        Log.v("response", "response_model=" + responseMode);
        ContactHttpHelper.get(ContactHttpHelper.newTokenParams(model), ContactsApiConstants.getConnectBaseUrl() + "/v1/items/sync",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, org.json.JSONObject response) {
                        super.onSuccess(statusCode, response);
                        Log.v("response", "response=" + response + " statuscode=" + statusCode);
                        boolean bSuccess = true;
                        ArrayList<Folder> unCompletedFolders = new ArrayList<Folder>();
                        // Both the HTTP status and resultCode must be 200. A missing or empty
                        // folders array also ends in syncError.
                        if (statusCode == 200 && response != null) {
                            try {
                                if (response.getInt("resultCode") == 200 && response.getJSONObject("data") != null
                                        && response.getJSONObject("data").getJSONArray("folders") != null
                                        && response.getJSONObject("data").getJSONArray("folders").length() > 0) {
                                    Map<Integer, String> folderSyncMap = new HashMap<Integer, String>();
                                    JSONObject cloudFolder = null;
                                    ArrayList<Folder> folders = new ArrayList<Folder>();
                                    int contactCount = 0;
                                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                    // A retry continues into rows written by an earlier pass, so
                                    // it must not wipe them. The wipe also occupies index 0, which
                                    // is why offsets start at 1 instead of 0 when it is present.
                                    if (!isRetry) {
                                        // Clears the local rows for folders 15, 16 and 17 so they
                                        // are rebuilt in full. Cloud contacts (type 14) are kept
                                        // here and reconciled item by item in parseFolderItems.
                                        operations.add(ContentProviderOperation.newDelete(Uri
                                                        .withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts"))
                                                        .withSelection("account_id=1 AND (contact_type=16 OR contact_type=17 OR contact_type=15)"
                                                        , null).build());
                                    }
                                    JSONArray folders_array = response.getJSONObject("data").getJSONArray("folders");
                                    for (int i = 0; i < folders_array.length(); i++) {
                                        JSONObject sub = folders_array.getJSONObject(i);
                                        int contactType = sub.getInt("folderType");
                                        String syncKey = sub.optString("syncKey");
                                        boolean more = sub.optBoolean("more");
                                        // Folder 14 is not expanded here. Its items need an
                                        // insert-or-update check against local rows, which
                                        // parseFolderItems does once all other folders are queued.
                                        if (contactType != 14) {
                                            JSONArray items = sub.getJSONArray("items");
                                            if (items != null && items.length() > 0) {
                                                for (int j = 0; j < items.length(); j++) {
                                                    sub = items.getJSONObject(j);
                                                    ContentValues values = new ContentValues();
                                                    String contactName = sub.optString("name");
                                                    if (TextUtils.isEmpty(contactName)) {
                                                        // If name is empty, the display name falls back to
                                                        // the email. getString throws when email is missing,
                                                        // which sends the whole response to syncError and
                                                        // applies nothing.
                                                        contactName = sub.getString("email");
                                                    }
                                                    values.put("display_name",
                                                            contactName);
                                                    values.put("contact_type", contactType);
                                                    values.put("default_email", sub.getString
                                                            ("email"));

                                                    //初始化photo
                                                    String avatarAddr = sub.optString("avatarAddr");
                                                    //设置别名
                                                    if (contactType == 17) {
                                                        StringBuilder aliases = new StringBuilder();
                                                        JSONArray sub_aliases = sub.optJSONArray
                                                                ("aliases");
                                                        if (sub_aliases != null && sub_aliases.length() > 0) {
                                                            for (int ia = 0; ia < sub_aliases.length(); ia++) {
                                                                // Aliases are joined with ";" and no trailing
                                                                // separator. For example, ["a", "b"] becomes "a;b".
                                                                // An empty or missing list leaves alias_email unset.
                                                                aliases.append(sub_aliases.get(ia)
                                                                        .toString());
                                                                if (ia < sub_aliases.length() - 1) {
                                                                    aliases.append(";");
                                                                }
                                                            }
                                                            values.put("alias_email", aliases.toString());
                                                        }
                                                    }

                                                    if (!TextUtils.isEmpty(avatarAddr)) {
                                                        values.put("photo_file_id", avatarAddr);
                                                    }

                                                    ArrayList<ContentValues> dataValues = new ArrayList<ContentValues>();

                                                    ContentValues emailMimeValues = new ContentValues();
                                                    emailMimeValues.put("mimetype", "vnd.android.cursor.item/email_v2");
                                                    emailMimeValues.put("data1", sub.getString("email"));
                                                    emailMimeValues.put("data4", sub.getString("email"));
                                                    emailMimeValues.put("data2", 2);

                                                    ContentValues nameMimeValues = new ContentValues();
                                                    nameMimeValues.put("mimetype", "vnd.android.cursor.item/name");
                                                    nameMimeValues.put("data3", contactName);

                                                    // Only folder 15 contacts get data11 set to "$" on
                                                    // their name row.
                                                    if (contactType == 15) {
                                                        nameMimeValues.put("data11", "$");
                                                    }

                                                    dataValues.add(nameMimeValues);
                                                    dataValues.add(emailMimeValues);

                                                    // Back-reference offset for this contact's raw
                                                    // insert. Index 0 holds the wipe delete unless this
                                                    // is a retry, and every earlier contact added 3
                                                    // operations: a raw insert, a name row and an email
                                                    // row. For example, with no retry and 2 contacts
                                                    // already queued, the offset is 1 + 3 * 2 = 7.
                                                    // Adding or removing a data row here means changing
                                                    // the 3.
                                                    ArrayList<ContentProviderOperation> params = buildContactOperations(account, values, dataValues, (isRetry ? 0 : 1) + 3 * contactCount);
                                                    boolean isSuccess = operations.addAll(params);
                                                    contactCount++;
                                                    String operateInfo = "operateadd displayname=" + contactName + " , itemCounts=" + params.size() + " , add success=" + isSuccess + " , contactType=" + contactType;
                                                    Log.v("operateadd", operateInfo);
                                                }
                                            }
                                        }
                                        // Every folder in the response is recorded, including 14.
                                        // The checks below use this map to tell which folders came
                                        // back.
                                        folderSyncMap.put(contactType, syncKey);
                                        if (contactType == 15) {
                                            folders.add(new Folder(contactType, 10));
                                        } else if (contactType == 16) {
                                            folders.add(new Folder(contactType, 500));
                                        } else if (contactType == 17) {
                                            folders.add(new Folder(contactType));
                                        } else if (contactType == 14) {
                                            Folder folder = new Folder(syncKey, contactType, 50);
                                            folders.add(folder);
                                            if (more) {
                                                unCompletedFolders.add(folder);
                                            }
                                            // For type 14, the item loop above is skipped, so sub
                                            // still holds the folder object rather than its last
                                            // item.
                                            cloudFolder = sub;
                                        }
                                    }
                                    if (cloudFolder != null) {
                                        // The cloud folder's operations are appended after every
                                        // other folder's operations, so its offsets continue from
                                        // the same count. For example, with a retry and 4 earlier
                                        // contacts, the offset is 0 + 3 * 4 = 12.
                                        int beginNum = (isRetry ? 0 : 1) + 3 * contactCount;
                                        operations.addAll(parseFolderItems(cloudFolder, account, beginNum));
                                    }
                                    // With no retry, index 0 is always the wipe. Requiring more
                                    // than one operation keeps local contacts from being wiped
                                    // when the response produced nothing to write.
                                    if (operations.size() > 1) {
                                        try {
                                            // Folders absent from the response are re-added with
                                            // the default limits from buildSyncRequest. This keeps
                                            // the stored request listing all four folders, so the
                                            // limits in both places must stay in step.
                                            if (!folderSyncMap.containsKey(16)) {
                                                folders.add(new Folder(16, 500));
                                            }

                                            if (!folderSyncMap.containsKey(17)) {
                                                folders.add(new Folder(17));
                                            }

                                            if (!folderSyncMap.containsKey(15)) {
                                                folders.add(new Folder(15,
                                                        10));
                                            }

                                            // The request is saved only when the cloud folder came
                                            // back. It carries that folder's syncKey, and
                                            // deltaSync later sends account.getDateSet() as the
                                            // request body.
                                            if (folderSyncMap.containsKey(14)) {
                                                SyncRequestModel content = new SyncRequestModel();
                                                content.folders = folders;
                                                String sync_json = content.ToJson();
                                                operations.add(ContentProviderOperation.newUpdate(Uri
                                                                .withAppendedPath(ContactsProvider.CONTENT_URI,
                                                                        "accounts")).withValue("data_set", sync_json)
                                                        .withSelection("_id=1", null).build());
                                            }
                                            // A RemoteException or OperationApplicationException
                                            // from the batch turns this pass into syncError.
                                            context.getContentResolver()
                                                    .applyBatch("com.alibaba.aliedu.provider.contacts", operations);
                                        } catch (RemoteException e) {
                                            bSuccess = false;
                                            e.printStackTrace();
                                        } catch (OperationApplicationException e) {
                                            bSuccess = false;
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    bSuccess = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                bSuccess = false;
                            }
                        } else {
                            bSuccess = false;
                        }

                        // Only folder 14 can be marked unfinished. Once any page reports more,
                        // listeners get the follow-up request JSON instead of syncCompleted or
                        // syncError, even if this pass failed.
                        if (unCompletedFolders.size() > 0) {
                            SyncRequestModel syncRequestContent = new SyncRequestModel();
                            syncRequestContent.folders = unCompletedFolders;
                            for (ContactControllerCallback listener : asListenerSet(callback)) {
                                listener.syncUnCompleted(syncRequestContent.ToJson());
                            }

                        } else {
                            for (ContactControllerCallback listener : asListenerSet(callback)) {
                                if (bSuccess) {
                                    listener.syncCompleted();
                                } else {
                                    listener.syncError();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.v("response", "response_error=" + error);
                        // Only statuses accepted by isRetryStatus lead to a token refresh. After a
                        // successful refresh, the call is repeated with the same mode and retry
                        // flag, so a continuation stays a continuation.
                        if (isRetryStatus(getHttpStatusCode(error))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean bResult) {
                                    if (bResult) {
                                        syncRequest(account, callback, responseMode, isRetry);
                                    } else {
                                        for (ContactControllerCallback listener : asListenerSet(callback)) {
                                            listener.syncError();
                                        }
                                    }
                                }
                            });
                        } else {
                            for (ContactControllerCallback listener : asListenerSet(callback)) {
                                listener.syncError();
                            }
                        }
                    }
                });
    }

    /**
     * This is the default full-sync request with per-folder limits: 15 gets 10, 16 gets 500, 17
     * gets no limit and 14 gets 50. The same limits are reused when missing folders are filled in
     * during syncRequest.
     */
    public String buildSyncRequest() {
        SyncRequestModel syncModel = new SyncRequestModel();
        Folder enterpriseFolder = new Folder(15, 10);
        Folder blackFolder = new Folder(16, 500);
        Folder commerFolder = new Folder(17);
        Folder cloudFolder = new Folder(14, 50);
        syncModel.folders.add(blackFolder);
        syncModel.folders.add(enterpriseFolder);
        syncModel.folders.add(commerFolder);
        syncModel.folders.add(cloudFolder);

        return syncModel.ToJson();
    }


    /**
     * 解析文件夹内容
     */
    private ArrayList<ContentProviderOperation> parseFolderItems(JSONObject folder, final Account account, int beginNum) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            JSONArray items = folder.getJSONArray("items");
            JSONObject fileItem;
            if (items != null && items.length() > 0) {
                Uri rawUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts");
                //先查询本地云联系人
                String selection = "contact_type=14 AND deleted=0 AND dirty=0";

                Cursor clounds = context.getContentResolver().query(rawUri,
                        new String[]{"_id", "sourceid"}, selection, null, null);
                // Maps sourceid to the local _id, but only for cloud rows that are neither deleted
                // nor dirty. An item whose local row is dirty or deleted finds no match and is
                // inserted as a new row. When two rows share a sourceid, the first one returned
                // wins. Rows with an empty sourceid are ignored.
                Map<String, Long> cloudContacts = new HashMap<String, Long>();
                if (clounds != null) {
                    while (clounds.moveToNext()) {
                        long id = clounds.getLong(clounds.getColumnIndex("_id"));
                        String sourceid = clounds.getString(clounds.getColumnIndex("sourceid"));
                        if (!TextUtils.isEmpty(sourceid) && !cloudContacts.containsKey(sourceid)) {
                            cloudContacts.put(sourceid, id);
                        }
                    }
                }

                long rowId;
                for (int i = 0; i < items.length(); i++) {
                    fileItem = items.getJSONObject(i);
                    String itemId = fileItem.optString("itemId");

                    int action = fileItem.optInt("action");
                    if (action == 3) {
                        //删除
                        ContentResolver resolver = context.getContentResolver();
                        String[] projection = {"_id"};
                        // An empty or missing itemId is bound as "". The query has no contact_type
                        // filter, and only the first matching row is deleted.
                        String[] bindArgs = {(TextUtils.isEmpty(itemId) ? "" : itemId)};
                        Cursor c = resolver.query(rawUri, projection, "sourceid=?",
                                bindArgs, null);
                        if (c != null && c.moveToFirst()) {
                            long contactId = c.getLong(0);
                            String selectionaa = "_id=" + contactId;
                            operations.add(ContentProviderOperation.newDelete(rawUri).withSelection(selectionaa, null).build());
                            // Only a matched delete adds an operation, so only a matched delete
                            // moves the offset.
                            ++beginNum;
                        }
                    } else {
                        ContentValues values = new ContentValues();
                        String displayName = fileItem.optString("name");
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = fileItem.optString("email");
                        }
                        values.put("display_name", displayName);
                        // optString returns "" rather than null for a missing key, so trim and
                        // toLowerCase are always safe here.
                        values.put("sort_key", fileItem.optString("nameInPinyin").trim().toLowerCase());

                        //云联系人type设置为14
                        values.put("contact_type", 14);
                        values.put("default_email", fileItem.optString("email"));
                        values.put("short_sort_key", fileItem.optString("nameInJianpin").trim().toLowerCase());

                        //只有sourceid不包括在内的，才插入
                        values.put("sourceid", itemId);

                        String avatarAddr = fileItem.optString("avatarAddr");
                        if (!TextUtils.isEmpty(avatarAddr)) {
                            values.put("photo_file_id", avatarAddr);
                        }

                        ArrayList<ContentValues> dataValues = new ArrayList<ContentValues>();
                        //Name
                        ContentValues nameMimeValues = new ContentValues();
                        nameMimeValues.put("mimetype", "vnd.android.cursor.item/name");
                        nameMimeValues.put("data3", displayName);
                        dataValues.add(nameMimeValues);

                        //Email
                        String email = fileItem.optString("email");
                        if (!TextUtils.isEmpty(email)) {
                            ContentValues emailMimeValues = new ContentValues();
                            emailMimeValues.put("mimetype", "vnd.android.cursor.item/email_v2");
                            emailMimeValues.put("data1", email);
                            emailMimeValues.put("data4", email);
                            emailMimeValues.put("data2", 2);
                            emailMimeValues.put("is_primary", true);
                            dataValues.add(emailMimeValues);
                        }
                        //Mobile_phone
                        String mobile = fileItem.optString("mobile");
                        if (!TextUtils.isEmpty(mobile)) {
                            ContentValues mobileMimeValue = new ContentValues();
                            mobileMimeValue.put("mimetype", "vnd.android.cursor.item/phone_v2");
                            mobileMimeValue.put("data1", mobile);
                            mobileMimeValue.put("data2", 2);
                            mobileMimeValue.put("data4", mobile);
                            mobileMimeValue.put("is_primary", true);
                            // The mobile number is also stored on the raw contact row itself, not
                            // only as a phone data row.
                            values.put("mobile_phone", mobile);
                            dataValues.add(mobileMimeValue);
                        }

                        //Note
                        String remark = fileItem.optString("remark");
                        if (!TextUtils.isEmpty(remark)) {
                            ContentValues noteMimeValue = new ContentValues();
                            noteMimeValue.put("mimetype", "vnd.android.cursor.item/note");
                            noteMimeValue.put("data1", remark);
                            dataValues.add(noteMimeValue);
                        }

                        JSONArray extend = fileItem.optJSONArray("extend");
                        if (extend != null && extend.length() > 0) {
                            for (int m = 0; m < extend.length(); m++) {
                                JSONObject itemExtend = extend.getJSONObject(m);
                                int flag = itemExtend.optInt("flag");
                                String tempvalue = itemExtend.optString("value");
                                String type = itemExtend.optString("name");
                                // Unknown flags are skipped without adding a data row.
                                switch (flag) {
                                    case 1:
                                        //email address
                                        ContentValues emailValues = new ContentValues();
                                        emailValues.put("mimetype", "vnd.android.cursor.item/email_v2");
                                        emailValues.put("data1", tempvalue);
                                        emailValues.put("data4", tempvalue);
                                        emailValues.put("data2", MimeTypeContract.EmailType.typeOf(type));
                                        dataValues.add(emailValues);
                                        break;

                                    case 2:
                                        //phone number
                                        ContentValues phoneValues = new ContentValues();
                                        phoneValues.put("mimetype", "vnd.android.cursor.item/phone_v2");
                                        phoneValues.put("data1", tempvalue);
                                        phoneValues.put("data2", MimeTypeContract.PhoneType.typeOf(type));
                                        phoneValues.put("data4", tempvalue);
                                        dataValues.add(phoneValues);
                                        break;
                                    case 3:
                                        //postal address
                                        ContentValues postaddrValues = new ContentValues();
                                        postaddrValues.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
                                        postaddrValues.put("data1", tempvalue);
                                        postaddrValues.put("data2", MimeTypeContract.PostalType.typeOf(type));
                                        dataValues.add(postaddrValues);
                                        break;
                                    case 4:
                                        //联系人时间信息
                                        ContentValues dateValues = new ContentValues();
                                        dateValues.put("mimetype", "vnd.android.cursor.item/date");
                                        dateValues.put("data1", tempvalue);
                                        dateValues.put("data2", MimeTypeContract.DateType.typeOf(type));
                                        dataValues.add(dateValues);
                                        break;
                                    case 5:
                                        ContentValues organValues = new ContentValues();
                                        organValues.put("mimetype", "vnd.android.cursor.item/organization");
                                        // Each extend entry becomes its own organization row
                                        // holding only one field. A type other than the three
                                        // names gives a row with only data2 set. type is never
                                        // null because optString returns "".
                                        if (type.equals("companyName")) {
                                            organValues.put("data1", tempvalue);
                                        } else if (type.equals("department")) {
                                            organValues.put("data5", tempvalue);
                                        } else if (type.equals("title")) {
                                            organValues.put("data4", tempvalue);
                                        }
                                        organValues.put("data2", MimeTypeContract.OrganizationType.typeOf(type));
                                        dataValues.add(organValues);
                                        break;

                                    case 6:
                                        ContentValues imValues = new ContentValues();
                                        imValues.put("mimetype", "vnd.android.cursor.item/im");
                                        imValues.put("data5", tempvalue);
                                        imValues.put("data2", MimeTypeContract.ImType.typeOf(type));
                                        dataValues.add(imValues);
                                        break;

                                    case 7:
                                        ContentValues communityValues = new ContentValues();
                                        communityValues.put("mimetype", "vnd.android.cursor.item/community");
                                        communityValues.put("data1", tempvalue);
                                        communityValues.put("data2", MimeTypeContract.CommunityType.typeOf(type));
                                        dataValues.add(communityValues);
                                        break;
                                    case 8:
                                        ContentValues blogValues = new ContentValues();
                                        blogValues.put("mimetype", "vnd.android.cursor.item/website");
                                        blogValues.put("data1", tempvalue);
                                        blogValues.put("data2", MimeTypeContract.WebsiteType.typeOf(type));
                                        dataValues.add(blogValues);
                                        break;
                                }
                            }
                        }

                        //这是云联系人没有在本地存在
                        if (!cloudContacts.containsKey(itemId)) {
                            ArrayList<ContentProviderOperation> params = buildContactOperations(account, values, dataValues, beginNum);
                            operations.addAll(params);
                            // A new contact takes one raw insert plus one insert per data row. The
                            // offset arithmetic assumes buildContactOperations returns exactly
                            // that many operations in that order.
                            beginNum = beginNum + 1 + dataValues.size();
                        } else {
                            //本地云联系人已经存在，进行更新操作（删除原有相关联系人信息，重新插入数据）
                            rowId = cloudContacts.get(itemId);
                            // The existing row is updated in place. Its data rows are then all
                            // deleted and written again, so no stale rows from an earlier sync
                            // survive.
                            operations.add(ContentProviderOperation.newUpdate(rawUri).withValues(values).withSelection("_id=" + rowId, null).build());

                            //data values
                            Uri dataUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "data");
                            operations.add(ContentProviderOperation.newDelete(dataUri).withSelection("raw_contact_id=" + rowId, null).build());

                            for (ContentValues value : dataValues) {
                                // This row already has a real _id, so it is referenced directly
                                // and needs no back-reference.
                                value.put("raw_contact_id", rowId);
                                operations.add(ContentProviderOperation.newInsert(dataUri).withValues(value).build());
                            }
                            // An existing contact takes one update, one delete and one insert per
                            // data row. That is 2 more than the row count, and the next offset
                            // must skip all of them.
                            beginNum = beginNum + 2 + dataValues.size();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed item stops parsing. The operations built so far are still returned and
            // applied by the caller.
            e.printStackTrace();
        }
        return operations;
    }


    /**
     * 发送更新联系人请求
     */
    public void updateItems(final Account account, final ArrayList<String> emails, final int action, final
    ContactControllerCallback callback) {
        // Runs postUpdate off the caller's thread, like the sync entry points.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                postUpdate(account, emails, action, callback);
            }
        });
    }

    private void postUpdate(final Account account, final ArrayList<String> emails, final int action, final
    ContactControllerCallback callback) {
        // Whatever the action, the outcome is always reported as a blacklist (folder 16) change.
        ContactUpdateRequestModel model = new ContactUpdateRequestModel(emails, 1, action);
        ContactHttpHelper.post(ContactHttpHelper.newTokenParams(model.ToJson()), ContactsApiConstants.getConnectBaseUrl() + "/v1/items/update", new
                JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, org.json.JSONObject response) {
                        super.onSuccess(statusCode, response);
                        // A 200 status alone is not enough: resultCode must also be 200. A parse
                        // error counts as a failure.
                        boolean occurErr = true;
                        if (statusCode == 200 && response != null) {
                            try {
                                if (response.getInt("resultCode") == 200) {
                                    occurErr = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        applyBlacklistState(account, emails, 16, occurErr, callback);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // After a successful token refresh, the same update is posted again. A
                        // failed refresh, or a status that is not retried, reports an error
                        // through applyBlacklistState.
                        if (isRetryStatus(getHttpStatusCode(error))) {
                            refreshToken2(new RefreshTokenListener() {
                                @Override
                                public void onTokenRefreshed(boolean bReuslt) {
                                    if (bReuslt) {
                                        postUpdate(account, emails, action, callback);
                                    } else {
                                        applyBlacklistState(account, emails, 16, true, callback);
                                    }
                                }
                            });
                        } else {
                            applyBlacklistState(account, emails, 16, true, callback);
                        }
                    }
                });
    }

    public interface RefreshTokenListener {
        void onTokenRefreshed(boolean refreshed);
    }

    /**
     * Sorts tasks so that high-priority tasks come first. Tasks of equal priority run in creation
     * order.
     */
    static class PrioritizedTask implements Comparable {
        public Runnable task;
        public ContactControllerCallback parent;
        public String key;
        boolean highPriority;

        /**
         * Each task takes the next value of the shared counter when it is created. A lower value
         * means it was created earlier.
         */
        int sequence = ContactController.sequence.getAndIncrement();

        @Override
        public int compareTo(Object him) {
            // Casts without checking, so comparing against anything other than a PrioritizedTask
            // throws ClassCastException.
            return comparePriority((PrioritizedTask) him);
        }

        public int comparePriority(PrioritizedTask another) {
            // A negative result means this task runs first. When both tasks have the same
            // priority, the earlier sequence wins.
            return (another.highPriority && !highPriority) ? 1 : ((!another.highPriority && highPriority) ? -1 : (sequence -
                    another.sequence));
        }
    }
}
