package com.alibaba.aliedu.push.adapter;

import android.content.ContentResolver;
import android.content.Context;

import com.alibaba.aliedu.push.EasSyncService;
import com.alibaba.aliedu.push.PushCallback;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;

/**
 * Base of the adapters that sync one mailbox type for EasSyncService: chat (81), notice (82) and
 * homework (84). EasSyncService drives it: performSyncAndGetStatus once, then per pass the queued
 * requests (processRequest), sendLocalChanges and syncMessages, and finishSync at the end.
 *
 * The three adapters were written with different names for the same hooks (isSyncEnabled /
 * isEnabled / supportsLocalChanges, syncMessages / performSync / syncNotices, ...). Each hook is
 * here under all of its names, every name handing on to the next, so whichever one an adapter
 * overrides is the one that runs. The service is kept under the three names the adapters use.
 */
public abstract class SyncAdapter {

    public Context context;
    public Mailbox mailbox;
    public Account account;
    public ContentResolver contentResolver;
    public ContentResolver resolver;
    public EasSyncService syncCallback;
    public EasSyncService syncService;
    public EasSyncService listener;

    public SyncAdapter(EasSyncService service) {
        context = service.context;
        mailbox = service.mailbox;
        account = service.account;
        contentResolver = context.getContentResolver();
        resolver = contentResolver;
        syncCallback = service;
        syncService = service;
        listener = service;
    }

    /**
     * The mailbox's sync key, "0" before its first sync.
     */
    public String getSyncKey() throws IOException {
        if (mailbox.mSyncKey == null) {
            userLog("Reset SyncKey to 0");
            mailbox.mSyncKey = "0";
        }
        return mailbox.mSyncKey;
    }

    /**
     * The filter type of a normal sync request: the mailbox's sync lookback (0, no time limit,
     * when it was never set). Load-more requests send 9 instead.
     */
    public int getSyncType() {
        return mailbox.mSyncLookback;
    }

    public int getPageSize() {
        return getSyncType();
    }

    public void log(String... parts) {
        syncCallback.log((Object[]) parts);
    }

    public void userLog(String... parts) {
        syncCallback.userLog((Object[]) parts);
    }

    /**
     * Starts a sync run: binds the message model service and returns the sync key ("0" before
     * the first sync).
     */
    public String performSyncAndGetStatus() throws IOException {
        bindDataModelService();
        return getSyncKey();
    }

    /**
     * Ends a sync run: after a run that ended well the uploaded deletions are cleaned up, then the
     * model service is released.
     */
    public void finishSync() {
        if (syncCallback.syncStatus == 0) {
            flushPendingDeletes();
        }
        unbindDataModelService();
    }

    /** A queued body fetch: loads the full body of messageId (server item serverId). */
    public void processRequest(long messageId, String serverId) {
        fetchMailBody(messageId, serverId);
    }

    /** A queued adapter request (older chats, notice replies). */
    public void processRequest(PushCallback request) {
        loadMore(request);
    }

    public abstract boolean sendLocalChanges() throws IOException;

    public abstract void fetchMailBody(long messageId, String serverId);

    // Sync one pass: syncMessages / performSync / syncNotices.

    public void syncMessages() {
        performSync();
    }

    public void performSync() {
        syncNotices();
    }

    public void syncNotices() {
    }

    // Whether the mailbox syncs at all: isEnabled / isSyncEnabled / supportsLocalChanges.

    public boolean isEnabled() {
        return isSyncEnabled();
    }

    public boolean isSyncEnabled() {
        return supportsLocalChanges();
    }

    public boolean supportsLocalChanges() {
        return true;
    }

    // Adapter requests: loadMore / setPushCallback / runSync.

    public void loadMore(PushCallback request) {
        setPushCallback(request);
    }

    public void setPushCallback(PushCallback request) {
        runSync(request);
    }

    public void runSync(PushCallback request) {
    }

    // Binding of the message model service: bindDataModelService / bindMessageService /
    // bindModelService, and the matching unbind calls.

    public void bindDataModelService() {
        bindMessageService();
    }

    public void bindMessageService() {
        bindModelService();
    }

    public void bindModelService() {
    }

    public void unbindDataModelService() {
        unbindMessageService();
    }

    public void unbindMessageService() {
        unbindModelService();
    }

    public void unbindModelService() {
    }

    // Clean-up of uploaded deletions: flushPendingDeletes / deleteFlaggedMessages.

    public void flushPendingDeletes() {
        deleteFlaggedMessages();
    }

    public void deleteFlaggedMessages() {
    }

    // Wiping the mailbox's local data after a bad sync key: clearLocalData / clearMailboxData.

    public void clearLocalData() {
        clearMailboxData();
    }

    public void clearMailboxData() {
    }

    // Name of the synced type, for the log: getTypeName / getSyncName.

    public String getTypeName() {
        return getSyncName();
    }

    public String getSyncName() {
        return getClass().getSimpleName();
    }

    // Progress of a sync answer being applied: onProgressUpdate / parseUpdate / onSyncComplete.
    // Nothing reports progress at present; the adapters leave these empty.

    public void onProgressUpdate(Double progress, SyncListener listener, boolean more) throws IOException {
        parseUpdate(progress, listener, more);
    }

    public void parseUpdate(Double progress, SyncListener listener, boolean more) throws IOException {
        onSyncComplete(progress, listener, more);
    }

    public void onSyncComplete(Double progress, SyncListener listener, boolean more) throws IOException {
    }

    /**
     * A queued attachment request. The adapters load attachments through loader.AttachmentLoader,
     * not through the queue, so none takes it up.
     */
    public void loadAttachment(long messageId, long attachmentId) {
    }
}
