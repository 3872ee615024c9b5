/*
 * Keeps the local group album data (folders, messages and their files) in the contacts content
 * provider and answers queries about it. A single shared instance holds three in-memory maps:
 * folders keyed by server id plus group server id, messages by server id, and files by file id.
 * These are filled from the provider when the instance is built, and the folder and message maps
 * are refreshed after bulk inserts. Most writes are ContentResolver batches whose RemoteException
 * and OperationApplicationException are printed rather than thrown, and two methods run on a
 * cached thread pool, one of them reporting through AlbumMessageCallback. Message reads go through
 * a view whose rows each carry one message's fields together with one file's, and the readers fold
 * consecutive rows back into messages or per-day groups.
 */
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

import com.alibaba.aliedu.contacts.model.groupspace.AlbumFile;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.contacts.model.groupspace.FolderMessage;
import com.alibaba.aliedu.contacts.provider.ContactsProvider;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlbumDataModel {

    public static AlbumDataModel instance;

    /**
     * Returns the shared instance, building it on the first call. The context from that first call
     * is kept, and contexts passed later are ignored. Building it runs three full-table queries on
     * the calling thread.
     */
    public static AlbumDataModel getInstance(Context context) {
        if (instance == null) {
            instance = new AlbumDataModel(context);
        }
        return instance;
    }

    /**
     * Runs the background work of updateFileLocalUrl and loadLatestMessage; a cached pool starts
     * threads as tasks arrive and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private Context context;

    /**
     * Folders keyed by server id directly followed by group server id, e.g. folder "f1" in group
     * "g9" is stored under "f1g9". insertFolders, findGroupFolder and getFolderName2 read it.
     */
    private HashMap<String, AlbumFolder> folderCache;

    /**
     * Messages keyed by server id. Rows without a server id are left out when the cache is
     * rebuilt, and insertMessages uses this map to skip messages already stored.
     */
    private HashMap<String, AlbumMessage> messageCache;

    /**
     * Files keyed by file id, holding only rows whose file id is not empty.
     */
    private HashMap<String, AlbumFile> fileCache;

    private Uri albumFolderUri;

    private Uri albumMessageUri;

    private Uri albumFileUri;

    /**
     * The view the message readers query: column 0 of each row is the message id, followed by that
     * message's fields and one file's fields.
     */
    private Uri viewMessageFileUri;

    private Uri groupsUri;

    /**
     * Derives the three table URIs, the groups URI and the view URI from the provider's content
     * URI, then fills all caches before returning, so construction blocks on the provider.
     */
    public AlbumDataModel(Context context) {
        this.context = context;
        albumFolderUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "album_folder");
        albumMessageUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "album_message");
        albumFileUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "album_file");
        groupsUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "groups");
        viewMessageFileUri = Uri.withAppendedPath(ContactsProvider.CONTENT_URI, "view_message_file_view");

        folderCache = new HashMap<>();
        messageCache = new HashMap<>();
        fileCache = new HashMap<>();

        loadCaches();
    }

    /**
     * 将缓存中没有的相册批量插入数据库
     */
    public void insertFolders(ArrayList<AlbumFolder> folderList) {
        if (folderCache.size() == 0) {
            buildFileCache();
        }

        ArrayList<ContentValues> cvs = new ArrayList<>();
        // Only folders whose server id plus group server id key is missing from the cache are
        // inserted, so a cached folder with changed fields is not written again. With "f1g9"
        // cached, a list holding f1/g9 and f2/g9 inserts just f2.
        for (AlbumFolder item : folderList) {
            if (!folderCache.containsKey(item.getServerId() + item.getGroupServerId())) {
                cvs.add(item.toContentValues());
            }
        }

        if (cvs.size() > 0) {
            ContentResolver resolver = context.getContentResolver();
            resolver.bulkInsert(albumFolderUri, cvs.toArray(new ContentValues[cvs.size()]));
        }
        // Rebuilds the folder cache from the table so the rows just inserted become entries; the
        // rebuild adds and overwrites keys but removes none.
        buildFolderCache();
    }

    /**
     * 将相册消息列表批量插入数据库
     */
    public void insertMessages(ArrayList<AlbumMessage> messageList) {
        // Refreshes the cache from the table first, so messages stored by earlier calls count as
        // duplicates.
        buildMessageCache();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ArrayList<AlbumMessage> albumMessages = new ArrayList<>();
        if (messageList != null) {
            for (AlbumMessage message : messageList) {
                // A message is skipped only when it has a server id that is already cached; one
                // with an empty server id is always kept. Putting each kept message into the cache
                // here also drops a second copy of the same server id later in this list.
                if (!TextUtils.isEmpty(message.getServerId()) && messageCache.containsKey(message.getServerId())) {
                    continue;
                }
                messageCache.put(message.getServerId(), message);
                albumMessages.add(message);
            }
        }

        // messageIndex 是当前消息插入操作在 ops 中的位置，文件通过它引用消息的 id
        int messageIndex = 0;
        for (int i = 0; i < albumMessages.size(); i++) {
            AlbumMessage message = albumMessages.get(i);
            // Each message insert is followed by inserts of its files. withValueBackReference
            // fills each file's message_id with the id of the row created by the insert at index
            // messageIndex. For a first message with two files and a second with one, ops are [m1,
            // f, f, m2, f]; the first two files refer to index 0 and the last to 3, since
            // messageIndex goes 0 + 2 + 1 = 3.
            ops.add(ContentProviderOperation.newInsert(albumMessageUri).withValues(message.toContentValues()).build());
            if (message.getFiles() != null) {
                for (AlbumFile file : message.getFiles()) {
                    ops.add(ContentProviderOperation.newInsert(albumFileUri).withValueBackReference("message_id", messageIndex).withValues(file.toContentValues()).build());
                }
                messageIndex += message.getFiles().size();
            }
            messageIndex++;
        }

        boolean stored = false;
        try {
            // Failures are only printed; the method returns normally either way, and the messages
            // it had taken leave the cache so that a later list can store them.
            context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", ops);
            stored = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        if (!stored) {
            for (AlbumMessage message : albumMessages) {
                messageCache.remove(message.getServerId());
            }
        }
        // Re-reading the table after the batch replaces the cached objects from the list with
        // objects built from the stored rows, under the same server id keys.
        buildMessageCache();
    }

    /**
     * 未缓存的相册消息更新到数据库，已缓存的则删除
     */
    public void updateMessage(AlbumMessage message) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null message leaves both the cache and the tables untouched.
        if (message != null) {
            // The cache decides the operation. A server id not yet cached is added to the cache,
            // and the message row and its listed file rows are updated by local _id. A server id
            // that is already cached has those rows deleted by _id instead. Two calls with the
            // same message therefore update first and delete second.
            if (!messageCache.containsKey(message.getServerId())) {
                messageCache.put(message.getServerId(), message);
                ops.add(ContentProviderOperation.newUpdate(albumMessageUri).withValues(message.toContentValues())
                        .withSelection("_id=" + message.getId(), null).build());
                if (message.getFiles() != null) {
                    for (AlbumFile file : message.getFiles()) {
                        ops.add(ContentProviderOperation.newUpdate(albumFileUri).withValues(file.toContentValues())
                                .withSelection("_id=" + file.getId(), null).build());
                    }
                }
            } else {
                ops.add(ContentProviderOperation.newDelete(albumMessageUri)
                        .withSelection("_id=" + message.getId(), null).build());
                if (message.getFiles() != null) {
                    for (AlbumFile file : message.getFiles()) {
                        ops.add(ContentProviderOperation.newDelete(albumFileUri)
                                .withSelection("_id=" + file.getId(), null).build());
                    }
                }
            }

            if (ops.size() > 0) {
                try {
                    context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除消息和它的文件
     */
    public void deleteMessage(long messageId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Removes the message row by local _id and every file row whose message_id points at it,
        // in one batch; a failure is printed and the method returns normally.
        ops.add(ContentProviderOperation.newDelete(albumMessageUri)
                .withSelection("_id=" + messageId, null).build());
        ops.add(ContentProviderOperation.newDelete(albumFileUri)
                .withSelection("message_id=" + messageId, null).build());      //messageId == file.messageId

        if (ops.size() > 0) {
            try {
                context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteMessageByServerId(String messageServerId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Deletes message rows matching the server id, which is passed as a selection argument;
        // file rows and cache entries are not touched.
        ops.add(ContentProviderOperation.newDelete(albumMessageUri)
                .withSelection("server_id=?", new String[]{messageServerId}).build());

        if (ops.size() > 0) {
            try {
                context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除指定文件记录，并把消息的server id替换为新值
     */
    public boolean replaceServerId(String oldMsgServerId, String newMsgServerId, String fileId) {
        // Both operations go in one batch: the file row with the given file id is removed, and
        // every message row carrying the old server id gets the new one. True is returned only
        // when applyBatch completes without exception; the caches are not updated.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newDelete(albumFileUri)
                .withSelection("file_id=?", new String[]{fileId}).build());
        ops.add(ContentProviderOperation.newUpdate(albumMessageUri)
                .withValue("server_id", newMsgServerId)
                .withSelection("server_id=?", new String[]{oldMsgServerId}).build());

        if (ops.size() > 0) {
            try {
                context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", ops);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 插入单个文件
     */
    public void insertFile(AlbumFile file) {
        // Inserts one file row directly, without consulting or updating the file cache.
        context.getContentResolver().insert(albumFileUri, file.toContentValues());
    }

    /**
     * 异步更新消息图片文件的localUrl
     */
    public void updateFileLocalUrl(final String fileId, final String messageServerId, final String localUrl) {
        // Returns at once while the update runs on the executor, so callers cannot tell when the
        // row changed. Only rows matching both file id and message server id get the new
        // local_url.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("local_url", localUrl);
                context.getContentResolver().update(albumFileUri,
                        cv,
                        "file_id=? AND message_server_id=?",
                        new String[]{fileId, messageServerId});
            }
        });
    }

    /**
     * 返回群里指定类型的相册列表
     */
    public ArrayList<AlbumFolder> queryFolders(int folderType, String groupServerId) {
        Cursor cursor = null;
        // The folder type is an int concatenated into the SQL, while the group id goes through a
        // selection argument. Rows come newest first, and a null cursor yields an empty list.
        String where = "type=" + folderType + " AND group_server_id=?";
        String[] selectionArgs = new String[]{groupServerId};
        String orderBy = "create_time DESC";
        ContentResolver resolver = context.getContentResolver();
        cursor = resolver.query(albumFolderUri, null, where, selectionArgs, orderBy);
        ArrayList<AlbumFolder> folders = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            AlbumFolder folder = new AlbumFolder(cursor);
            folders.add(folder);
        }
        if (cursor != null) {
            cursor.close();
        }
        return folders;
    }

    /**
     * 查询群里type为2且create_time == 0的folder对象
     */
    public AlbumFolder findGroupFolder(int folderType, String groupServerId) {
        if (folderCache.size() == 0) {
            buildFolderCache();
        }

        AlbumFolder folder = null;
        // Scans the cached folders for one of type 2 in the given group whose create time is 0 and
        // returns the first one found. HashMap iteration order decides which one wins when several
        // match, and null means none does. The cache is filled first only if it is empty.
        for (Map.Entry<String, AlbumFolder> entry : folderCache.entrySet()) {
            folder = entry.getValue();
            if (folder.getType() == 2 && folder.getGroupServerId().equals(groupServerId)
                    && folder.getCreateTime() == 0) {
                return folder;
            }
        }
        return null;
    }

    /**
     * 异步加载最新发送的一条消息
     */
    public void loadLatestMessage(final String folderServerId, final String groupServerId, final AlbumMessageCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String where = "folder_server_id=? AND message_group_server_id=?";
                String[] selectionArgs = new String[]{folderServerId, groupServerId};
                // The order clause ends in limit 1, so the query asks for just the newest view
                // row. The message built from it therefore carries a single file.
                String orderBy = "create_time DESC limit 1";
                Cursor cursor = context.getContentResolver().query(viewMessageFileUri, null,
                        where, selectionArgs, orderBy);

                AlbumMessage message = null;
                while (cursor != null && cursor.moveToNext()) {
                    long messageId = cursor.getLong(0);
                    if (message == null) {
                        message = AlbumMessage.getItemByViewCursor(cursor);
                    }

                    if (message != null && message.getId() != messageId) {
                        message = AlbumMessage.getItemByViewCursor(cursor);
                    }

                    if (message.getFiles() == null) {
                        message.setFiles(new ArrayList<AlbumFile>());
                    }
                    message.getFiles().add(AlbumFile.getItemByViewCursor(cursor));
                }
                if (cursor != null) {
                    cursor.close();
                }

                // The callback runs on the executor thread and receives null when no row matched.
                if (callback != null) {
                    callback.onLatestMessageLoaded(message);
                }
            }
        });
    }

    /**
     * Same as queryMessagesByFolder with no folder filter, returning every message of the content
     * type in the group.
     */
    public ArrayList<AlbumMessage> queryMessages(int contentType, String groupServerId) {
        return queryMessagesByFolder(contentType, groupServerId, null);
    }

    /**
     * 返回group里的messages
     */
    public ArrayList<AlbumMessage> queryMessagesByFolder(int contentType, String groupServerId, String folderServerId) {
        Cursor cursor = null;
        String where = "content_type=" + contentType + " AND message_group_server_id=?";
        String[] selectionArgs;
        // An empty or null folder id drops both the folder condition and its argument, keeping the
        // argument count equal to the placeholders.
        if (!TextUtils.isEmpty(folderServerId)) {
            where = where + " AND folder_server_id=?";
            selectionArgs = new String[]{groupServerId, folderServerId};
        } else {
            selectionArgs = new String[]{groupServerId};
        }
        String orderBy = "create_time DESC";
        ContentResolver resolver = context.getContentResolver();
        cursor = resolver.query(viewMessageFileUri, null, where, selectionArgs, orderBy);
        ArrayList<AlbumMessage> messages = new ArrayList<>();
        AlbumMessage message = null;
        // Rows are folded into messages by the id in column 0: a new message starts whenever that
        // id differs from the current message's, and each row adds one file to the current
        // message. Rows (5, a), (5, b), (7, c) give message 5 with files a and b and message 7
        // with file c. Rows of one message that are not adjacent would produce two entries.
        while (cursor != null && cursor.moveToNext()) {
            long messageId = cursor.getLong(0);
            if (message == null) {
                message = AlbumMessage.getItemByViewCursor(cursor);
                // Messages lacking a server id are given status 2 here, while findPendingMessage
                // sets 1 on the same kind of row.
                if (TextUtils.isEmpty(message.getServerId())) {
                    message.setStatus(2);
                }
                messages.add(message);
            }

            if (message != null && message.getId() != messageId) {
                message = AlbumMessage.getItemByViewCursor(cursor);
                if (TextUtils.isEmpty(message.getServerId())) {
                    message.setStatus(2);
                }
                messages.add(message);
            }

            if (message.getFiles() == null) {
                message.setFiles(new ArrayList<AlbumFile>());
            }
            message.getFiles().add(AlbumFile.getItemByViewCursor(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }
        return messages;
    }


    /**
     * 查询一条未发送(server_id is null)的相册消息
     */
    public AlbumMessage findPendingMessage(int contentType, long albumMessageId) {
        Cursor cursor = null;
        // Pending means server_id is null. A positive albumMessageId narrows the search to that
        // message, while zero or less takes the newest pending message of the content type.
        String where = "content_type=" + contentType + " AND server_id is null";
        if (albumMessageId > 0) {
            where += " AND album_message_id=" + albumMessageId;
        }
        String orderBy = "create_time DESC";
        ContentResolver resolver = context.getContentResolver();
        cursor = resolver.query(viewMessageFileUri, null, where, null,
                orderBy);
        AlbumMessage message = null;
        long messageId = 0;
        while (cursor != null && cursor.moveToNext()) {
            messageId = cursor.getLong(0);
            if (message == null) {
                message = AlbumMessage.getItemByViewCursor(cursor);
            }

            // Only the first message's rows are gathered: the first row with a different id ends
            // the loop, so other pending messages are ignored.
            if (message != null && message.getId() != messageId) {
                break;
            }

            if (message.getFiles() == null) {
                message.setFiles(new ArrayList<AlbumFile>());
            }
            message.getFiles().add(AlbumFile.getItemByViewCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }

        if (message != null) {
            // A found message is marked with status 1; null comes back when nothing is pending.
            message.setStatus(1);
        }

        return message;
    }

    /**
     * 查询未发送(server_id is null)的相册文件，按照天数分组
     */
    public ArrayList<FolderMessage> queryPendingFolderMessages(int contentType) {
        Cursor cursor = null;
        String where = "content_type=" + contentType + " AND server_id is null";
        String orderBy = "create_time DESC";
        ContentResolver resolver = context.getContentResolver();
        cursor = resolver.query(viewMessageFileUri, null, where, null,
                orderBy);
        ArrayList<FolderMessage> messages = new ArrayList<>();
        FolderMessage folderMessage = null;
        while (cursor != null && cursor.moveToNext()) {
            long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
            String creatorId = cursor.getString(cursor.getColumnIndex("creator_id"));
            String creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
            // Rows are grouped by the day string of their create time. Since rows arrive newest
            // first, a new FolderMessage starts whenever the day changes. Three files from one day
            // followed by two from the previous day give two groups, holding three files and two
            // files.
            String date = TimeUtil.formatDateYmd(context, createTime);
            if (folderMessage == null) {
                folderMessage = new FolderMessage(date);
                messages.add(folderMessage);
            }

            if (folderMessage != null && !folderMessage.getDate().equals(date)) {
                folderMessage = new FolderMessage(date);
                messages.add(folderMessage);
            }

            if (folderMessage.getFiles() == null) {
                folderMessage.setFiles(new ArrayList<AlbumFile>());
            }

            // The row's create time and creator fields are copied onto each file, so the files in
            // a day group keep their own author and time.
            AlbumFile albumFile = AlbumFile.getItemByViewCursor(cursor);
            albumFile.setCreateTime(createTime);
            albumFile.setCreatorId(creatorId);
            albumFile.setCreatorName(creatorName);
            folderMessage.getFiles().add(albumFile);
        }
        if (cursor != null) {
            cursor.close();
        }
        return messages;
    }

    /**
     * 返回folder里的messages按照天数分组
     */
    public ArrayList<FolderMessage> queryFolderMessages(int contentType, String groupServerId, String folderServerId) {
        Cursor cursor = null;
        // Uses the same per-day grouping as queryPendingFolderMessages, but limited to one group
        // and optionally one folder. There is no server id condition, so rows with and without a
        // server id both appear.
        String where = "content_type=" + contentType + " AND message_group_server_id=?";
        String[] selectionArgs;
        if (!TextUtils.isEmpty(folderServerId)) {
            where = where + " AND folder_server_id=?";
            selectionArgs = new String[]{groupServerId, folderServerId};
        } else {
            selectionArgs = new String[]{groupServerId};
        }
        String orderBy = "create_time DESC";
        ContentResolver resolver = context.getContentResolver();
        cursor = resolver.query(viewMessageFileUri, null, where, selectionArgs, orderBy);
        ArrayList<FolderMessage> messages = new ArrayList<>();
        FolderMessage folderMessage = null;
        while (cursor != null && cursor.moveToNext()) {
            long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
            String creatorId = cursor.getString(cursor.getColumnIndex("creator_id"));
            String creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
            String date = TimeUtil.formatDateYmd(context, createTime);
            if (folderMessage == null) {
                folderMessage = new FolderMessage(date);
                messages.add(folderMessage);
            }

            if (folderMessage != null && !folderMessage.getDate().equals(date)) {
                folderMessage = new FolderMessage(date);
                messages.add(folderMessage);
            }

            if (folderMessage.getFiles() == null) {
                folderMessage.setFiles(new ArrayList<AlbumFile>());
            }
            AlbumFile albumFile = AlbumFile.getItemByViewCursor(cursor);
            albumFile.setCreateTime(createTime);
            albumFile.setCreatorId(creatorId);
            albumFile.setCreatorName(creatorName);
            folderMessage.getFiles().add(albumFile);
        }
        if (cursor != null) {
            cursor.close();
        }
        return messages;
    }

    /**
     * Synchronized like the three builders, so a full reload cannot interleave with another
     * rebuild on this instance.
     */
    private synchronized void loadCaches() {
        buildFolderCache();
        buildMessageCache();
        buildFileCache();
    }

    private synchronized void buildFolderCache() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(albumFolderUri, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                AlbumFolder folder = new AlbumFolder(cursor);
                // Entries are added or overwritten but never removed, so a folder deleted from the
                // table keeps its entry until clearAll. An exception is logged and leaves whatever
                // entries were read before it.
                folderCache.put(folder.getServerId() + folder.getGroupServerId(), folder);
            }
        } catch (Exception e) {
            LogUtil.log("GroupSpaceDataModel", "buildFolderCache exception = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private synchronized void buildMessageCache() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(albumMessageUri, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                AlbumMessage message = new AlbumMessage(cursor);
                // Messages without a server id are not cached, so insertMessages never treats such
                // a message as a duplicate.
                if (!TextUtils.isEmpty(message.getServerId())) {
                    messageCache.put(message.getServerId(), message);
                }
            }
        } catch (Exception e) {
            LogUtil.log("GroupSpaceDataModel", "buildMessageCache exception = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private synchronized void buildFileCache() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(albumFileUri, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                AlbumFile file = new AlbumFile(cursor);
                // Rows with an empty file id are left out of the file cache.
                if (!TextUtils.isEmpty(file.getFileId())) {
                    fileCache.put(file.getFileId(), file);
                }
            }
        } catch (Exception e) {
            LogUtil.log("GroupSpaceDataModel", "buildFileCache exception = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getFolderName2(String folderServerId, String groupServerId) {
        // Builds the cache only when it is empty, then looks the folder up by the same
        // concatenated key; returns null when the pair is not cached.
        if (folderCache.size() == 0) {
            buildFolderCache();
        }
        return folderCache.containsKey(folderServerId + groupServerId) ? folderCache.get(folderServerId + groupServerId).getFolderName() : null;
    }

    /**
     * 根据消息的server id去查询消息的创建者id
     */
    public String getMessageCreatorId(String serverId) {
        Cursor cursor;
        String where = "server_id=?";
        String[] selectionArgs = new String[]{serverId};
        ContentResolver resolver = context.getContentResolver();
        String creatorId = null;
        cursor = resolver.query(albumMessageUri, null, where, selectionArgs, null);
        // If several rows share the server id, the last one read wins; no matching row gives null.
        while (cursor != null && cursor.moveToNext()) {
            creatorId = cursor.getString(cursor.getColumnIndex("creator_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return creatorId;
    }

    /**
     * 根据消息的server id去查询文件夹的创建者id
     */
    public String getFolderCreatorId(String serverId) {
        Cursor cursor;
        String where = "server_id=?";
        String[] selectionArgs = new String[]{serverId};
        ContentResolver resolver = context.getContentResolver();

        // Works in two steps: the message row with this server id supplies folder_server_id, and
        // the folder row with that server id supplies creator_id. With several matches the last
        // folder row read wins, and a missing message or folder row gives null.
        cursor = resolver.query(albumMessageUri, null, where, selectionArgs, null);
        String creatorId = null;
        while (cursor != null && cursor.moveToNext()) {
            String folderServerId = cursor.getString(cursor.getColumnIndex("folder_server_id"));
            where = "server_id=?";
            selectionArgs = new String[]{folderServerId};
            Cursor folderCursor = resolver.query(albumFolderUri, null, where, selectionArgs, null);
            while (folderCursor != null && folderCursor.moveToNext()) {
                creatorId = folderCursor.getString(folderCursor.getColumnIndex("creator_id"));
            }
            if (folderCursor != null) {
                folderCursor.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return creatorId;
    }

    /**
     * 根据群的source id去查询群主的成员id
     */
    public String getGroupMasterMemberId(String groupSourceId) {
        Cursor cursor;
        String where = "group_source_id=?";
        String[] selectionArgs = new String[]{groupSourceId};
        ContentResolver resolver = context.getContentResolver();
        String creatorId = null;
        // Reads group_master_member_id from the groups table; the last matching row wins and no
        // match gives null.
        cursor = resolver.query(groupsUri, null, where, selectionArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            creatorId = cursor.getString(cursor.getColumnIndex("group_master_member_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return creatorId;
    }

    /**
     * 清除所有相册数据
     */
    public void clearAll() {
        // The caches are emptied before the batch runs and stay empty even if the batch throws.
        // None of the three deletes has a selection, so every row of the folder, message and file
        // tables is removed.
        folderCache.clear();
        messageCache.clear();
        fileCache.clear();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newDelete(albumFolderUri).build());
        ops.add(ContentProviderOperation.newDelete(albumMessageUri).build());
        ops.add(ContentProviderOperation.newDelete(albumFileUri).build());

        try {
            context.getContentResolver().applyBatch("com.alibaba.aliedu.provider.contacts", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
