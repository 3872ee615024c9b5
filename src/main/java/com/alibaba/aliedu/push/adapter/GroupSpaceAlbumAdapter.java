/*
 * Synchronizes one group's shared space (files, albums and album folders) with the group-space
 * service and mirrors the results into local storage through AlbumDataModel. The full syncs
 * resolve the default account and access token, restore the mailbox of the needed type, and send a
 * request with the group source id and the last saved sync key. On a result code of 1 they store
 * the returned key in the group's row and apply the added and deleted items locally, while
 * loadMoreAlbums pages by oldest item id and saves no key. The create, delete and update methods
 * each send one item and change local data only when the reply holds exactly one success entry
 * with status 1, and addAlbum stores an album locally without contacting the server. Network
 * errors are printed and end in a null, false or partly filled result.
 */
package com.alibaba.aliedu.push.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFile;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.contacts.model.groupspace.FolderCreateResult;
import com.alibaba.aliedu.push.syncapi.entity.ResultInfo;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumMoreViewModel;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.DeleteAlbumRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.DeleteAlbumResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileServerItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FolderRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncAlbumFolderRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncAlbumFolderResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncGroupSpaceRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.SyncGroupSpaceResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateAlbumResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateFolderItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateFolderRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.UpdateFolderResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.GroupSpaceService;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GroupSpaceAlbumAdapter {

    /**
     * Number of items asked for in each loadMoreAlbums request.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Server id of the group, used in three ways: it is the folder id in every sync request, it
     * selects the rows that saveSyncKey updates, and it is stamped on the local folders, messages
     * and files created here.
     */
    private String groupSourceId;
    /**
     * Shared data model instance that persists folders and album messages; every local insert,
     * update, delete and id replacement in this class goes through it.
     */
    private AlbumDataModel controller;
    private Context context;

    private Account account;
    private Group group;

    /**
     * These mailboxes are restored from the default account on each sync call. Their getType()
     * values choose the sync key column, so a mailbox must be set by the current call before
     * buildRequest or saveSyncKey reads it.
     */
    private Mailbox albumMailbox;
    private Mailbox fileMailbox;
    private Mailbox folderMailbox;

    /**
     * Stores only the context and source id and fetches the data model; account, group and
     * mailboxes stay null until a sync method loads them.
     */
    public GroupSpaceAlbumAdapter(Context context, String groupSourceId) {

        this.context = context;
        this.groupSourceId = groupSourceId;
        controller = AlbumDataModel.getInstance(context);
    }

    /**
     * Takes the first group found for the source id. If none is found, the field keeps its
     * previous value, which is null on a fresh adapter, and buildRequest then sends an empty sync
     * key.
     */
    private void loadGroup() {
        ArrayList<Group> list = ContactController.getInstance(context).getGroupsBySource(groupSourceId);
        if (list != null && list.size() > 0) {
            group = list.get(0);
        }
    }

    /**
     * 同步相册目录
     */
    public void syncAlbumFolders() {
        // The group must be loaded before buildRequest runs, or the saved folder sync key is not
        // sent.
        loadGroup();
        // With no default account, no token or no folder mailbox, the method returns without
        // sending anything.
        this.account = Account.getDefaultAccount(context);
        if (account == null) return;

        GroupSpaceService groupSpaceService = SyncApiManager.getInstance().getGroupSpaceService();
        String token = Account.getAccessToken(context);
        if (TextUtils.isEmpty(token)) return;

        // 当前用户信息，存在时配置aliasUserId
        com.alibaba.aliedu.contacts.model.Account userAccount = ContactController.getInstance(
                context).findAccountByMailName(groupSourceId, true);

        // The folder list is synced through the account's mailbox of type 87, which also selects
        // the sync2 column for the key.
        folderMailbox = Mailbox.restoreMailboxOfType(context, account.mId, 87);
        if (folderMailbox == null) return;
        // The alias user id is added only when an account matching the group source id is found;
        // otherwise the request goes out without it.
        SyncMailboxBaseRequest requestItem = buildRequest(folderMailbox);
        if (userAccount != null) requestItem.setAliasUserId(userAccount.getSourceId());
        SyncAlbumFolderRequestEntity requestEntity = new SyncAlbumFolderRequestEntity(requestItem);

        try {
            SyncAlbumFolderResponseEntity responseEntity = groupSpaceService.syncAlbumFolder(
                    token, requestEntity);
            // Only a result code of 1 counts as success. The new sync key is saved before the
            // added folders are inserted, and a failing code leaves both the stored key and the
            // local folders unchanged.
            if (responseEntity != null && responseEntity.resutCode == 1) {
                saveSyncKey(responseEntity.syncKey, folderMailbox.getType());
                applyFolderItems(responseEntity);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载第二页及以后的分享相册
     * 
     * @param lastItemId
     * @return
     */
    public AlbumMoreViewModel loadMoreAlbums(String lastItemId) {
        // Stays null only on the early returns. Once the request is built, a model is always
        // returned, even when the call throws, carrying whatever fields were set before the error.
        AlbumMoreViewModel model = null;

        this.account = Account.getDefaultAccount(context);
        if (account == null) return null;

        GroupSpaceService groupSpaceService = SyncApiManager.getInstance().getGroupSpaceService();
        String token = Account.getAccessToken(context);
        if (TextUtils.isEmpty(token)) return null;

        // Paging always uses the mailbox of type 86. loadGroup is not called here because this
        // request carries no sync key.
        this.albumMailbox = Mailbox.restoreMailboxOfType(context, account.mId, 86);
        if (albumMailbox == null) return null;

        // 当前用户信息，存在时配置aliasUserId
        com.alibaba.aliedu.contacts.model.Account userAccount = ContactController.getInstance(
                context).findAccountByMailName(groupSourceId, true);

        // Built with a page size instead of a sync key. For example, passing the id of the last
        // shown album asks for up to 10 items, with that id set as the oldest item id.
        SyncMailboxBaseRequest requestItem = new SyncMailboxBaseRequest(albumMailbox.getType(),
                PAGE_SIZE);
        requestItem.setOldestItemId(lastItemId);
        requestItem.setFolderId(groupSourceId);
        requestItem.setFilterType(9);
        if (userAccount != null) requestItem.setAliasUserId(userAccount.getSourceId());
        SyncGroupSpaceRequestEntity requestEntity = new SyncGroupSpaceRequestEntity();
        requestEntity.addFolder(requestItem);
        // The model is created before the network call, so a thrown IOException still yields an
        // empty model rather than null.
        model = new AlbumMoreViewModel();
        try {
            // On success, added albums are inserted and returned and deleted ones are removed
            // locally. No sync key is saved, so paging leaves the full-sync position unchanged.
            SyncGroupSpaceResponseEntity responseEntity = groupSpaceService.syncGroupSpace(token, requestEntity);
            if (responseEntity != null && responseEntity.resutCode == 1) {
                model.setResult(responseEntity.getResutCode());
                model.setMore(responseEntity.getMore());
                model.setAlbumMessages(applyAlbumItems(responseEntity));
            } else {
                // On a failing code, the server message and code are passed back to the caller; a
                // null response leaves the model with default values.
                if (responseEntity != null) {
                    model.setResultMsg(responseEntity.resultMsg);
                    model.setResult(responseEntity.getResutCode());
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * 群空间全部同步
     */
    public AlbumMoreViewModel syncGroupSpaceAll() {
        // With both flags true, the file and album folders are requested together in one call.
        return syncGroupSpace(true, true);
    }

    /**
     * 同步群空间的文件和/或相册
     */
    public AlbumMoreViewModel syncGroupSpace(boolean doSyncWhiteboard, boolean doSyncAlbumFile) {
        // Returns null only when there is no default account or token; otherwise a model is
        // returned even on network errors.
        AlbumMoreViewModel model = null;

        // Loaded first so that buildRequest can read the saved file and album keys from the group.
        loadGroup();

        this.account = Account.getDefaultAccount(context);
        if (account == null) return null;

        GroupSpaceService groupSpaceService = SyncApiManager.getInstance().getGroupSpaceService();
        String token = Account.getAccessToken(context);
        if (TextUtils.isEmpty(token)) return null;

        SyncGroupSpaceRequestEntity requestEntity = new SyncGroupSpaceRequestEntity();

        // 当前用户信息，存在时配置aliasUserId
        com.alibaba.aliedu.contacts.model.Account userAccount = ContactController.getInstance(
                context).findAccountByMailName(groupSourceId, true);

        // Each enabled part adds its own folder entry to the single request entity. A part whose
        // mailbox is missing is skipped without error, and if both are skipped the request is
        // still sent with no folders.
        if (doSyncWhiteboard) {
            fileMailbox = Mailbox.restoreMailboxOfType(context, account.mId, 85);
            if (fileMailbox != null) {
                SyncMailboxBaseRequest requestItem = buildRequest(fileMailbox);
                if (userAccount != null) requestItem.setAliasUserId(userAccount.getSourceId());
                requestEntity.addFolder(requestItem);
            }
        }

        // Reassigning albumMailbox here also fixes which column the album sync key is saved into
        // after the reply.
        if (doSyncAlbumFile) {
            this.albumMailbox = Mailbox.restoreMailboxOfType(context, account.mId, 86);
            if (albumMailbox != null) {
                SyncMailboxBaseRequest requestItem = buildRequest(albumMailbox);
                if (userAccount != null) requestItem.setAliasUserId(userAccount.getSourceId());
                requestEntity.addFolder(requestItem);
            }
        }

        // Created before the call, so a network error still returns an empty model instead of
        // null.
        model = new AlbumMoreViewModel();
        try {
            SyncGroupSpaceResponseEntity responseEntity = groupSpaceService.syncGroupSpace(token, requestEntity);
            if (responseEntity != null && responseEntity.resutCode == 1) {
                responseEntity.setResutCode(responseEntity.getResutCode());
                model.setMore(responseEntity.getMore());
                model.setResult(responseEntity.getResutCode());

                // save sync keys
                if (responseEntity.getFileSyncInfo() != null) {
                    // Each key goes to the group column chosen by its own mailbox's getType() value. One
                    // reply can carry both the file key and the album key.
                    saveSyncKey(responseEntity.getFileSyncInfo().getSyncKey(), fileMailbox.getType());
                }
                if (responseEntity.getAlbumSyncInfo() != null) {
                    saveSyncKey(responseEntity.getAlbumSyncInfo().getSyncKey(), albumMailbox.getType());
                }
                // Added albums are inserted and returned to the caller, and deleted ones are
                // removed by server id; the message list is null when nothing was added.
                model.setAlbumMessages(applyAlbumItems(responseEntity));
            } else {
                if (responseEntity != null) {
                    model.setResultMsg(responseEntity.resultMsg);
                    model.setResult(responseEntity.getResutCode());
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Returns a request for the mailbox's type that carries the group's saved sync key. The key is
     * empty when the group is unknown, when the type is not 87, 85 or 86, or when the stored value
     * is empty or null.
     */
    private SyncMailboxBaseRequest buildRequest(Mailbox mailbox) {
        String syncKey = "";
        if (group != null) {
            // The mailbox type getType() picks which group column holds the sync key: 87 (folders, server
            // type 38) reads sync2, 85 (files, 36) reads sync3 and 86 (albums, 37) reads sync4.
            // This mapping must match saveSyncKey, or a saved key is never sent back.
            if (mailbox.getType() == 87) {
                syncKey = group.getSync2();
            } else if (mailbox.getType() == 85) {
                syncKey = group.getSync3();
            } else if (mailbox.getType() == 86) {
                syncKey = group.getSync4();
            }
        }
        // Turns a null column value into an empty string, so the request always carries a non-null
        // key.
        if (TextUtils.isEmpty(syncKey)) {
            syncKey = "";
        }
        // The folder id is always the group source id, so every entry in one request targets the
        // same group.
        SyncMailboxBaseRequest requestItem = new SyncMailboxBaseRequest(syncKey, mailbox.getType());
        requestItem.setFolderId(groupSourceId);
        return requestItem;
    }

    /**
     * Writes the key returned by the server into the group table, so the next buildRequest for the
     * same mailbox type sends it back.
     */
    private void saveSyncKey(String syncKey, int mailboxType) {
        ContentValues values = new ContentValues();
        // Same mapping as buildRequest (87 to sync2, 85 to sync3, 86 to sync4). The row is chosen
        // by group_source_id, so every group stored under this source id is updated.
        if (mailboxType == 87) {
            values.put("sync2", syncKey);
        } else if (mailboxType == 85) {
            values.put("sync3", syncKey);
        } else if (mailboxType == 86) {
            values.put("sync4", syncKey);
        }
        context.getContentResolver().update(Group.CONTENT_URI, values,
                "group_source_id=?", new String[] {
                    groupSourceId
                });
    }

    /**
     * All added items are inserted in one batch before any deletes run. If the same server id
     * appears in both lists of one reply, its delete runs after its insert.
     */
    private ArrayList<AlbumMessage> applyAlbumItems(SyncGroupSpaceResponseEntity responseEntity) {
        ArrayList<AlbumMessage> messages = new ArrayList<AlbumMessage>();

        if (responseEntity.getAddAlbumItems().size() > 0) {
            for (AlbumItem item : responseEntity.getAddAlbumItems()) {
                messages.add(new AlbumMessage(item, groupSourceId));
            }
            controller.insertMessages(messages);
        }
        if (responseEntity.getDeleteAlbumItems().size() > 0) {
            for (AlbumItem item : responseEntity.getDeleteAlbumItems()) {
                controller.deleteMessageByServerId(item.getItemId());
            }
        }
        // Returns null instead of an empty list when nothing was added, including replies that
        // only delete; callers must check for null.
        return messages.size() > 0 ? messages : null;
    }

    /**
     * 应用相册目录列表
     * 
     * @param responseEntity
     */
    private void applyFolderItems(SyncAlbumFolderResponseEntity responseEntity) {
        // Only additions are applied; the reply's deletions are not read here. Each added folder
        // is marked with type 2 and all of them are inserted in one batch.
        if (responseEntity.getAddItems().size() > 0) {
            ArrayList<AlbumFolder> folders = new ArrayList<AlbumFolder>();
            for (FolderItem item : responseEntity.getAddItems()) {
                AlbumFolder folder = new AlbumFolder(item, groupSourceId);
                folder.setType(2);
                folders.add(folder);
            }
            controller.insertFolders(folders);
        }
    }

    /**
     * 创建分享目录
     * 
     * @param folderRequestItem
     * @return
     */
    public FolderCreateResult createFolder(FolderRequestItem folderRequestItem) {

        // Needs only the access token, not the default account or a mailbox, so it works without a
        // prior sync. Returns null when there is no token or the call throws.
        GroupSpaceService groupSpaceService = SyncApiManager.getInstance().getGroupSpaceService();
        String token = Account.getAccessToken(context);
        if (TextUtils.isEmpty(token)) return null;

        UpdateFolderRequestEntity updateFolderRequestEntity = new UpdateFolderRequestEntity();
        updateFolderRequestEntity.addFolder(folderRequestItem);
        FolderCreateResult folderCreateResult;
        try {
            folderCreateResult = new FolderCreateResult();
            UpdateFolderResponseEntity updateFolderResponseEntity = groupSpaceService.updateFolder(token,
                    updateFolderRequestEntity);
            // Success requires status 1 and exactly one success entry, matching the single folder
            // sent. Otherwise an empty result, with no code and no folder id, is returned.
            if (updateFolderResponseEntity != null && updateFolderResponseEntity.status == 1
                    && updateFolderResponseEntity.getUpdateSuccessList() != null
                    && updateFolderResponseEntity.getUpdateSuccessList().size() == 1) {
                UpdateFolderItem updateFolderItem = updateFolderResponseEntity.getUpdateSuccessList()
                        .get(0);
                folderCreateResult.setResultCode(updateFolderItem.getResultCode());
                // 创建成功，更新数据库
                if (updateFolderItem.getStatus() == 1) {
                    // Only an item status of 1 stores the server's id and inserts a local folder
                    // built from both the request and the reply. Any other status still returns
                    // the item's result code.
                    folderCreateResult.setFolderId(updateFolderItem.getItemId());

                    ArrayList<AlbumFolder> list = new ArrayList<AlbumFolder>();
                    list.add(new AlbumFolder(folderRequestItem, updateFolderItem));
                    controller.insertFolders(list);
                }
            }
            return folderCreateResult;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 删除相册
     * 
     * @param deleteAlbumRequestItem
     * @param folder
     * @return
     */
    public boolean deleteAlbum(AlbumRequestItem deleteAlbumRequestItem, String folder) {

        // Returns false when there is no token, when the reply is not a single success entry, or
        // when the call throws.
        GroupSpaceService groupSpaceService = SyncApiManager.getInstance().getGroupSpaceService();
        String token = Account.getAccessToken(context);
        if (TextUtils.isEmpty(token)) return false;

        DeleteAlbumRequestEntity deleteAlbumRequestEntity = new DeleteAlbumRequestEntity();
        deleteAlbumRequestEntity.addFolder(deleteAlbumRequestItem);
        // The request item's id is read before the call. On item status 1 it is passed together
        // with the server's returned id to replaceServerId, and that call's result becomes the
        // return value.
        String localId = deleteAlbumRequestItem.getItemId();
        try {
            ResultInfo folderCreateResult = new ResultInfo();
            DeleteAlbumResponseEntity deleteAlbumResponseEntity = groupSpaceService.deleteAlbum(token,
                    deleteAlbumRequestEntity);
            if (deleteAlbumResponseEntity != null && deleteAlbumResponseEntity.status == 1
                    && deleteAlbumResponseEntity.getUpdateSuccessList() != null
                    && deleteAlbumResponseEntity.getUpdateSuccessList().size() == 1) {
                UpdateAlbumItem item = deleteAlbumResponseEntity.getUpdateSuccessList().get(0);
                folderCreateResult.setResultCode(item.getResultCode());
                // 删除成功，更新数据库
                if (item.getStatus() == 1) return controller.replaceServerId(localId, item.getItemId(), folder);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新相册，并附带缩略图本地地址
     */
    public ResultInfo updateAlbumWithThumbnails(AlbumRequestItem updateAlbumRequestItem, HashMap<String, String> thumbnailsMap) {

        // Returns null when there is no token or the call throws. Otherwise it returns a
        // ResultInfo whose code is set only when the reply has exactly one success entry.
        GroupSpaceService groupSpaceService = SyncApiManager.getInstance().getGroupSpaceService();
        String token = Account.getAccessToken(context);
        if (TextUtils.isEmpty(token)) return null;

        UpdateAlbumRequestEntity updateAlbumRequestEntity = new UpdateAlbumRequestEntity();
        updateAlbumRequestEntity.addFolder(updateAlbumRequestItem);
        try {
            ResultInfo updateAlbumResultInfo = new ResultInfo();
            UpdateAlbumResponseEntity updateAlbumResponseEntity = groupSpaceService.updateAlbum(token,
                    updateAlbumRequestEntity);
            if (updateAlbumResponseEntity != null && updateAlbumResponseEntity.status == 1
                    && updateAlbumResponseEntity.getUpdateSuccessList() != null
                    && updateAlbumResponseEntity.getUpdateSuccessList().size() == 1) {
                UpdateAlbumItem item = updateAlbumResponseEntity.getUpdateSuccessList().get(0);
                updateAlbumResultInfo.setResultCode(item.getResultCode());
                // 更新成功，更新数据库
                if (item.getStatus() == 1) {
                    // Builds the local message from the request and the reply, plus one AlbumFile
                    // per request file. Files are matched by position: request file i takes the
                    // file id at index i of the reply, so the reply must list at least as many
                    // files, in the same order.
                    AlbumMessage albumMessage = new AlbumMessage(updateAlbumRequestItem, item);
                    ArrayList<AlbumFile> files = new ArrayList<AlbumFile>();
                    for(int i=0; i < updateAlbumRequestItem.getFiles().size();i++){
                        FileRequestItem fileItem = updateAlbumRequestItem.getFiles().get(i);
                        AlbumFile file = new AlbumFile();
                        file.setFileId(item.getFiles().get(i).getFileId());
                        file.setFileName(fileItem.getFileName());
                        file.setSize(fileItem.getSize());
                        file.setMessageServerId(item.getItemId());
                        // Each file is stored with mime type "image" and the current time as
                        // creation time. The thumbnail is looked up by the request file's id, so
                        // an id missing from thumbnailsMap leaves the thumbnail null.
                        file.setMimeType("image");
                        file.setLocalThumbnailUrl(thumbnailsMap.get(fileItem.getFileId()));
                        file.setCreateTime(new Date().getTime());
                        file.setGroupServerId(groupSourceId);
                        files.add(file);
                    }
                    albumMessage.setFiles(files);
                    ArrayList<AlbumMessage> list = new ArrayList<AlbumMessage>();
                    list.add(albumMessage);
                    controller.insertMessages(list);
                }
            }
            return updateAlbumResultInfo;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    
    /**
     * 上传相册，如果已添加文件，更新其文件服务端返回的文件id
     * 
     * @param updateAlbumRequestItem
     * @param existedAlbum
     * @return
     */
    public ResultInfo applyAlbumUpdate(AlbumRequestItem updateAlbumRequestItem, AlbumMessage existedAlbum) {

        // Works like updateAlbumWithThumbnails, but it updates an album that is already stored
        // locally instead of inserting a new one. Returns null when there is no token or the call
        // throws.
        GroupSpaceService groupSpaceService = SyncApiManager.getInstance().getGroupSpaceService();
        String token = Account.getAccessToken(context);
        if (TextUtils.isEmpty(token)) return null;

        UpdateAlbumRequestEntity updateAlbumRequestEntity = new UpdateAlbumRequestEntity();
        updateAlbumRequestEntity.addFolder(updateAlbumRequestItem);
        try {
            ResultInfo updateAlbumResultInfo = new ResultInfo();
            UpdateAlbumResponseEntity updateAlbumResponseEntity = groupSpaceService.updateAlbum(token,
                    updateAlbumRequestEntity);
            if (updateAlbumResponseEntity != null && updateAlbumResponseEntity.status == 1
                    && updateAlbumResponseEntity.getUpdateSuccessList() != null
                    && updateAlbumResponseEntity.getUpdateSuccessList().size() == 1) {
                UpdateAlbumItem item = updateAlbumResponseEntity.getUpdateSuccessList().get(0);
                updateAlbumResultInfo.setResultCode(item.getResultCode());
                // 更新成功，更新数据库
                if (item.getStatus() == 1) {
                    // The stored album takes the server id, and its files take the server file ids
                    // matched by position. The reply must therefore list at least as many files as
                    // the stored album holds, in the same order, before the row is updated in
                    // place.
                    existedAlbum.setServerId(item.getItemId());
                    for(int i=0; i < existedAlbum.getFiles().size(); i++){
                        AlbumFile file = existedAlbum.getFiles().get(i);
                        file.setFileId(item.getFiles().get(i).getFileId());
                        file.setCreateTime(new Date().getTime());
                        file.setMessageServerId(item.getItemId());
                    }
                    controller.updateMessage(existedAlbum);
                }
            }
            return updateAlbumResultInfo;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 将待上传的相册信息保存到本地
     * @param addAlbumRequestItem
     */
    public void addAlbum(AlbumRequestItem addAlbumRequestItem){
        
        // No reply is passed, so the message and its files are saved without server ids or file
        // ids; applyAlbumUpdate fills those from a later successful upload.
        AlbumMessage albumMessage = new AlbumMessage(addAlbumRequestItem, null);
        ArrayList<AlbumFile> files = new ArrayList<AlbumFile>();
        for(int i=0; i < addAlbumRequestItem.getFiles().size();i++){
            FileRequestItem fileItem = addAlbumRequestItem.getFiles().get(i);
            AlbumFile file = new AlbumFile();
            file.setFileName(fileItem.getFileName());
            file.setSize(fileItem.getSize());
            file.setMimeType("image");
            // The file's local url is stored as its thumbnail url, so the picture can be shown
            // from local storage before any upload.
            file.setLocalThumbnailUrl(fileItem.getLocalUrl());
            file.setCreateTime(new Date().getTime());
            file.setGroupServerId(groupSourceId);
            files.add(file);
        }
        albumMessage.setFiles(files);
        ArrayList<AlbumMessage> list = new ArrayList<AlbumMessage>();
        list.add(albumMessage);
        controller.insertMessages(list);
    }
}
