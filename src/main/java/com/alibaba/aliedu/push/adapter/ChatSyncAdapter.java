/*
 * Synchronizes one chat mailbox between the local message content provider and a remote mail
 * service, in both directions. syncMessages sends the stored sync key, and applySyncResponse
 * writes the server's deletions, read-flag changes, updates and additions as batched provider
 * operations under the sync callback's lock; it mirrors them into a message data model service and
 * saves the new sync key in the last batch. sendLocalChanges reads the provider's deleted and
 * updated shadow rows and uploads them in chunks of 50 through uploadChanges, which removes the
 * shadow rows when the server reports status 1. loadMore fetches older chats by oldest item id
 * through applyLoadMoreResponse. addToMessageModel uses the bound binder only after
 * bindDataModelService has connected, and otherwise uses MessageDataModelServiceProxy.
 */
package com.alibaba.aliedu.push.adapter;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.model.service.IMessageDataModelService;
import com.alibaba.aliedu.model.service.MessageDataModelServiceProxy;
import com.alibaba.aliedu.modle.Attach;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.push.ChangeRecord;
import com.alibaba.aliedu.push.EasSyncService;
import com.alibaba.aliedu.push.LoadMoreParams;
import com.alibaba.aliedu.push.MailPushService;
import com.alibaba.aliedu.push.PushCallback;
import com.alibaba.aliedu.push.syncapi.converter.MailConverter;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailReponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.MailDetailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.SyncMailboxBaseRequest;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.LoadMoreChatsRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.LoadMoreChatsResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.chat.SyncChatResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.ProviderUnavailableException;
import com.android.emailcommon.utility.AttachmentUris;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

/**
 * Sync adapter for chat messages
 * 
 **/
public class ChatSyncAdapter extends SyncAdapter {

    /**
     * Tag for the android Log calls in this adapter; the LogUtil lines use a separate literal
     * channel name instead.
     */
    static final String LOG_TAG = "ALiChatSyncAdapter";

    /** The server's folder type of chats, kept locally as the mailbox of type 81. */
    static final int FOLDER_TYPE_CHAT = 31;

    /**
     * Action codes for a Mail's action field. collectDeletedMessages writes the value 3 literally
     * and cleanupLocalChanges matches it through ACTION_DELETE. Read-flag changes use the literal
     * 5, which has no constant here.
     */
    static final int ACTION_NONE = 0;

    static final int ACTION_ADD = 1;

    static final int ACTION_SYNC = 2;

    static final int ACTION_DELETE = 3;

    /**
     * Selection that isReferenced uses to find Body rows whose sourceMessageKey names a given
     * message id; its one argument comes from sourceKeyArgs.
     */
    static final String SOURCE_KEY_SELECTION = "sourceMessageKey=?";

    /**
     * Matches the rows of one mailbox whose flags have bit 512 set; the mailbox id goes in the
     * single argument.
     */
    static final String MAILBOX_KEY_SELECTION = "mailboxKey=? AND (flags&512)!=0";

    // The maximum size of an inline body
    static final int MAX_INLINE_BODY_LENGTH = 100 * 1024;

    /**
     * Same 100 * 1024 = 102400 character limit as the body length; applySyncResponse compares both
     * the text and the HTML against MAX_INLINE_BODY_LENGTH.
     */
    static final int MAX_INLINE_TEXT_LENGTH = 100 * 1024;

    /**
     * Column order matters: sendLocalChanges reads index 0 as the read flag, 1 as the mailbox key
     * and 2 as the server id, and it does not read index 3.
     */
    static final String[] MESSAGE_PROJECTION = new String[] {"flagRead",
            "mailboxKey", "syncServerId",
            "flagFavorite"};

    /**
     * Reused argument array for queryBySyncServerId, with slot 0 holding the server id and slot 1
     * the mailbox id. Each call overwrites both slots, so calls on one adapter must not overlap.
     */
    final String[] queryArgs = new String[2];

    /**
     * Reused single-slot argument array for isReferenced; each call overwrites it before querying.
     */
    final String[] sourceKeyArgs = new String[1];

    /**
     * Row ids of deleted shadow rows whose deletions were queued for upload.
     * collectDeletedMessages clears and refills it, and addPendingDeletes turns each id into a
     * delete on DELETED_CONTENT_URI.
     */
    ArrayList<Long> pendingDeleteIds = new ArrayList<Long>();

    /**
     * Row ids of updated shadow rows left over after sendLocalChanges. Each id is added first and
     * taken out when the row moved mailbox or its read flag is unchanged. addPendingDeletes
     * deletes whatever remains from UPDATED_CONTENT_URI.
     */
    ArrayList<Long> pendingRemoveIds = new ArrayList<Long>();
    /**
     * Non-null from bindDataModelService until unbindDataModelService; its callbacks set and clear
     * dataModelService.
     */
    private ModelServiceConnection serviceConnection;
    /**
     * Binder interface of the bound data model service. It is null before the connection, after a
     * disconnect or an unbind, and after a failed call in addToMessageModel; in each of those
     * cases the proxy is used instead.
     */
    private IMessageDataModelService dataModelService;

    /**
     * context, mailbox, account, contentResolver and syncCallback, used throughout, are not
     * declared in this class; they come from SyncAdapter.
     */
    public ChatSyncAdapter(EasSyncService service) {
        super(service);
    }

    /**
     * Returns false without contacting the server when the sync key is still "0", the mailbox is
     * an outbox, or there is no change to upload. Otherwise it gathers deletions and read-flag
     * changes, deletes the shadow rows that need no upload, and uploads the rest in chunks of 50.
     * It returns true only if every chunk's upload returned true.
     */
    @Override
    public boolean sendLocalChanges() throws IOException {
        LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiChatSyncAdapter", "chat send local changes");
        ContentResolver cr = context.getContentResolver();
        // While the stored key is "0" nothing is uploaded; "0" is also the value syncMessages
        // sends when getSyncKey fails.
        if (getSyncKey().equals("0")) return false;
        if (mailbox.mType == Mailbox.TYPE_OUTBOX) return false;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        List<Mail> changedMails = new ArrayList<Mail>();
        // Deletions go into changedMails first, so they are uploaded ahead of read-flag changes
        // and land in the earliest chunks.
        collectDeletedMessages(pendingDeleteIds,changedMails);
        LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiChatSyncAdapter", "delete size = "+changedMails.size());
        // Looked up once so that each updated row can be checked for having moved into the trash.
        long trashMailboxId = Mailbox.findMailboxOfType(
                context, mailbox.mAccountKey, Mailbox.TYPE_TRASH);
        // Updated shadow rows of this mailbox. Each one is compared, column by column, against the
        // live message with the same id: column 9 against the live mailbox key and column 4
        // against the live read flag.
        Cursor c = cr.query(EmailContent.EmailMessage.UPDATED_CONTENT_URI, EmailContent.EmailMessage.CONTENT_PROJECTION,
                "mailboxKey=" + mailbox.mId, null, null);
        // Every updated id is added up front and removed once it is handled locally. Ids skipped
        // by the continue statements below also stay in the list, so flushPendingDeletes later
        // removes their shadow rows.
        pendingRemoveIds.clear();
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                pendingRemoveIds.add(id);
                // The live message row, read with MESSAGE_PROJECTION, so indexes 0, 1 and 2 are
                // the read flag, mailbox key and server id.
                Cursor currentCursor = cr.query(
                        ContentUris.withAppendedId(
                                EmailContent.EmailMessage.CONTENT_URI, id), MESSAGE_PROJECTION, null, null, null);
                try {
                    // A missing live row, or one never given a server id, cannot be reported to
                    // the server, so its id stays in pendingRemoveIds.
                    if (!currentCursor.moveToFirst()) continue;
                    String syncServerId = currentCursor.getString(2);
                    if (syncServerId == null) continue;
                    long currentMailboxId = currentCursor.getLong(1);
                    // The message now lives in another mailbox
                    if ((currentMailboxId == trashMailboxId && mailbox.mType != Mailbox.TYPE_TRASH)
                            || currentMailboxId != c.getLong(9)) {
                        // The move goes to the sync callback as a change record and is not
                        // uploaded here.
                        syncCallback.addChangeRecord(new ChangeRecord(id, currentMailboxId));
                        // id is a primitive long, which cannot narrow to an int index. remove(id)
                        // therefore boxes it to a Long and removes by value, not by position.
                        pendingRemoveIds.remove(id);
                    }
                    // A moved message still reaches this check, so it can also produce a delete or
                    // an upload. For example, live read 1 against snapshot read 1 queues a
                    // shadow-row delete by server id, while live 1 against snapshot 0 builds a
                    // Mail with read true.
                    int read = currentCursor.getInt(0);
                    if (read == c.getInt(4)){//如果已读标志未改变，构造一个删除
                        ContentProviderOperation contentProviderOperation = ContentProviderOperation
                                .newDelete(EmailContent.EmailMessage.UPDATED_CONTENT_URI)
                                .withSelection("syncServerId=?", new String[]{syncServerId}).build();
                        operationList.add(contentProviderOperation);
                        pendingRemoveIds.remove(id);
                    }else {//已读标志改变
                        Mail mail = new Mail();
                        mail.localId = id;
                        mail.itemId = syncServerId;
                        mail.read = read != 0;
                        // cleanupLocalChanges matches action 5 and removes the updated shadow row
                        // after a successful upload.
                        mail.action = 5;
                        changedMails.add(mail);
                    }
                } finally {
                    if (currentCursor != null) {
                        currentCursor.close();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Shadow deletes for unchanged rows are applied before any upload. A failed batch is only
        // printed and does not stop the upload.
        if (0 < operationList.size()){
            try {
                context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", operationList);
            }catch (RemoteException e){
                e.printStackTrace();
            }catch (OperationApplicationException e){
                e.printStackTrace();
            }
        }
        LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiChatSyncAdapter", "local changed size = "+changedMails.size());
        // Returns false when nothing needs uploading, even if shadow rows were deleted above.
        if (changedMails.isEmpty())
            return false;
        // Chunks of 50: with 120 changes the loop uploads 0 to 50, then 50 to 100. start then
        // becomes 100, leaving 20, which is not more than 50, so the final call uploads 100 to
        // 120. With exactly 50 changes the loop does not run and one call uploads all 50.
        int batchSize = 50;
        int totalSize = changedMails.size();
        int start = 0;
        while ((totalSize-start)>batchSize){
            List<Mail> currentChangeList = changedMails.subList(start, start+batchSize);
            start = start+batchSize;
            // A false chunk ends the method and later chunks are not sent; uploadChanges returns
            // false only when the request threw.
            if (!uploadChanges(currentChangeList)){
                return false;
            }
        }
        // After the loop the remainder holds between 1 and 50 changes, and they are uploaded in
        // one last call.
        if (start>=totalSize || uploadChanges(changedMails.subList(start, totalSize))) return true;
        else return false;

    }


    /**
     * Adds one Mail with action 3 to changedMails for each deleted shadow row of this mailbox that
     * has a server id and is not referenced by a Body row. It records those row ids in
     * pendingDeleteIds after first clearing that list. Rows without a server id are skipped
     * silently; referenced rows are logged and left for a later pass.
     */
    @VisibleForTesting
    void collectDeletedMessages(ArrayList<Long> pendingDeleteIds, List<Mail> changedMails) throws
            IOException {
        ContentResolver cr = context.getContentResolver();
        // Columns come from CONTENT_PROJECTION: index 0 is the row id and 11 the server id, while
        // 2 and 12 are only logged, as time stamp and snippet.
        Cursor c = cr.query(EmailContent.EmailMessage.DELETED_CONTENT_URI, EmailContent.EmailMessage.CONTENT_PROJECTION,
                "mailboxKey=" + mailbox.mId, null, null);
        pendingDeleteIds.clear();
        try {
            while (c.moveToNext()) {
                // Find messages that have been deleted
                String syncServerId = c.getString(11);
                // Ignore messages without serverId's
                if (syncServerId != null) {
                    // A referenced message is neither uploaded nor added to pendingDeleteIds, so
                    // its shadow row survives flushPendingDeletes and is examined again next time.
                    if (isReferenced(cr, c.getLong(0))) {
                        // Deleting referenced message  is deferred...
                        log(new String[]{"Postponing deletion of referenced message: ", syncServerId});
                        continue;
                    }
                    pendingDeleteIds.add(c.getLong(0));
                    Mail mail = new Mail();
                    mail.itemId =syncServerId;
                    mail.action = 3;
                    changedMails.add(mail);
                    log(new String[]{"sendlcoalchanges for delete chat message serverId = "+syncServerId +", timeStamp = "+c.getLong(2)
                    +", snippet = "+c.getString(12)});
                }
            }
        } finally {
            if (c != null){
                c.close();
            }
        }
    }

    /**
     * Returns true when at least one Body row names messageId as its source message key. It writes
     * into the shared sourceKeyArgs before querying and closes the cursor in finally.
     */
    private boolean isReferenced(ContentResolver cr, long messageId) {
        sourceKeyArgs[0] = Long.toString(messageId);

        Cursor c = cr.query(EmailContent.Body.CONTENT_URI,
                EmailContent.Body.ID_PROJECTION, SOURCE_KEY_SELECTION, sourceKeyArgs, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Concatenates the server ids in list order with no separator: ids "a1" and "b2" give "a1b2",
     * and an empty list gives an empty string.
     */
    private String joinServerIds(List<ShortMessage> messages) {
        StringBuffer buffer = new StringBuffer();
        for (ShortMessage message : messages){
            buffer.append(message.mServerId);
        }
        return buffer.toString();
    }

    /**
     * Queries message rows of this adapter's mailbox with the given server id, using the shared
     * queryArgs. It throws ProviderUnavailableException when the provider returns null. The caller
     * owns the returned cursor and must close it.
     */
    private Cursor queryBySyncServerId(String serverId,String[] projection) {
        queryArgs[0] = serverId;
        queryArgs[1] = String.valueOf(mailbox.mId);

        String selection = "syncServerId=? and mailboxKey=?";
        Cursor c = contentResolver.
                query(EmailContent.EmailMessage.CONTENT_URI, projection, selection, queryArgs, null);
        if (c == null) throw new ProviderUnavailableException();
        // Duplicates are only logged and the cursor keeps every match; saveBodyFiles reads only
        // the first row.
        if (c.getCount() > 1) {
            log(new String[]{"Multiple messages with the same serverId/mailbox: " + serverId});
        }
        return c;
    }

    /**
     * For each server id in bodys, looks up the local message id in this mailbox, writes the full
     * body to a file named after that id, and records the path with the given type. Server ids
     * without a local row are skipped. The keys here are server ids, whereas saveBodyFile expects
     * local ids.
     */
    private void saveBodyFiles(HashMap<String, String> bodys, String type) {
        Set<String> itemIds = bodys.keySet();
        if (!itemIds.isEmpty()) {
            for (String itemId : itemIds) {
                Cursor msgIdCursor = queryBySyncServerId(itemId, EmailContent.ID_PROJECTION);
                try {
                    if (msgIdCursor.moveToFirst()) {
                        // The id column is read as a string and parsed back to long for both the
                        // file name and the record.
                        String msgId = msgIdCursor.getString(0);
                        String filePath = writeContentToFile(bodys
                                .get(itemId), Long.parseLong(msgId));
                        saveBodyFileRecord(Long.valueOf(Long.parseLong(msgId)), filePath, type);
                    }
                } finally {
                    msgIdCursor.close();
                }
            }
        }
    }

    /**
     * Keyed by local message id rather than server id. A missing body is only logged, and a null
     * path from writeContentToFile leads saveBodyFileRecord to write nothing.
     */
    private void saveBodyFile(HashMap<Long, String> bodys, Long msgId,
                              String type) {
        if (bodys.get(msgId) == null) {
            Log.e(LOG_TAG, "before saveContentToFile content is null");
        } else {
            saveBodyFileRecord(msgId, writeContentToFile(bodys.get(msgId), msgId), type);
        }

    }

    // Records the file that holds an oversized body
    private void saveBodyFileRecord(Long msgId, String path, String type) {
        // A null path, from a failed or skipped write, records nothing. The update passes no
        // selection, and msgID travels only inside the values.
        if (path != null) {
            ContentValues values = new ContentValues();
            Uri uri = EmailContent.CHAT_BODY_URI;
            values.put("msgID", msgId);
            values.put("filePath", path);
            values.put("type", type);
            Log.e(LOG_TAG, "RemoteException: path=" + path);
            contentResolver.update(uri, values, null, null);
        }
    }

    /**
     * Chat syncing is always on; no account or mailbox setting is checked.
     */
    @Override
    public boolean isSyncEnabled() {
        return true;
    }

    @Override
    public void bindDataModelService() {
        // A new connection object replaces any earlier one without unbinding it, so each bind
        // should be paired with unbindDataModelService.
        serviceConnection = new ModelServiceConnection();
        // BIND_AUTO_CREATE starts the service if needed. dataModelService is set only later, by
        // the connection callback.
        // The service is the app's own: the intent names the package, as a service intent must.
        Intent i = new Intent("com.alibaba.aliedu.messagedatamodelservice");
        i.setPackage(context.getPackageName());
        context.bindService(i, serviceConnection, context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindDataModelService() {
        // Unbinding happens whenever a bind was requested, whether or not the connection was
        // established.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            // Both fields are cleared, so addToMessageModel falls back to the proxy and a second
            // unbind does nothing.
            serviceConnection = null;
            dataModelService = null;
        }
    }

    /**
     * Writes content to a file named by msgId in the app's external cache directory, overwriting
     * any earlier file, and returns its absolute path. It returns null when content is null or
     * when an exception inside the try occurs.
     */
    private String writeContentToFile(String content, long msgId) {

        if (content != null) {
            String path = context.getExternalCacheDir().getAbsolutePath() + "/" + Long.toString(msgId);
            File file = null;
            FileOutputStream out = null;
            BufferedOutputStream bos = null;
            // getBytes() without a charset uses the platform default encoding, so the file can
            // hold more bytes than content.length() for non-ASCII text.
            byte buff[] = content.getBytes();
            try {
                file = new File(path);
                out = new FileOutputStream(file);
                bos = new BufferedOutputStream(out);
                bos.write(buff);
                // The return value is computed before finally closes the buffered stream, and
                // close() flushes the bytes. A failure in close is logged and the path is still
                // returned.
                return path;
            } catch (Exception e) {
                Log.e(LOG_TAG, "saveContentToFile Exception:" + e.toString());
                return null;
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "saveContentToFile Exception finally:" + e.toString());
                }
            }
        } else {
            Log.e(LOG_TAG, "saveContentToFile content is null");
        }
        return null;
    }

    /**
     * Used in log lines, such as the "sync, sending Chat syncKey: ..." line in syncMessages.
     */
    @Override
    public String getTypeName() {
        return "Chat";
    }

    /**
     * Appends one delete per id in pendingDeleteIds against the deleted shadow table and one per
     * id in pendingRemoveIds against the updated shadow table, each addressed by row id. The lists
     * are not cleared here; collectDeletedMessages and sendLocalChanges clear them on their next
     * run.
     */
    private void addPendingDeletes(ArrayList<ContentProviderOperation> operationList) {
        for (Long id : pendingDeleteIds) {
            ContentProviderOperation contentProviderOperation =
                    ContentProviderOperation.newDelete(ContentUris.withAppendedId(EmailContent.EmailMessage.DELETED_CONTENT_URI, id))
                            .build();
            operationList.add(contentProviderOperation);
        }
        for (Long id : pendingRemoveIds) {
            ContentProviderOperation contentProviderOperation =
                    ContentProviderOperation.newDelete(ContentUris.withAppendedId(EmailContent.EmailMessage.UPDATED_CONTENT_URI, id))
                            .build();
            operationList.add(contentProviderOperation);
        }
    }

    /**
     * Applies the shadow-row deletes gathered during sendLocalChanges as one batch. With both
     * lists empty, an empty batch is still applied, and batch failures are ignored.
     */
    @Override
    public void flushPendingDeletes() {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        if (!pendingDeleteIds.isEmpty() || !pendingRemoveIds.isEmpty()){
            addPendingDeletes(operationList);
        }
        try {
            context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", operationList);
        }catch (RemoteException e){

        }catch (OperationApplicationException e){

        }
    }

    /**
     * Helper method for simple two-digit formatting, always with leading 0
     * @param value the value to be formatted
     * @return a two digit number, always with leading 0
     */
    private String twoDigits(int value) {
        // formatUtcTimestamp passes values from 0 to 59 and never negative ones. Single digits
        // therefore get a leading '0' plus the digit character value + '0', so 7 becomes "07",
        // while 12 goes through Integer.toString.
        if (value < 10) {
            char lead = '0';
            return "" + lead + (char) (value + '0');
        } else
            return Integer.toString(value);
    }

    /**
     * Generate a formatted date String based on a given Calendar instance
     * @param c the calendar instance used to generate the date
     * @return formatted date String
     */
    public String formatUtcTimestamp(Calendar c) {
        String dateString;
        // Calendar.MONTH is zero-based, hence the + 1. Milliseconds are always ".000", and "Z" is
        // appended without converting the calendar's zone, so the calendar must already be in UTC.
        // For example, month field 2, day 5, hour 9, minute 4 and second 7 give
        // "-03-05T09:04:07.000Z" after the year, which is not padded.
        dateString = c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-"
                + twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "T" + twoDigits(c.get(Calendar.HOUR_OF_DAY))
                + ":" + twoDigits(c.get(Calendar.MINUTE)) + ":" + twoDigits(c.get(Calendar.SECOND))
                + ".000Z";
        return dateString;
    }

    /**
     * Sends the whole list in one update request with the stored access token. It returns false
     * only when the request throws URISyntaxException or IOException, after reporting no more data
     * and sync status 1. A null or empty list returns true without a request.
     */
    private boolean uploadChanges(List<Mail> changedMails) {
        if (changedMails != null && !changedMails.isEmpty()){
            for (Mail mail : changedMails){
                syncCallback.log(new String[]{"upload mail action = "+mail.action+", itemId = "+mail.itemId});
            }
            MailService2 mailService2 = SyncApiManager.getInstance().getMailService();
            String accessToken = Account.getAccessToken(context);
            UpdateMailRequestEntity requestEntity = new UpdateMailRequestEntity();
            requestEntity.addMailList(changedMails);
            UpdateMailResponseEntity responseEntity = null;
            try {
                responseEntity = mailService2.updateMail(accessToken, requestEntity);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                LogUtil.logException(e);
                syncCallback.log("Exception e = "+e.getMessage());
                syncCallback.setMoreAvailable(false);
                syncCallback.setSyncStatus(1);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.logException(e);
                syncCallback.log("Exception e = "+e.getMessage());
                syncCallback.setMoreAvailable(false);
                syncCallback.setSyncStatus(1);
                return false;
            }
            // Only status 1 runs cleanupLocalChanges. Any other status, or a null response, leaves
            // the shadow rows alone and still returns true, so sendLocalChanges goes on to the
            // next chunk.
            if (responseEntity != null
                    && responseEntity.status == 1){
                LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiChatSyncAdapter", "chat, clean up from local changes");
                cleanupLocalChanges(changedMails);
                return true;
            }else {
                LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiChatSyncAdapter", "chat, sendlocalchanges failes"
                        + ", status = "+(responseEntity != null ? String.valueOf(responseEntity.status) : "null"));
                return true;
            }
        }
        return true;
    }

    /**
     * Builds one delete per uploaded Mail: ACTION_DELETE removes the deleted shadow row and action
     * 5 the updated shadow row. Both are selected by server id, so every shadow row with that id
     * goes; other actions add nothing. Batch failures are only printed.
     */
    private void cleanupLocalChanges(List<Mail> changedMails) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        for (Mail m : changedMails){
            if (ACTION_DELETE == m.action){
                ContentProviderOperation contentProviderOperation =
                        ContentProviderOperation.newDelete(EmailContent.EmailMessage.DELETED_CONTENT_URI)
                                .withSelection("syncServerId=?", new String[] {m.itemId})
                                .build();
                operationList.add(contentProviderOperation);
            }else if (5 == m.action){
                ContentProviderOperation contentProviderOperation =
                        ContentProviderOperation.newDelete(EmailContent.EmailMessage.UPDATED_CONTENT_URI)
                                .withSelection("syncServerId=?", new String[] {m.itemId})
                                .build();
                operationList.add(contentProviderOperation);
            }
        }
        try {
            context.getContentResolver().applyBatch("com.alibaba.aliedu.provider", operationList);
        }catch (RemoteException e){
            e.printStackTrace();
        }catch (OperationApplicationException e){
            e.printStackTrace();
        }
    }

    /**
     * Publishes the binder as dataModelService on connect and clears it on disconnect;
     * addToMessageModel checks the field for null on every call.
     */
    private class ModelServiceConnection implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            dataModelService = IMessageDataModelService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            dataModelService = null;
        }
    }

    /**
     * Fetches chats older than params.oldestItemId. The callback is cast to LoadMoreParams without
     * a check, so it must be one. The mailbox is restored from params.mailboxId only when none is
     * set. Every exception, including those from applying the response, is printed and swallowed.
     */
    @Override
    public void loadMore(PushCallback callback) {
        LoadMoreParams params = (LoadMoreParams) callback;
        if (mailbox == null) {
            mailbox = Mailbox.restoreMailboxWithId(context, params.mailboxId);
        }
        // params.count takes the window-size slot. The second slot, which syncMessages fills with
        // the sync key, is empty here.
        SyncMailboxBaseRequest requestBase = new SyncMailboxBaseRequest(
                params.count,"",
                FOLDER_TYPE_CHAT, 9, 15);
        // Summary size is 50 here as in syncMessages, while the support value is 0 here and 2
        // there.
        requestBase.setSummarySize(50);
        requestBase.setSupport(0);
        requestBase.setOldestItemId(params.oldestItemId);
        LoadMoreChatsRequestEntity requestEntity = new LoadMoreChatsRequestEntity(requestBase);
        try {
            LoadMoreChatsResponseEntity responseEntity = SyncApiManager.getInstance().getMailService().
                    loadMoreChats(Account.getAccessToken(context), requestEntity);
            // 50 is the first batch size, and applyLoadMoreResponse halves it on failure.
            applyLoadMoreResponse(responseEntity, 50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the fetched older chats under the callback's sync lock. A message whose server id
     * already exists updates that row; otherwise it is inserted, except that in a sent mailbox a
     * row matching its message id is left as is. Operations are applied each time notifySize of
     * them accumulate, and new messages go to the data model unless the mailbox is a short-message
     * outbox. On any exception the whole response is replayed with half the batch size.
     */
    public void applyLoadMoreResponse(LoadMoreChatsResponseEntity entity, int notifySize) throws Exception {
        if (!entity.isValideResponse()) {
            syncCallback.log("parserLoadMoreResponseEntity error response for net exception");
            return;
        }
        List<EmailMessage> messages = parseLoadMoreMessages(entity);
        List<EmailMessage> existingMessages = new ArrayList<EmailMessage>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // This method and applySyncResponse both synchronize on the object returned by getSyncLock
        // while writing.
        Object lockObject = syncCallback.getSyncLock();
        synchronized (lockObject) {
            try {
                for (EmailMessage email : messages) {

                    EmailMessage existingMessage = EmailMessage.restoreMessageWithServerId(context, email.mServerId);
                    if (existingMessage == null) {
                        // In a sent mailbox, a message with no server-id match may still exist
                        // under its message id in this mailbox. Such a match goes into
                        // existingMessages and is neither written nor sent to the data model.
                        if (mailbox.mType == Mailbox.TYPE_SENT) {
                            if (email.mMessageId != null && !TextUtils.isEmpty(email.mMessageId)) {
                                existingMessage = EmailMessage.restoreMessageWithMessageId(context,
                                        email.mMessageId, mailbox.mId);
                            }
                            if (existingMessage != null) {
                                existingMessages.add(email);
                            } else {
                                email.addSaveOps(operations);
                            }
                        } else {
                            email.addSaveOps(operations);
                        }
                    } else {
                        // For an existing row every converted column is overwritten, but flags are
                        // OR-ed so bits set locally survive. For example, local flags binary 0101
                        // and server flags 0010 give 0111.
                        ContentValues cv = email.toContentValues();
                        cv.put("flags",
                                existingMessage.mFlags
                                        | email.mFlags);
                        operations.add(ContentProviderOperation
                                .newUpdate(
                                        ContentUris.withAppendedId(EmailMessage.CONTENT_URI, existingMessage.mId))
                                .withValues(cv).build());

                    }

                    // Once notifySize operations accumulate they are applied and cleared. With
                    // notifySize 50 and 120 one-operation messages, batches of 50 and 50 go here
                    // and the last 20 after the loop.
                    if (operations.size() >= notifySize) {
                        contentResolver.applyBatch("com.alibaba.aliedu.provider",
                                operations);
                        operations.clear();
                    }
                }
                // Messages recorded in existingMessages are left out of the data model push.
                if (mailbox.mType!=Mailbox.TYPE_SHORTMESSAGE_OUTBOX) {
                    List<ShortMessage> messageList = new ArrayList<ShortMessage>();
                    for (EmailMessage emailMessage : messages) {
                        if (!existingMessages.contains(emailMessage)) {
                            messageList.add(new ShortMessage(emailMessage));
                        }
                    }
                    LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiChatSyncAdapter", "parseLoadMore chat new message size = " + messageList.size());
                    // The data model is updated before the last provider batch below is applied.
                    addToMessageModel(messageList);
                }
                if (operations.size() > 0) {
                    contentResolver.applyBatch("com.alibaba.aliedu.provider", operations);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG,
                        "Transaction failed on fetched message; retrying...");
                // Halving from 50 gives 25, 12, 6 and 3, then 1, at which point the exception is
                // rethrown instead of retried. The replay starts again from the first message, so
                // batches applied before the failure run again.
                int newNotifySize = notifySize / 2;
                if (newNotifySize == 0 || newNotifySize == 1) {
                    Log.e(LOG_TAG,
                            "Transaction failed applying batch. smallest possible batch.");
                    throw e;
                }
                // The recursive call runs while the lock is held; Java monitors are reentrant, so
                // it reacquires the lock without blocking.
                applyLoadMoreResponse(entity, newNotifySize);
            }
        }


    }
    /**
     * Hands the messages to the data model with code 3 and flag true, the same code
     * applySyncResponse passes to clear(). If the bound service throws anything, the field is
     * cleared and the same call goes through MessageDataModelServiceProxy, whose RemoteException
     * reaches the caller.
     */
    private void addToMessageModel(List<ShortMessage> messageList) throws RemoteException {
        syncCallback.log(new String[] {"chat addConversation2Model size = "
                + messageList.size()});
        if (dataModelService != null) {
            try {
                dataModelService.addMessages(messageList,
                        3, true);
            } catch (Exception e) {
                syncCallback.log("chat, catch Exception, use MessageDataModelServiceProxy");
                dataModelService = null;
                MessageDataModelServiceProxy
                        .getMessageDataModelService()
                        .addMessages(messageList,
                                3, true);
            }
        } else {
            MessageDataModelServiceProxy
                    .getMessageDataModelService().addMessages(messageList,
                            3, true);
        }
    }

    /**
     * Runs one sync round. It sends the stored sync key with a window taken from the mailbox
     * lookback and a page size from getPageSize, applies the response, and reports more-available
     * and status to the sync callback. When no more data is available, the stored syncInterval may
     * move to another negative code. Any exception stores syncInterval -2 and reports no more data
     * and status 1.
     */
    @Override
    public void syncMessages() {
        LogUtil.log("MESSAGE_PUSH_NOTIFY_" + getClass().getSimpleName(),"chat message sync");
        MailService2 mailService2 = SyncApiManager.getInstance().getMailService();
        String accessToken = Account.getAccessToken(context);
        // If getSyncKey throws, the request goes out with the initial value "0".
        String syncKey = "0";
        try {
            syncKey = getSyncKey();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unset sync window (the mailbox's lookback) falls back to "10".
        String windowSize = mailbox.mSyncLookback <= 0 ? "10" : String.valueOf(mailbox.mSyncLookback);
        int getCount = getPageSize();
        SyncMailboxBaseRequest requestBase = new SyncMailboxBaseRequest(
                windowSize, syncKey,
                FOLDER_TYPE_CHAT,getCount,20);
        requestBase.setSummarySize(50);
        requestBase.setSupport(2);
        log("sync, sending ", getTypeName(), " syncKey: ", syncKey);
        SyncChatRequestEntity requestEntity = new SyncChatRequestEntity(requestBase);
        try {
            SyncChatResponseEntity responseEntity =
                    mailService2.syncChat(accessToken, requestEntity);
            // applySyncResponse returns false for an invalid response, a result code other than
            // 200, or an unchanged sync key, so all of those take the no-more path below.
            boolean moreAvailable = applySyncResponse(responseEntity, 50);
            if (!moreAvailable) {
                syncCallback.setSyncStatus(0);
            }
            if (!moreAvailable) {
                // The mailbox is reloaded from the provider so the syncInterval check sees the
                // stored value, not the copy held in this.mailbox.
                Mailbox mailbox = Mailbox
                        .restoreMailboxWithId(context, this.mailbox.mId);
                ContentValues cv = new ContentValues();
                boolean change = true;

                // After an invalid response the stored syncInterval is left unchanged.
                if (!responseEntity.isValideResponse()) {
                    syncCallback.log(
                            "chat sync error response, dont change sync interval for next sync");
                    change = false;
                } else {
                    // Interval transitions: -2 becomes -3, and -4 becomes -2 and forces
                    // moreAvailable true, so another round is requested. Any other value sets
                    // change to false, so the value put into cv is never written.
                    int syncInterval = mailbox.mSyncInterval;
                    if (-2 == syncInterval) {
                        syncInterval = -3;
                    } else if (-4 == syncInterval){
                        syncInterval = -2;
                        moreAvailable = true;
                    } else {
                        change = false;
                    }
                    log("chat Changing mailbox syncInterval = "
                            + syncInterval);
                    cv.put(
                            "syncInterval", syncInterval);
                }
                if (change) {
                    contentResolver.update(ContentUris
                            .withAppendedId(
                                    Mailbox.CONTENT_URI, this.mailbox.mId), cv, null,
                            null);
                }
            }
            // Reached only without an exception. In the -4 case this reports true even though the
            // server returned no more data.
            syncCallback.setMoreAvailable(moreAvailable);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            LogUtil.logException(e);

            // On a URI failure the stored syncInterval becomes -2 whatever its earlier value; the
            // two catches below do the same.
            ContentValues cv = new ContentValues();
            cv.put("syncInterval", -2);
            contentResolver.update(ContentUris
                    .withAppendedId(
                            Mailbox.CONTENT_URI, this.mailbox.mId), cv, null,
                    null);
            syncCallback.log("URISyntaxException e = "+e.getMessage());
            syncCallback.setMoreAvailable(false);
            syncCallback.setSyncStatus(1);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.logException(e);

            ContentValues cv = new ContentValues();
            cv.put("syncInterval", -2);
            contentResolver.update(ContentUris
                    .withAppendedId(
                            Mailbox.CONTENT_URI, this.mailbox.mId), cv, null,
                    null);
            syncCallback.setMoreAvailable(false);
            syncCallback.log("IOException e = "+e.getMessage());
            syncCallback.setSyncStatus(1);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logException(e);

            ContentValues cv = new ContentValues();
            cv.put("syncInterval", -2);
            contentResolver.update(ContentUris
                    .withAppendedId(
                            Mailbox.CONTENT_URI, this.mailbox.mId), cv, null,
                    null);
            syncCallback.log("Exception e = "+e.getMessage());
            syncCallback.setMoreAvailable(false);
            syncCallback.setSyncStatus(1);
        }
    }

    /**
     * Applies one sync response and returns the server's more flag. It returns false when the
     * response is invalid, the result code is not 200, or the sync key equals the stored one, in
     * which case nothing is written. The new key and oldest server id are written in the final
     * batch, after deletions, read changes, updates and additions. On failure both are restored in
     * memory and the whole response is replayed with half the batch size.
     */
    public boolean applySyncResponse(SyncChatResponseEntity entity, int notifySize) throws Exception {
        if (!entity.isValideResponse()) {
            syncCallback.log("parserResponseEntity error response for syncKey is null");
            return false;
        }
        if (entity.resutCode != 200) {
            syncCallback.log(
                    "chat sync failed, result code = "
                            + entity.resutCode +", msg = "+entity.resultMsg);
            return false;
        }
        boolean moreAvailable = entity.getMore();
        // Status 2 removes this mailbox's messages, shadow rows and attachment files through
        // clearLocalData and clears data model code 3. A RemoteException from clear is only
        // printed.
        if (entity.status == 2) {
            syncCallback.log("Bad sync key; RESET and delete data");

            LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiChatSyncAdapter",
                    " force full sync is needed, token bad sync key");
            clearLocalData();
            try {
                MessageDataModelServiceProxy.getMessageDataModelService().clear(
                        3);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        log(
                "chat, parserResponseEntity from server syncKey = "
                        + entity.syncKey + ", origin syncKey = "
                        + mailbox.mSyncKey);
        LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiChatSyncAdapter",
                "chat, parserResponseEntity from server syncKey = "
                        + entity.syncKey + ", origin syncKey = "
                        + mailbox.mSyncKey);
        // An unchanged sync key skips all writes and returns false, even when status 2 has just
        // cleared local data.
        if (!entity.syncKey.equals(mailbox.mSyncKey)) {
            // The previous values let the catch block roll the in-memory mailbox back. Without the
            // rollback, the replay would find the new key equal to the stored one and skip
            // everything.
            String previousSyncKey = mailbox.mSyncKey;
            String previousOldestServerId = mailbox.mMessageOldestServerId;
            mailbox.mSyncKey = entity.syncKey;
            // A null oldest server id in the response keeps the stored one.
            if (entity.messageOldestServerId != null) {
                mailbox.mMessageOldestServerId = entity.messageOldestServerId;
            }
            List<EmailMessage> messages = parseSyncMessages(entity);
            List<EmailMessage> existingMessages = new ArrayList<EmailMessage>();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ArrayList<Long> newMessageIds = new ArrayList<Long>();
            // chatList and htmlBodys hold full oversized text and HTML bodies keyed by server id.
            // chatDetails and htmlDetails are keyed by local message id for saveBodyFile.
            HashMap<String, String> chatList = new HashMap<String, String>();
            HashMap<String, String> htmlBodys = new HashMap<String, String>();
            HashMap<Long, String> chatDetails = new HashMap<Long, String>();
            HashMap<Long, String> htmlDetails = new HashMap<Long, String>();
            Object lockObject = syncCallback.getSyncLock();
            synchronized (lockObject) {
                try {
                    // Each server deletion is looked up by server id, removed from the data model
                    // at once, and queued as a provider delete; ids with no local row are only
                    // logged.
                    List<com.alibaba.aliedu.push.syncapi.entity.Mail> deletedMails = entity.getDeletedMails();
                    if (deletedMails != null){
                        for (com.alibaba.aliedu.push.syncapi.entity.Mail mail : deletedMails){
                            String serverId = mail.itemId;
                            EmailMessage simplyDeleteEmail =
                                    EmailMessage.restoreMessageWithServerId(context, serverId);
                            if (simplyDeleteEmail == null) {
                                log(new String[]{this.mailbox.mDisplayName,
                                        " deleting: msg is not fond in local db: serverId = "
                                                + mail.itemId});
                                continue;
                            }
                            int type = simplyDeleteEmail.mMessageType;
                            MessageDataModelServiceProxy.getMessageDataModelService()
                                    .reomveMessage(
                                            serverId, type);
                            log(new String[]{
                                    "delete chat for serverId = "
                                            + simplyDeleteEmail.mServerId
                                            + ", snippet = "
                                            + simplyDeleteEmail.mSnippet
                                            + ", timeStamp = "
                                            + simplyDeleteEmail.mTimeStamp});
                            ContentProviderOperation contentProviderOperation = ContentProviderOperation
                                    .newDelete(
                                            ContentUris
                                                    .withAppendedId(
                                                            EmailMessage.CONTENT_URI,
                                                            simplyDeleteEmail.mId))
                                    .build();
                            operations.add(contentProviderOperation);
                            // Attachment files are deleted immediately, outside the batch, so they
                            // are gone even if the batch later fails.
                            AttachmentUris.deleteAttachmentsForMessage(context,
                                    account.mId, simplyDeleteEmail.mId);
                            if (operations.size() >= notifySize) {
                                contentResolver.applyBatch(
                                        "com.alibaba.aliedu.provider", operations);
                                operations.clear();
                            }
                        }
                    }
                    if (deletedMails != null) {
                        deletedMails.clear();
                    }

                    // Each read-flag change from the server updates flagRead by local row id and
                    // tells the data model 1 or 0 with the message's stored type.
                    List<com.alibaba.aliedu.push.syncapi.entity.Mail> changedReadMails = entity.getChangeReadMails();
                    if (changedReadMails != null && !changedReadMails.isEmpty()){
                        for (com.alibaba.aliedu.push.syncapi.entity.Mail mail:changedReadMails){
                            EmailMessage readChangeMail =
                                    EmailMessage.restoreMessageWithServerId(context, mail.itemId);
                            if (readChangeMail == null) {//没有这封邮件
                                log(new String[]{this.mailbox.mDisplayName,
                                        " changedReadMails: msg is not fond in local db: serverId = "
                                                + mail.itemId});
                                continue;
                            }
                            ContentValues cv = new ContentValues();
                            readChangeMail.mFlagRead = mail.read;
                            cv.put("flagRead", Boolean.valueOf(mail.read));
                            ContentProviderOperation contentProviderOperation = ContentProviderOperation
                                    .newUpdate(
                                            ContentUris
                                                    .withAppendedId(
                                                            EmailContent.EmailMessage.CONTENT_URI,
                                                            readChangeMail.mId))
                                    .withValues(cv).build();
                            operations.add(contentProviderOperation);
                            MessageDataModelServiceProxy.getMessageDataModelService()
                                    .
                                            modifyMessageReadFlag(readChangeMail.mServerId,
                                                    readChangeMail.mFlagRead?
                                                            1 : 0,
                                                    readChangeMail.mMessageType, true);
                            if (operations.size() >= notifySize) {
                                contentResolver.applyBatch("com.alibaba.aliedu.provider", operations);
                                operations.clear();
                            }
                        }
                        changedReadMails.clear();
                    }

                    // convertMailUpdate leaves empty strings and zero numbers unset. The HTML
                    // body, loaded flag, read flag and flags are always assigned, so those columns
                    // are overwritten by any update that reaches the provider.
                    List<com.alibaba.aliedu.push.syncapi.entity.Mail> changeMails = entity.getChangeMails();
                    if (changeMails != null){
                        for (com.alibaba.aliedu.push.syncapi.entity.Mail mail:changeMails){
                            EmailMessage changeMail =
                                    EmailMessage.restoreMessageWithServerId(context, mail.itemId);
                            if (changeMail == null) {//没有这封邮件
                                log(new String[]{this.mailbox.mDisplayName,
                                        " getChangeMails:  msg is not fond : serverId = "
                                                + mail.itemId});
                                continue;
                            }
                            EmailMessage changedEmail = convertMailUpdate(mail);
                            ContentValues cv = changedEmail!=null?changedEmail.toContentValues():null;
                            if (cv!=null && cv.size()>0){
                                ContentProviderOperation contentProviderOperation = ContentProviderOperation
                                        .newUpdate(
                                                ContentUris
                                                        .withAppendedId(
                                                                EmailContent.EmailMessage.CONTENT_URI,
                                                                changeMail.mId))
                                        .withValues(cv).build();
                                operations.add(contentProviderOperation);
                            }
                            // The data model read flag follows the converted update whether or not
                            // a provider update was queued.
                            MessageDataModelServiceProxy.getMessageDataModelService().
                                            modifyMessageReadFlag(changeMail.mServerId, changedEmail.mFlagRead?
                                                    1 : 0,
                                            changedEmail.mMessageType, true);
                            if (operations.size() >= notifySize) {
                                contentResolver.applyBatch("com.alibaba.aliedu.provider", operations);
                                operations.clear();
                            }
                        }
                        changeMails.clear();
                    }

                    List<ShortMessage> messageList = new ArrayList<ShortMessage>();
                    for (EmailMessage email : messages) {
                        // Oversized bodies go to files; only a prefix is kept in the database
                        if (email.mText != null
                                && email.mText.length() > MAX_INLINE_BODY_LENGTH) {
                            chatList.put(email.mServerId, email.mText);
                            // Only the first 512 characters stay in the row, and saveBodyFiles
                            // writes the full body to a file after the final batch. For a
                            // 150,000-character text body, 150,000 > 102,400, so the map gets all
                            // 150,000 characters and the row gets 512.
                            email.mText = email.mText.substring(0,512);
                        }
                        if (email.mHtml != null
                                && email.mHtml.length() > MAX_INLINE_BODY_LENGTH) {
                            htmlBodys.put(email.mServerId, email.mHtml);
                            email.mHtml = email.mHtml.substring(0,512);
                        }
                        // A row with the same server id is updated in place with flags OR-ed, as
                        // in applyLoadMoreResponse.
                        EmailMessage existingMessage = EmailMessage.restoreMessageWithServerId(context, email.mServerId);
                        if (existingMessage == null) {
                            log(new String[]{this.mailbox.mDisplayName,
                                    " add: msg is not fond in local db: serverId = "
                                            + email.mServerId
                                            + " Mailbox name ="
                                            + this.mailbox.mDisplayName});
                            // In a sent mailbox a match by message id is updated in place and
                            // pushed to the data model with updateMessage. It is recorded in
                            // existingMessages so it is not also added as a new message.
                            if (mailbox.mType == Mailbox.TYPE_SENT){

                                if (email.mMessageId != null && !TextUtils.isEmpty(email.mMessageId)) {
                                    existingMessage = EmailMessage.restoreMessageWithMessageId(context,
                                            email.mMessageId, this.mailbox.mId);
                                }
                                if (existingMessage != null){
                                    log(new String[]{mailbox.mDisplayName, " add: msg is fond in local db: "
                                            + "messageId = " + email.mMessageId});
                                    ContentValues cv = email.toContentValues();
                                    cv.put("flags", existingMessage.mFlags | email.mFlags);
                                    ContentProviderOperation contentProviderOperation = ContentProviderOperation
                                            .newUpdate(ContentUris.withAppendedId(
                                                    EmailMessage.CONTENT_URI,existingMessage.mId))
                                            .withValues(cv).build();
                                    operations.add(contentProviderOperation);
                                    MessageDataModelServiceProxy.getMessageDataModelService()
                                            .updateMessage(
                                                    existingMessage.mServerId,
                                                    new ShortMessage(email), true);
                                    existingMessages.add(email);
                                } else {
                                    email.addSaveOps(operations);
                                }
                            } else {
                                // Otherwise, a row whose message id and server id both equal the
                                // incoming message id is deleted and the message is inserted
                                // fresh. Before that, the stored row's attachment locations are
                                // copied onto the incoming attachments by position.
                                Cursor cursor = null;
                                try {
                                    if (email.mMessageId != null) {
                                        cursor = contentResolver.query(
                                                EmailMessage.CONTENT_URI,
                                                new String[]{"_id"},
                                                "messageId=? AND syncServerId=?",
                                                new String[]{email.mMessageId, email.mMessageId},
                                                null);
                                    }
                                    if (cursor != null && cursor.moveToNext()) {
                                        existingMessage = EmailMessage.restoreMessageWithServerId(context, email.mMessageId);
                                        if (existingMessage != null) {
                                            EmailContent.Attachment[] existingAttachments =
                                                    EmailContent.Attachment.restoreAttachmentsWithMessageId(context, existingMessage.mId);
                                            List<EmailContent.Attachment> remoteAttachments = email.mAttachments;

                                            // The copy indexes email.mAttachments with every
                                            // stored attachment position, so the incoming list
                                            // must be non-null and at least as long as the stored
                                            // one.
                                            for (int i = 0, n = existingAttachments.length; i < n; i++) {
                                                remoteAttachments.get(i).mLocation = existingAttachments[i].mLocation;
                                            }
                                        }

                                        ContentProviderOperation contentProviderOperation = ContentProviderOperation
                                                .newDelete(
                                                        ContentUris
                                                                .withAppendedId(
                                                                        EmailMessage.CONTENT_URI,
                                                                        cursor.getLong(0)))
                                                .build();
                                        operations.add(contentProviderOperation);
                                    }
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                                // The insert is queued after the delete, and the batch is only
                                // applied at the end of this iteration, so both land in the same
                                // batch with the old row removed first.
                                email.addSaveOps(operations);
                            }
                        } else {
                            ContentValues cv = email.toContentValues();
                            cv.put("flags",
                                    existingMessage.mFlags
                                            | email.mFlags);
                            operations.add(ContentProviderOperation
                                    .newUpdate(
                                            ContentUris.withAppendedId(EmailMessage.CONTENT_URI, existingMessage.mId))
                                    .withValues(cv).build());

                        }
                        // New messages go to the data model in groups of 10. A copy is handed
                        // over, so clearing messageList does not change the list that was passed.
                        if (this.mailbox.mType != Mailbox.TYPE_SHORTMESSAGE_OUTBOX&&!existingMessages.contains(
                                email)) {
                            messageList.add(new ShortMessage(email));

                            if (messageList.size()>=10) {
                                ArrayList<ShortMessage> shortMessages = new ArrayList<ShortMessage>();
                                shortMessages.addAll(messageList);
                                addToMessageModel(shortMessages);
                                messageList.clear();
                            }

                        }
                        if (operations.size() >= notifySize) {
                            contentResolver.applyBatch("com.alibaba.aliedu.provider",
                                    operations);
                            operations.clear();
                        }
                    }
                    // The sync key and oldest server id are written in the same final batch as the
                    // remaining message operations, so they are stored only if that batch
                    // succeeds.
                    ContentValues cv = new ContentValues();
                    cv.put("syncKey", mailbox.mSyncKey);
                    cv.put("messageOldestServerId", mailbox.mMessageOldestServerId);
                    operations.add(ContentProviderOperation
                            .newUpdate(
                                    ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailbox.mId))
                            .withValues(cv).build());
                    // The last group of fewer than 10 new messages reaches the data model before
                    // the final batch is applied.
                    if (this.mailbox.mType != Mailbox.TYPE_SHORTMESSAGE_OUTBOX && !messageList.isEmpty()) {
                        addToMessageModel(messageList);
                    }
                    contentResolver.applyBatch("com.alibaba.aliedu.provider",
                            operations);
                    log(this.mailbox.mDisplayName, " SyncKey saved as: ",
                            this.mailbox.mSyncKey);
                    // Bodies are written to files only after the final batch, because
                    // saveBodyFiles finds local ids by server id, and inserted rows exist only
                    // once the batch is applied.
                    if (!htmlBodys.isEmpty()) {
                        saveBodyFiles(htmlBodys, "Html");
                        htmlBodys.clear();
                    }
                    if (!chatList.isEmpty()) {
                        saveBodyFiles(chatList, "Text");
                        chatList.clear();
                    }
                    // For each id in newMessageIds, any stored body details are saved and the push
                    // callback is told status 0 for that message.
                    for (Long dbMessageId : newMessageIds) {
                        if(!htmlDetails.isEmpty()) {
                            saveBodyFile(htmlDetails, dbMessageId,
                                    "Html");
                        }
                        if (!chatDetails.isEmpty()) {
                            saveBodyFile(chatDetails, dbMessageId,
                                    "Text");
                        }
                        MailPushService.getCallback().loadMessageStatus(dbMessageId, 0);
                    }
                    if (!htmlDetails.isEmpty()) {
                        htmlDetails.clear();
                    }
                    if (!chatDetails.isEmpty()) {
                        chatDetails.clear();
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG,
                            "Transaction failed on fetched message; retrying...");
                    // Restoring the key makes the replay see a changed sync key again. The replay
                    // starts from the first deletion, so data model calls and batches that ran
                    // before the failure run again.
                    mailbox.mSyncKey = previousSyncKey;
                    mailbox.mMessageOldestServerId = previousOldestServerId;
                    int newNotifySize = notifySize / 2;
                    if (newNotifySize == 0 || newNotifySize == 1) {
                        Log.w(LOG_TAG,
                                "Transaction failed applying batch. smallest possible batch.");
                        throw e;
                    }
                    // Same halving as in applyLoadMoreResponse. The replay's return value is
                    // discarded, and moreAvailable from the first pass is returned.
                    applySyncResponse(entity, newNotifySize);
                }
            }
            return moreAvailable;
        }
        return false;
    }
    /**
     * Converts each added item with convertMail in server order. A null list gives an empty
     * result, and a null item becomes a null entry.
     */
    private List<EmailMessage> parseLoadMoreMessages(LoadMoreChatsResponseEntity entity) {
        List<EmailMessage> messages = new ArrayList<EmailMessage>();
        List<Mail> addedMessages = entity.getAddedItems();
        if (addedMessages != null) {
            for (Mail addedMessage : addedMessages) {
                EmailMessage email = convertMail(addedMessage);
                messages.add(email);
            }
        }
        return messages;
    }
    /**
     * Same conversion for the sync response's added mails.
     */
    private List<EmailMessage> parseSyncMessages(SyncChatResponseEntity entity) {
        List<EmailMessage> messages = new ArrayList<EmailMessage>();
        List<com.alibaba.aliedu.push.syncapi.entity.Mail> addedMails = entity.getAddedMails();
        if (addedMails != null){
            for (com.alibaba.aliedu.push.syncapi.entity.Mail addedMail : addedMails){
                EmailMessage email = convertMail(addedMail);
                messages.add(email);
            }
        }
        return messages;
    }
    /**
     * Builds a new, unsaved EmailMessage for this account and mailbox from a server Mail. It
     * copies ids, subject, time, addresses, attachments and resources, the HTML body and flags.
     * mFlagLoaded is 1 exactly when the HTML body is non-empty, and null input gives null.
     */
    private EmailMessage convertMail(Mail mail) {
        if (mail == null){
            return null;
        }

        EmailMessage email = new EmailMessage();

        email.mServerId = mail.itemId;

        email.mAccountKey = mailbox.mAccountKey;
        email.mMailboxKey = mailbox.mId;

        email.mSubject = mail.subject;

        // For message type 6, the HTML body becomes the snippet and the URL is kept (as the
        // body json the service list opens).
        if (mail.messageType == 6){
            email.mSnippet = mail.bodyHTML;
            email.mBodyJson = mail.url;
        }else{
            email.mSnippet = mail.summary;
        }


        email.mTimeStamp = mail.date;

        email.mMessageId = mail.messageId;
        email.mReferItemId = mail.referItemId;
        email.mSessionId = mail.sessionId;
        email.mMessageType = mail.messageType;
        email.mContentType = mail.contentType;

        // Each address list is converted only when present, so a missing one leaves the
        // EmailMessage default.
        if (mail.from != null) {
            email.mFrom = MailConverter.toAddressString(mail.from);
        }
        if (mail.to != null) {
            email.mTo = MailConverter.toAddressString(mail.to);
        }
        if (mail.cc != null) {
            email.mCc = MailConverter.toAddressString(mail.cc);
        }
        if (mail.bcc != null) {
            email.mBcc = MailConverter.toAddressString(mail.bcc);
        }
        if (mail.replyTo != null) {
            email.mReplyTo = MailConverter.toAddressString(mail.replyTo);
        }
        // The account key comes from the adapter's account and the mailbox key from the mailbox.
        // Location, size, image size and voice fields come from the Attach.
        List<Attach> attachList = mail.attachList;
        if (attachList != null && !attachList.isEmpty()){
            email.mFlagAttachment = true;
            List<Attachment> attachments = new ArrayList<EmailContent.Attachment>();
            for (Attach attach : attachList){
                Attachment att = new Attachment();
                att.mAccountKey = account.mId;
                att.mAttachmentId = attach.id;
                att.mMailboxKey = mailbox.mId;
                att.mLocation = attach.tempLocation;
                att.mFileName = attach.name;
                att.mMimeType = MailConverter.getMimeType(attach.name);
                att.mSize = attach.size;
                att.mImageWidth = attach.width;
                att.mImageHeight = attach.height;
                att.mVoiceDuration = attach.duration;
                att.mVoiceVolumes = attach.volumes;
                attachments.add(att);
            }
            email.mAttachments = attachments;
        }
        // Resources are appended after any attachments built above, and unlike attachments they
        // also carry a content id. With 2 attachments and 3 resources, mAttachments ends with 5
        // entries, the resources at indexes 2 to 4.
        List<Attach> resourceList = mail.resourceList;
        if (resourceList != null && !resourceList.isEmpty()){
            email.mFlagAttachment = true;
            List<Attachment> attachments = new ArrayList<EmailContent.Attachment>();
            if (email.mAttachments != null) {
                attachments.addAll(email.mAttachments);
            }
            for (Attach attach : resourceList){
                Attachment att = new Attachment();
                att.mAccountKey = account.mId;
                att.mAttachmentId = attach.id;
                att.mMailboxKey = mailbox.mId;
                att.mLocation = attach.tempLocation;
                att.mContentId = attach.contentId;
                att.mFileName = attach.name;
                att.mMimeType = MailConverter.getMimeType(attach.name);
                att.mSize = attach.size;
                att.mImageWidth = attach.width;
                att.mImageHeight = attach.height;
                att.mVoiceDuration = attach.duration;
                att.mVoiceVolumes = attach.volumes;
                attachments.add(att);
            }
            email.mAttachments = attachments;
        }
        email.mHtml = mail.bodyHTML;
        if (!TextUtils.isEmpty(mail.bodyHTML)){
            email.mFlagLoaded = 1;
        }else{
            email.mFlagLoaded = 0;
        }
        email.mFlagRead = mail.read;
        email.mFlags = MailConverter.toFlags(mail);
        if (mail.calendar != null){
            email.mMeetingInfo = mail.calendar.getMeetingInfo();
        }

        return email;
    }

    /**
     * Builds an EmailMessage holding only the fields the update carries: strings are copied when
     * non-empty, and date, message type and content type when non-zero. HTML, loaded flag, read
     * flag and flags are always set, so an update without HTML gives a null body and loaded flag
     * 0.
     */
    private EmailMessage convertMailUpdate(Mail mail) {
        if (mail == null){
            return null;
        }

        EmailMessage email = new EmailMessage();
        if (!TextUtils.isEmpty(mail.itemId)){
            email.mServerId = mail.itemId;
        }

        email.mAccountKey = mailbox.mAccountKey;
        email.mMailboxKey = mailbox.mId;

        if (!TextUtils.isEmpty(mail.summary)){
            email.mSnippet = mail.summary;
        }
        if (!TextUtils.isEmpty(mail.subject)){
            email.mSubject = mail.subject;
        }

        // A date of 0 or less counts as absent and leaves the default.
        if (mail.date > 0){
            email.mTimeStamp = mail.date;
        }

        if (!TextUtils.isEmpty(mail.messageId)){
            email.mMessageId = mail.messageId;
        }
        if (!TextUtils.isEmpty(mail.referItemId)){
            email.mReferItemId = mail.referItemId;
        }
        if (!TextUtils.isEmpty(mail.sessionId)){
            email.mSessionId = mail.sessionId;
        }
        // A message type of 0 counts as absent, so an update cannot set the type to 0; the same
        // holds for content type below.
        if (mail.messageType != 0){
            email.mMessageType = mail.messageType;
        }

        if (mail.contentType != 0){
            email.mContentType = mail.contentType;
        }

        if (mail.from != null) {
            email.mFrom = MailConverter.toAddressString(mail.from);
        }
        if (mail.to != null) {
            email.mTo = MailConverter.toAddressString(mail.to);
        }
        if (mail.cc != null) {
            email.mCc = MailConverter.toAddressString(mail.cc);
        }
        if (mail.bcc != null) {
            email.mBcc = MailConverter.toAddressString(mail.bcc);
        }
        if (mail.replyTo != null) {
            email.mReplyTo = MailConverter.toAddressString(mail.replyTo);
        }
        List<Attach> attachList = mail.attachList;
        if (attachList != null && !attachList.isEmpty()){
            email.mFlagAttachment = true;
            List<Attachment> attachments = new ArrayList<EmailContent.Attachment>();
            for (Attach attach : attachList){
                Attachment att = new Attachment();
                att.mAccountKey = account.mId;
                att.mAttachmentId = attach.id;
                att.mMailboxKey = mailbox.mId;
                att.mLocation = attach.tempLocation;
                att.mFileName = attach.name;
                att.mMimeType = MailConverter.getMimeType(attach.name);
                att.mSize = attach.size;
                att.mImageWidth = attach.width;
                att.mImageHeight = attach.height;
                att.mVoiceDuration = attach.duration;
                att.mVoiceVolumes = attach.volumes;
                attachments.add(att);
            }
            email.mAttachments = attachments;
        }
        List<Attach> resourceList = mail.resourceList;
        if (resourceList != null && !resourceList.isEmpty()){
            email.mFlagAttachment = true;
            List<Attachment> attachments = new ArrayList<EmailContent.Attachment>();
            if (email.mAttachments != null) {
                attachments.addAll(email.mAttachments);
            }
            for (Attach attach : resourceList){
                Attachment att = new Attachment();
                att.mAccountKey = account.mId;
                att.mAttachmentId = attach.id;
                att.mMailboxKey = mailbox.mId;
                att.mLocation = attach.tempLocation;
                att.mContentId = attach.contentId;
                att.mFileName = attach.name;
                att.mMimeType = MailConverter.getMimeType(attach.name);
                att.mSize = attach.size;
                att.mImageWidth = attach.width;
                att.mImageHeight = attach.height;
                att.mVoiceDuration = attach.duration;
                att.mVoiceVolumes = attach.volumes;
                attachments.add(att);
            }
            email.mAttachments = attachments;
        }
        email.mHtml = mail.bodyHTML;
        if (!TextUtils.isEmpty(mail.bodyHTML)){
            email.mFlagLoaded = 1;
        }else{
            email.mFlagLoaded = 0;
        }
        email.mFlagRead = mail.read;
        email.mFlags = MailConverter.toFlags(mail);
        if (mail.calendar != null){
            email.mMeetingInfo = mail.calendar.getMeetingInfo();
        }
        return email;
    }
    /**
     * Progress updates are ignored by this adapter.
     */
    @Override
    public void onProgressUpdate(Double aDouble, SyncListener listener, boolean updateRead) throws IOException {

    }

    /**
     * Downloads one message's full body by server id, stores its HTML in the local row with loaded
     * flag 1, and reports status 0 to the push callback. A response status other than 1 reports
     * status 2 instead. If the local row is gone, nothing is written or reported, and on network
     * or encoding exceptions, which are only printed, no status is reported.
     */
    @Override
    public void fetchMailBody(long messageId, String serverId) {
        MailService2 mailService2 = SyncApiManager.getInstance().getMailService();
        String accessToken = Account.getAccessToken(context);
        MailDetailRequestEntity requestEntity = new MailDetailRequestEntity(serverId,true);
        try {
            MailDetailReponseEntity responseEntity =
                    mailService2.getMailDetail(accessToken,requestEntity);
            if (responseEntity.status == 1){
                EmailMessage existingMessage = EmailMessage.restoreMessageWithId(context,messageId);
                if (existingMessage != null){
                    existingMessage.mHtml = responseEntity.mail.bodyHTML;
                    existingMessage.mFlagLoaded = 1;
                    existingMessage.update(context);
                    try {
                        MailPushService.getCallback().loadMessageStatus(messageId, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                try {
                    MailPushService.getCallback().loadMessageStatus(messageId, 2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes this mailbox's messages and the rows of both shadow tables, tells the sync callback,
     * and then removes the mailbox's attachment files. The mailbox row and its stored sync key are
     * not changed here.
     */
    @Override
    public void clearLocalData() {
        contentResolver.delete(EmailMessage.CONTENT_URI,
                "mailboxKey=" + mailbox.mId,
                null);
        contentResolver.delete(EmailMessage.DELETED_CONTENT_URI,
                "mailboxKey=" + mailbox.mId,
                null);
        contentResolver.delete(EmailMessage.UPDATED_CONTENT_URI,
                "mailboxKey=" + mailbox.mId,
                null);
        syncCallback.onLocalDataCleared();
        AttachmentUris.deleteAllMailboxAttachmentFiles(context, account.mId, mailbox.mId);
    }
}
