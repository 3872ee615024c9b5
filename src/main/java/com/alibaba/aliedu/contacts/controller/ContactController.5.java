package com.alibaba.aliedu.contacts.controller;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.contacts.common.BitmapCompressor;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.RoleModel;
import com.alibaba.aliedu.contacts.model.SubscribeModel;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.modle.ModelManager;
import com.android.emailcommon.service.GANServiceProxy;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

public class ContactController implements Runnable {

    public static final int MAX_RETRY_COUNT = 5;

    public static final int MAX_BATCH_SIZE = 40;

    private static final String DOMAIN_KEY_PREF = "sp_domain_key";

    private static ContactController instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private Context context;

    private Uri contactUri;
    private Uri groupUri;
    private Uri memberUri;
    int refCount = 1;
    private ImageManager imageManager;
    private LoaderSettings loaderSettings;

    private int pendingCount2;

    private HashMap<String, String> accountNameByEmail;
    private HashMap<Long, String> accountNameById;
    private HashMap<String, RoleModel> roleByEmail;
    private HashMap<String, String> accountIdsByEmail;
    private HashMap<String, GroupViewModel> groupByKey;
    private HashMap<String, Account> accounts;

    private HashMap<String, AccountSender> senderCache;
    
    private HashMap<String, String> displayNameByEmail = new HashMap<String, String>();

    public void loadBitmap(String email, int size, OnBitmapLoadedListener listener) {
        if (TextUtils.isEmpty(email)) {
            if (listener != null) {
                listener.onBitmapLoaded(null);
            }
        } else {
            int realSize = (int) (size * Email.getDensity());
            imageManager.setOnBitmapLoadedListener(listener);
            imageManager.getLoader().getBitmap(
                    ContactsApiConstants.getConnectDefaultUrl(), email, realSize);
        }
    }

    Bitmap getAvatarBitmap(String email) {
        Bitmap avatar = getScaledBitmap(email, 40);
        return avatar;
    }

    Bitmap getScaledBitmap(String email, int size) {
        Bitmap avatar = imageManager.getCacheManager().get(email, email, (int) (size * Email.getDensity()), (int) (size * Email.getDensity()));
        return avatar;
    }

    public void cacheBitmap(String imageId, Bitmap bitmap) {
        if (!TextUtils.isEmpty(imageId)) {
            
            Bitmap cachedBitmap = BitmapCompressor.compress(bitmap);
            
            for (Integer photoSize : loaderSettings.getPhotoSizeList()) {
                imageManager.getCacheManager().remove(imageId, imageId, photoSize, photoSize);
                
                File photoFile = imageManager.getFileManager().getFile(imageId, imageId, photoSize, photoSize);
                // 根据要求图片尺寸缩放
                cachedBitmap = loaderSettings.getBitmapUtil().scaleBitmap(cachedBitmap, photoSize, photoSize, true);
                
                imageManager.getCacheManager().put(imageId, imageId, cachedBitmap, photoSize, photoSize);
                imageManager.getFileManager().saveBitmap(photoFile.getAbsolutePath(), cachedBitmap, photoSize, photoSize);
            }
        }
    }

    public void reset() {
        clearAllData();
    }

    private void clearAllData() {
        
        resetSyncKeys();

        accountNameByEmail.clear();
        accountNameById.clear();
        roleByEmail.clear();
        accountIdsByEmail.clear();

        groupByKey.clear();
        accounts.clear();
        senderCache.clear();
        displayNameByEmail.clear();

        ContactsAccountManager.clearCurrentAccount(context);
        clearImageCache();

        AlbumDataModel.getInstance(context).clearAll();

        // Clear DB
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        final Uri accounts = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "accounts");
        final Uri groups = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups");
        final Uri rawContacts = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "raw_contacts");
        final Uri data = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "data");
        final Uri photos = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "photo_files");
        final Uri recentContacts = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "recent_contacts");
        
        ops.add(ContentProviderOperation.newDelete(accounts).build());
        ops.add(ContentProviderOperation.newDelete(groups).build());
        ops.add(ContentProviderOperation.newDelete(rawContacts).build());
        ops.add(ContentProviderOperation.newDelete(data).build());
        ops.add(ContentProviderOperation.newDelete(photos).build());
        ops.add(ContentProviderOperation.newDelete(recentContacts).build());
        
        try {
            context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public void subscribe() {
        SubscribeModel model = new SubscribeModel(GANServiceProxy.getAuthId(), GANServiceProxy.getAuthKey(null));
        RequestParams params = new RequestParams();
        params.put("data", model.ToJson());

        ContactHttpHelper.get(params, "http://203.0.113.10:9999/subscribe", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int resultCode, JSONObject response) {
                super.onSuccess(resultCode, response);
                Log.v("subsribe", "subsribe resultcode=" + resultCode + " response=" + response);
                subscribe();
            }

            @Override
            public void onFailure(Throwable e) {
                Log.v("subsribe", "subsribe error=" + e);
                int statusCode = getHttpStatusCode(e);
                if (!isRetryStatus(statusCode)) {
                    subscribe();
                }
            }
        });
    }

    private void refreshToken2(final RefreshTokenListener listener) {
        ModelManager.getInstance(Email.instance).getAccountModel().refreshToken(new SetupUtil.ActionDoneCallBack() {

            @Override
            public void onActionDone(int type, Bundle bundle) {
                if (type == 1) {
                    boolean successful = type == 1;
                    listener.onTokenRefreshed(successful);
                }
            }
        });
    }

    public interface RefreshTokenListener {
        void onTokenRefreshed(boolean successful);
    }

    private int getHttpStatusCode(Throwable e) {
        int statusCode = 0;// default status code
        if (e instanceof HttpResponseException) {
            HttpResponseException httpError = (HttpResponseException) e;
            if (httpError != null) {
                statusCode = httpError.getStatusCode();
            }
        }
        return statusCode;
    }

    public void loadTeacherGroups(final ContactControllerCallback callback, final boolean joinedOnly) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<GroupViewModel> tempGroups = new ArrayList<GroupViewModel>();
                Cursor cursor = null;

                for (int j = 0; j < 2; j++) {
                    String title = null;
                    String selection = null;
                    String orderBy = null;

                    int groupType = 2;
                    if (j == 0) {
                        title = context.getString(R.string.edu_group_chat_joined);
                        selection ="deleted=0 AND ((group_type=2 AND group_visible=1) OR (group_type=1 AND group_visible=1))";
                        orderBy ="group_type DESC, version ASC,group_sort_key ASC";
                        groupType = 2;
                    } else {
                        title = context.getString(R.string.edu_group_chat_custom);
                        selection = joinedOnly ?"group_is_custom=0 AND deleted=0 AND ((group_type=4 AND group_visible=1))":"group_is_custom=1 AND deleted=0 AND ((group_type=4 AND group_visible=1))";
                        orderBy ="title ASC";
                        groupType = 4;
                    }

                    cursor = context.getContentResolver().query(groupUri, null, selection,null,orderBy);
                    if (cursor != null) {
                        GroupViewModel groupDataModel = null;
                        if (cursor.getCount() > 0) {
                            groupDataModel = new GroupViewModel(title, null, groupType, true);

                            if (!TextUtils.isEmpty(title)) {
                                groupDataModel.setSortKey(title.substring(0, 1));
                            } else {
                                groupDataModel.setSortKey("N");
                            }
                            tempGroups.add(groupDataModel);
                        }
                        while (cursor.moveToNext()) {
                            GroupViewModel groupModel = GroupViewModel.getGroupViewModelByCursor(cursor);
                            groupModel.setDelete(false);
                            tempGroups.add(groupModel);
                        }
                    }
                    cursor.close();
                }
                callback.loadGroupOfTeacher(tempGroups);
            }
        });
    }

    private ContactViewModel getGroupChatContact(Account account) {

        ContactViewModel contact = null;
        Cursor cursor = context.getContentResolver().query(
                groupUri,
                new String[] { "group_mail_name" },
                "group_account_id=" + account.getId() + " AND group_type= 2 AND deleted=0  AND group_visible=1", null,null
                );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contact = new ContactViewModel();
                contact.setDisplayName(context.getString(R.string.edu_group_chat_tip));
                contact.setEmail(cursor.getString(cursor.getColumnIndex("group_mail_name")));
                contact.setSortKey("群");
                contact.setUserType(4);
            }
        }
        cursor.close();
        return contact;
    }

    private ContactViewModel getGroupChatContactById(Account account,long id) {

        ContactViewModel contact = null;
        Cursor cursor = context.getContentResolver().query(
                groupUri,
                new String[] { "group_mail_name", "group_type" },
                "group_account_id=" + account.getId() + " AND deleted=0 AND _id=" + id
                + " AND group_visible=1", null,null
                );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contact = new ContactViewModel();
                int type = cursor.getInt(cursor.getColumnIndex("group_type"));
                contact.setDisplayName(type==2?context.getString(R.string.edu_group_chat_tip):context.getString(R.string.edu_group_chat_tip));
                contact.setEmail(cursor.getString(cursor.getColumnIndex("group_mail_name")));
                contact.setSortKey("群");
                contact.setUserType(4);
            }
        }
        cursor.close();
        return contact;
    }

    public void loadRecentContacts(final ContactControllerCallback callback) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ArrayList<GroupViewModel> tempGroups = new ArrayList<GroupViewModel>();

                String orderBy = "sort_key ASC";
                String selection = "deleted=0 AND contact_type=15";
                Cursor cursor = context.getContentResolver().query(memberUri, null, selection, null, orderBy);

                GroupViewModel groupDataModel = null;

                if (cursor != null && cursor.getCount() > 0) {
                    groupDataModel = new GroupViewModel("最近联系人", null, 0, true);
                    groupDataModel.setSortKey("常");
                    groupDataModel.setRootIndex(refCount++);
                    tempGroups.add(groupDataModel);

                    while (cursor.moveToNext()) {
                        String email = cursor.getString(cursor.getColumnIndex("default_email"));
                        if (!TextUtils.isEmpty(email) && !email.endsWith("list.school.example")) {
                            GroupViewModel groupModel = GroupViewModel.getGroupViewModelByContactCursor(cursor);
                            groupModel.setGroupShowType(4);
                            tempGroups.add(groupModel);
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                callback.loadRecentContact(tempGroups);
            }
        });
    }

    public void loadGroupList(final ContactControllerCallback callback, final boolean showHide, final boolean isCurrent) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ArrayList<GroupViewModel> tempGroups = new ArrayList<GroupViewModel>();
                String selection = "deleted=0 AND (group_type=2 OR group_type=1)";

                if(isCurrent){
                    selection = "deleted=0 AND (group_type=2)";
                }
                if (showHide) {
                    selection += " AND group_visible=1";
                }
                String orderBy = "group_domain_id DESC, group_type DESC, version ASC, group_sort_key ASC";
                Cursor cursor = context.getContentResolver().query(groupUri, null, selection,null, orderBy);
                String currentDomain = null;
                HashMap<String, String> usedGroupIds = new HashMap<String, String>();
                HashMap<String, Integer> indexHash = new HashMap<String, Integer>();
                refCount = 1;
                if (cursor != null) {
                    GroupViewModel groupDataModel = null;
                    while (cursor.moveToNext()) {

                        String domain = cursor.getString(cursor.getColumnIndex("group_domain_id"));
                        if (!domain.equals(currentDomain)) {
                            String schoolName = getSchoolNameByDomain(domain);
                            groupDataModel = new GroupViewModel(schoolName, null, 0, true);
                            groupDataModel.setDomainId(domain);
                            groupDataModel.setRootIndex(refCount++);

                            if (TextUtils.isEmpty(schoolName)) {
                                groupDataModel.setSortKey("N");
                            } else {
                                groupDataModel.setSortKey(schoolName.substring(0, 1));
                            }

                            if (!usedGroupIds.containsKey(domain)) {
                                usedGroupIds.put(domain, domain);
                            }

                            tempGroups.add(groupDataModel);
                        }

                        GroupViewModel groupModel = GroupViewModel.getGroupViewModelByCursor(cursor);
                        groupModel.setDelete(false);

                        if (!indexHash.containsKey(domain + groupModel.getServerId())) {
                            tempGroups.add(groupModel);
                            indexHash.put(domain + groupModel.getServerId(), tempGroups.size() - 1);
                        } else {
                            long accountId = Long.parseLong(groupModel.getAccountId());
                            if (isAccountUsable(accountId)) {
                                tempGroups.set(indexHash.get(domain + groupModel.getServerId()), groupModel);
                            }
                        }

                        currentDomain = domain;
                    }
                }

                cursor.close();

                if (showHide) {
                    if (accounts == null || accounts.size() == 0) {
                        buildRoleCache(false);
                    }
                    Iterator<Map.Entry<String, Account>> it = accounts.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Account> item = it.next();
                        Account account = item.getValue();
                        if (!usedGroupIds.containsKey(account.getDomainId())) {
                            String domain = account.getDomainId();

                            String schoolName = getSchoolNameByDomain(domain);
                            GroupViewModel groupDataModel = new GroupViewModel(schoolName, null, 0, true);
                            groupDataModel.setDomainId(domain);
                            groupDataModel.setRootIndex(refCount++);

                            if (TextUtils.isEmpty(schoolName)) {
                                groupDataModel.setSortKey("N");
                            } else {
                                groupDataModel.setSortKey(schoolName.substring(0, 1));
                            }

                            if (!usedGroupIds.containsKey(domain)) {
                                usedGroupIds.put(domain, domain);
                            }

                            tempGroups.add(groupDataModel);
                        }
                    }
                }

                GroupViewModel groupDataModel = new GroupViewModel("我的群组", null, 0, true);
                groupDataModel.setRootIndex(refCount++);
                groupDataModel.setGroupShowType(2);
                groupDataModel.setSortKey("我");
                tempGroups.add(groupDataModel);
                
                groupDataModel = new GroupViewModel("公众号", null, 0, false);
                
                groupDataModel.setGroupShowType(3);
                groupDataModel.setSortKey("公");
                tempGroups.add(groupDataModel);

                callback.loadGroupOfTeacher(tempGroups);
            }
        });
    }

    public void loadGroupsByDomain(final ContactControllerCallback callback, final String domain, final boolean showHide,
            final boolean isTalk, final boolean isClass) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                ArrayList<GroupViewModel> tempGroups = new ArrayList<GroupViewModel>();
                Account account = findAccountByDomain(domain);
                String selection = null;
                if (isClass) {
                    selection = "group_domain_id=? AND deleted=0 AND (group_type=1)";
                } else {
                    selection = (account.getAccountType() == 2) || showHide
                            ? "group_domain_id=? AND deleted=0 AND (group_type=2 OR group_type=1)"
                            : "group_domain_id=? AND deleted=0 AND ((group_type=2 AND group_visible=1) OR group_type=1)";
                }

                String orderBy = "group_type DESC, version ASC, group_sort_key ASC";
                Cursor cursor = context.getContentResolver().query(groupUri, null, selection, new String[] { domain },
                        orderBy);

                if (cursor != null) {

                    int currentGroupType = 0;
                    HashMap<String, Integer> usedGroupIds = new HashMap<String, Integer>();
                    while (cursor.moveToNext()) {

                        if (isTalk) {
                            long accountId = cursor.getLong(cursor.getColumnIndex("group_account_id"));
                            Account account2 = getAccountById(accountId);
                            if (account2 == null || account2.getAccountType() == 1) {
                                continue;
                            }
                        }

                        int groupType = cursor.getInt(cursor.getColumnIndex("group_type"));
                        if (currentGroupType != groupType) {
                            String title = null;
                            if (groupType == 2) {
                                title = context.getString(R.string.edu_group_class);
                            } else if (groupType == 1) {
                                title = context.getString(R.string.edu_group_teacher);

                            } else if (groupType == 3) {
                                title = context.getString(R.string.edu_group_family);

                            }

                            GroupViewModel groupDataModel = new GroupViewModel(title, null, groupType, true);
                            if (TextUtils.isEmpty(title)) {
                                groupDataModel.setSortKey("N");
                            } else {
                                groupDataModel.setSortKey(title.substring(0, 1));
                            }
                            tempGroups.add(groupDataModel);
                        }

                        GroupViewModel groupModel = GroupViewModel.getGroupViewModelByCursor(cursor);

                        if (!usedGroupIds.containsKey(domain + groupModel.getServerId())) {
                            tempGroups.add(groupModel);
                            usedGroupIds.put(domain + groupModel.getServerId(), tempGroups.size() - 1);
                        } else {
                            long accountId = Long.parseLong(groupModel.getAccountId());
                            if (isAccountUsable(accountId)) {
                                tempGroups.set(usedGroupIds.get(domain + groupModel.getServerId()), groupModel);
                            }
                        }

                        currentGroupType = groupType;
                    }
                }

                cursor.close();

                callback.loadGroupOfTeacher(tempGroups);

            }
        });
    }

    static class PrioritizedTask implements Comparable {
        int sequence = ContactController.sequence.getAndIncrement();
        boolean highPriority;
        public String key;
        public Runnable task;
        public ContactControllerCallback parent;

        @Override
        public int compareTo(Object another) {
            return comparePriority((PrioritizedTask) another);
        }

        public int comparePriority(PrioritizedTask another) {
            return another.highPriority && !highPriority
                    ? 1
                    : !another.highPriority && highPriority ? -1 : sequence - another.sequence;
        }
    }

    private ArrayList<Group> queryGroups(Account account, boolean isDeleted, boolean groupChat) {

        ArrayList<Group> groups = new ArrayList<Group>();

        String selection = "deleted=0";
        if (account != null) {
            selection += " AND group_account_id=" + account.getId();
        }
        if (groupChat) {
            selection += " AND group_type<>4";
        }

        String orderBy = "group_type DESC, group_sort_key ASC";
        Cursor cursor = context.getContentResolver().query(groupUri, null, selection, null, orderBy);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Group group = new Group();
                long localId = cursor.getLong(cursor.getColumnIndex("_id"));

                group.setId(localId);
                group.setAccountId(cursor.getLong(cursor.getColumnIndex("group_account_id")));
                group.setDomainId(cursor.getString(cursor.getColumnIndex("group_domain_id")));
                group.setGroupIsJoin(cursor.getInt(cursor.getColumnIndex("group_visible")) == 1);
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
                group.setMessageNotify(cursor.getInt(cursor.getColumnIndex("group_message_notify")) == 1);
                group.setContact(cursor.getInt(cursor.getColumnIndex("group_is_custom")) == 1);
                group.setDeleted(false);
                
                groups.add(group);
            }
        }
        
        cursor.close();

        
        return groups;
    }
}
