/*
 * Runs sync for one mailbox and processes the requests queued against it. createServiceForMailbox
 * picks a subclass by mailbox type. run calls setupService to register the calling thread and
 * reload the account and mailbox, then chooses a SyncAdapter and hands it to runSyncLoop, which
 * drains requestQueue and repeats until a stop is requested, connectivity is lost or the adapter
 * is disabled. The abort methods run on other threads and share activePost, pendingPost and
 * stopRequested with the sync thread under getLock(). When run ends, its finally block maps
 * syncStatus to a reported status and sends it through MailPushService.
 */
package com.alibaba.aliedu.push;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.push.adapter.ChatSyncAdapter;
import com.alibaba.aliedu.push.adapter.MailboxSyncTask;
import com.alibaba.aliedu.push.adapter.NoticeSyncAdapter;
import com.alibaba.aliedu.push.adapter.NoticeSyncAdapter2;
import com.alibaba.aliedu.push.adapter.SyncAdapter;
import com.alibaba.aliedu.push.syncapi.entity.Mail;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailItem;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.UpdateMailResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.EmailMessage;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.ProviderUnavailableException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.methods.HttpPost;

/**
 * Sync service for a single mailbox: runs the sync adapter for the mailbox type and
 * processes the queued requests.
 */
public class EasSyncService extends AbstractSyncService {
    public static final int BUFFER_SIZE = 512;
    private static final int ABORT_WAIT_MS = 10000;
    public static final boolean ENABLE_FLAG = false;

    /**
     * Filled from MailPushService.getPushKey at the start of run and in createOutOfBandService.
     */
    protected String pushKey = null;
    /**
     * The HTTP request the sync thread is running. It is volatile and read under getLock() so that
     * abortActivePost, abortPingPost and abortPost, running on another thread, see the current
     * request.
     */
    protected volatile HttpPost activePost = null;
    /**
     * The request targeted by abortPendingPost, which clears it to null after aborting it.
     */
    protected volatile HttpPost pendingPost = null;
    /**
     * Set by both post-abort methods just before they abort a request.
     */
    protected boolean postAborted = false;
    /**
     * Set only by abortPingPost, and only when it aborts a Ping request.
     */
    protected boolean resetRequested = false;
    public ContentResolver contentResolver;


    /**
     * Also caches the context's ContentResolver, which moveMessage and the finish step of run use
     * for their updates.
     */
    protected EasSyncService(Context _context, Mailbox _mailbox) {
        super(_context, _mailbox);
        contentResolver = _context.getContentResolver();
        if (account == null) {
        }
    }

    /**
     * Create an EasSyncService without a mailbox
     * @param _name name of the service
     */
    private EasSyncService(String _name) {
        super(_name);
    }

    /**
     * The no-argument form names the service "EAS Validation" and has no mailbox.
     */
    public EasSyncService() {
        this("EAS Validation");
    }

    /**
     * mailbox.mType picks the class: 3, 4 and 68 get their own subclasses. Any other value gets a
     * plain EasSyncService, whose run() syncs only types 81, 82 and 84.
     */
    public static EasSyncService createServiceForMailbox(Context mContext, Mailbox mailbox){
        if(PushConfig.DEBUG){
            Log.d("ALiEasSyncService","getServiceForMailbox mailbox type = "+ mailbox.mType);
        }
        EasSyncService ret;
        switch (mailbox.mType) {
        case 3:
            ret = new OutgoingMailSync(mContext, mailbox);
            break;
        case 4:
            ret = new OutboxSyncService(mContext, mailbox);
            break;
        case 68:
            ret = new PushSyncTask(mContext, mailbox);
            break;
        default:
            ret = new EasSyncService(mContext, mailbox);
            break;
        }
        return ret;
    }

    /**
     * Abort the POST that is currently running
     */
    public boolean abortPendingPost() {
        // With no sync thread there is nothing to abort, and true is returned at once. Otherwise,
        // once a request has been aborted, the caller is blocked for ABORT_WAIT_MS (10 seconds).
        if (syncThread != null) {
            String threadName = syncThread.getName();
            HttpPost threadPost = null;
            synchronized (getLock()) {
                threadPost = pendingPost;
                if (threadPost == null) {
                    log(new String[]{"Alert, no pending POST"});
                    return true;
                }

                if (PushConfig.DEBUG) {
                    URI pendingUri = threadPost.getURI();
                    if (pendingUri != null) {
                        String query = pendingUri.getQuery();
                        log(new String[]{threadName, ": Alert, aborting ", query==null ? "POST" : query});
                    } else {
                        log(new String[]{threadName, ": Alert, no URI?"});
                    }
                }
                // The flag, the abort and the clearing happen under one lock, so the sync thread
                // can't swap in a new pendingPost between them.
                postAborted = true;
                threadPost.abort();
                pendingPost = null;
            }
            try {
                // Give the thread ABORT_WAIT_MS milliseconds to exit
                Thread.sleep(ABORT_WAIT_MS);
            } catch (InterruptedException e) {
            }
            // The thread state is sampled once after the wait. TERMINATED means the thread exited
            // and no interrupt is needed.
            Thread.State state = syncThread.getState();
            if (PushConfig.DEBUG) {
                log(new String[]{threadName + ": State = " + state.name()});
            }

            synchronized (getLock()) {
                // Interrupts only when the thread is still alive and pendingPost again holds the
                // same request aborted above. Every other case returns true.
                if ((state != Thread.State.TERMINATED) && (pendingPost != null)) {
                    if (pendingPost == threadPost) {
                        // If we're here, we weren't able to abort the POST, so we interrupt the
                        // thread.  First, we set stopRequested, which should cause the sync to
                        // exit.  We do this to prevent a new POST from starting before the existing
                        // thread exits.
                        stopRequested = true;
                        // Now we interrupt the thread in case there is a pending POST.
                        syncThread.interrupt();
                        log(new String[]{"Interrupting..."});
                        return false;
                    }
                }
            }
            MailPushService.logDebug("close connection,then retry....");
        }
        return true;
    }

    @Override
    public boolean abortActivePost() {
        // Same abort, wait and check sequence as abortPendingPost, but on activePost. activePost
        // is left set after aborting, so the later check sees it unless the sync thread has
        // replaced or cleared it. Returns false only when it had to interrupt the thread.
        if (syncThread != null) {
            String threadName = syncThread.getName();
            HttpPost threadPost = null;
            synchronized (getLock()) {
                threadPost = activePost;
                if (threadPost == null) {
                    log(new String[]{"Alert, no pending POST"});
                    return true;
                }

                if (PushConfig.DEBUG) {
                    URI pendingUri = threadPost.getURI();
                    if (pendingUri != null) {
                        String query = pendingUri.getQuery();
                        log(new String[]{threadName, ": Alert, aborting ", query==null ? "POST" : query});
                    } else {
                        log(new String[]{threadName, ": Alert, no URI?"});
                    }
                }
                postAborted = true;
                threadPost.abort();
            }
            try {
                // Give the thread ABORT_WAIT_MS milliseconds to exit
                Thread.sleep(ABORT_WAIT_MS);
            } catch (InterruptedException e) {
            }
            Thread.State state = syncThread.getState();
            if (PushConfig.DEBUG) {
                log(new String[]{threadName + ": State = " + state.name()});
            }

            synchronized (getLock()) {
                if ((state != Thread.State.TERMINATED) && (activePost != null)) {
                    if (activePost == threadPost) {
                        stopRequested = true;
                        syncThread.interrupt();
                        log(new String[]{"Interrupting..."});
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void abortPingPost() {
        // Only a request whose URI query starts with "Cmd=Ping" is aborted; a query such as
        // "Cmd=Sync" is left running. resetRequested is set before the abort so that it is already
        // visible when the aborted call returns.
        synchronized (getLock()) {
            if (activePost != null) {
                URI uri = activePost.getURI();
                if (uri != null) {
                    String query = uri.getQuery();
                    if (query != null && query.startsWith("Cmd=Ping")) {
                        log(new String[]{"Reset, aborting Ping"});
                        resetRequested = true;
                        activePost.abort();
                    }
                }
            }
        }
    }

    @Override
    public void abortPost() {
        // stopRequested is set before the abort so that runSyncLoop's condition fails once the
        // aborted request unwinds, instead of another pass starting.
        stopRequested = true;
        synchronized (getLock()) {
            if (activePost != null) {
                activePost.abort();
            }
        }
    }

    @Override
    public void enqueueRequest(PushCallback request) {
        // Skip requests that are already queued
        if (!requestQueue.contains(request)) {
            super.enqueueRequest(request);
        }
    }


    /**
     * Create an EasSyncService for use in an out of band sync.
     * @param context
     * @param account
     * @return the service, or null if the account doesn't qualify
     */
    public static EasSyncService createOutOfBandService(Context context, Account account) {
        // Returns null unless bit 0x20 of account.mFlags is clear and account.mProtocolVersion is non-null. A failure
        // to read the push key is only printed, which leaves pushKey null.
        EasSyncService svc = null;
        if ((account.mFlags & 0x20) == 0) {
            if (account.mProtocolVersion != null) {
                svc = new EasSyncService("OutOfBand");
                // The name-only constructor receives neither a context nor an account, so both are
                // assigned directly here.
                svc.context = context;
                try {
                    svc.pushKey = MailPushService.getPushKey(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                svc.account = account;
            }
        }
        return svc;
    }

    @Override
    public Bundle validateAccount(HostAuth hostAuth, Context context) {
        // Always returns null; this class performs no validation.
        return null;
    }


    /**
     * 将邮件移动到记录中指定的文件夹，并同步到服务端
     */
    protected void moveMessage(ChangeRecord record) throws IOException {
        // Returns without contacting the server if the message, its row under
        // EmailMessage.UPDATED_CONTENT_URI, or its source mailbox is missing. A null cursor is treated as the provider being unavailable.
        EmailMessage msg = EmailMessage.restoreMessageWithId(context, record.messageId);
        if (msg != null) {
            Cursor c = contentResolver.query(
                    ContentUris.withAppendedId(EmailMessage.UPDATED_CONTENT_URI, msg.mId),
                    new String[] {"mailboxKey"}, null, null, null);
            if (c == null) {
                throw new ProviderUnavailableException();
            }
            // The receiving HostAuth is loaded onto the account before any server call.
            account.mHostAuthRecv = account.getOrCreateHostAuthRecv(context);
            Mailbox srcMailbox;
            try {
                if (!c.moveToNext()) {
                    return;
                }
                srcMailbox = Mailbox.restoreMailboxWithId(context, c.getLong(0));
            } finally {
                c.close();
            }
            if (srcMailbox == null) {
                return;
            }
            Mailbox box = Mailbox.restoreMailboxWithId(context, record.mailboxId);
            if (box != null) {

                // The update request carries one move: the message's server item id and the
                // destination mailbox's server folder id. The token comes from
                // Account.getAccessToken.
                MailService2 server = SyncApiManager.getInstance().getMailService();
                UpdateMailRequestEntity entity = new UpdateMailRequestEntity();
                Mail mail = new Mail();
                mail.itemId = msg.mServerId;
                mail.folderId = box.mServerId;
                entity.addMoveMail(mail);
                try {
                    UpdateMailResponseEntity res = server.updateMail(Account.getAccessToken(context), entity);
                    // Only a response status of 1 is examined, and only its first moved item. An
                    // IOException from updateMail propagates through runSyncLoop into run. A
                    // URISyntaxException is printed and dropped, leaving both rows untouched.
                    if(res.status == 1){
                        List<UpdateMailItem> items = res.getMovedMailItems();
                        if(items!=null && !items.isEmpty()){
                            UpdateMailItem item = items.get(0);
                            if(item.status == 1){ // 移动成功
                                // On status 1 the local row takes the server's new item id plus
                                // flag 0x200, and the EmailMessage.UPDATED_CONTENT_URI row is deleted.
                                // On status 3 only the EmailMessage.UPDATED_CONTENT_URI row is deleted. Any other status leaves both rows
                                // unchanged.
                                ContentValues values = new ContentValues();
                                values.put("syncServerId", item.itemId);
                                values.put("flags", msg.mFlags | 0x200);
                                contentResolver.update(ContentUris.withAppendedId(EmailMessage.CONTENT_URI, record.messageId),values, null, null);
                                contentResolver.delete(ContentUris.withAppendedId(EmailMessage.UPDATED_CONTENT_URI, record.messageId), null, null);
                            }else if(item.status == 3){
                                // 移动失败，直接删除插入的缓存数据
                                contentResolver.delete(ContentUris.withAppendedId(EmailMessage.UPDATED_CONTENT_URI, record.messageId), null, null);
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads column 5 of the current cursor row: 66 gives "Contacts", 65 gives "Calendar", and any
     * other value gives "Email". The caller must have positioned the cursor on a row.
     */
    String getSyncLabel(Cursor targetCursor) {
        String syncLabel = "Email";
        if (targetCursor.getInt(5) == 66) {
            syncLabel = "Contacts";
        } else if (targetCursor.getInt(5) == 65) {
            syncLabel = "Calendar";
        } else {
            syncLabel = "Email";
        }
        return syncLabel;
    }

    /**
     * Prepare for sync: registers the current thread and reloads the account and mailbox.
     * Returns false if either of them no longer exists.
     */
    protected boolean setupService() {
        // syncThread is published under getLock() so that the abort methods, which read and
        // interrupt it, see the thread that is actually syncing.
        synchronized (getLock()) {
            syncThread = Thread.currentThread();
            // 线程级别设为10，应该是很低的级别
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            logTag = syncThread.getName();
        }

        // Make sure account and mailbox are always the latest from the database
        boolean ret = false;
        // Reads account.mId and mailbox.mId, so both must be non-null on entry. If the account row
        // is gone, the mailbox is not reloaded and false is returned.
        account = Account.restoreAccountWithId(context, account.mId);
        if (account != null) {
            mailbox = Mailbox.restoreMailboxWithId(context, mailbox.mId);
            if (mailbox != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Main service routine for sync of a mailbox
     */
    @Override
    public void run() {
        try {
            SyncAdapter adapter = null;
            // Stays 0 unless the finish step allows the computed status to be reported.
            int reportedStatus = 0;

            if(syncThread != null){
                logTag = syncThread.getName();
            }
            MailPushService.logEvent(logTag, "setupService----before----setupService before----");
            // A missing account or mailbox ends run here, before the inner try block, so no status
            // is sent for it.
            if (!setupService()) return;
            MailPushService.logEvent(logTag, "setupService----after----setupService after----");
            LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiEasSyncService", "sync run");
            try {
                if (stopRequested) {
                    syncStatus = 0;
                    return;
                }
                pushKey = MailPushService.getPushKey(context);
                if (mailbox==null || account==null) return;

                // Only types 82, 81 and 84 get an adapter. Any other type returns at the null
                // check below, but because that return is inside the try, the finally block still
                // runs and reports.
                if(mailbox.mType == 82){
                    LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiEasSyncService", "sync message notice");
                    adapter = new NoticeSyncAdapter2(this);
                }else if(mailbox.mType == 81){
                    LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiEasSyncService", "sync message chat");
                    adapter = new ChatSyncAdapter(this);
                }else if(mailbox.mType == 84){
                    LogUtil.log("MESSAGE_PUSH_NOTIFY_ALiEasSyncService", "sync message homework");
                    adapter = new NoticeSyncAdapter(this);
                }
                if(adapter == null) return;
                log("get SyncAdapter : "+adapter);
                MailPushService.logEvent(logTag, "AliEasSyncService--------AliEasSyncService run----");

                // 调用SyncAdapter进行数据的拉取、解析、存储操作
                do {
                    if (pendingUserRequest != 0) {
                        log("Looping for user request...");
                        pendingUserRequest = 0;
                    }

                    // 封装了每个mailbox类型具体的同步操作，如homework/notice、chat
                    String code = adapter.performSyncAndGetStatus();
                    // Marks the mailbox as syncing when the protocol version is 1 to 4 or at least
                    // 6, or when the adapter returned "0". For example, version 5 with code "2"
                    // skips the call, while version 5 with code "0" makes it.
                    if(protocolVersion >=6 || protocolVersion == 4 || protocolVersion == 1 || protocolVersion == 2 || protocolVersion == 3
                            || "0".equals(code)){
                        try {
                            MailPushService.getService().setSyncStatus(mailboxId,1,0);
                        } catch (RemoteException e) {
                        }
                    }
                    runSyncLoop(adapter);
                } while (pendingUserRequest != 0);
                if (adapter != null) {
                    adapter.finishSync();
                }
            } catch (IOException e) {
                // An I/O failure first aborts any pending request, which can block here for
                // ABORT_WAIT_MS. It then records syncStatus 1, so the finish step reports 32.
                abortPendingPost();
                // A folder status of 1 is a connection error
                String message = e.getMessage();
                log("Caught IOException: ",message == null ? "No message" : message);
                syncStatus = 1;
            } catch (Exception e) {
                log("Uncaught exception in EasSyncService", e);
            } finally {
                // Read before unregisterService. When it is true, the final setSyncStatus report
                // below is skipped.
                boolean alreadyStopped = MailPushService.isMailboxStopped(mailboxId);
                MailPushService.unregisterService(this);
                try {
                    // set mailbox status is not in syncing
                    MailPushService.getService().setSyncStatus(mailboxId, 0,0);
                } catch (RemoteException e) {e.printStackTrace();}
                int status;
                // The condition holds only when stopRequested and alreadyStopped are both true. A
                // stop without alreadyStopped still goes through the syncStatus mapping.
                if (stopRequested && (!stopRequested || alreadyStopped)){
                    log("Stopped sync finished.");
                    status = 0;
                }else{
                    log("Sync finished");
                    switch (syncStatus) {
                    case 0: // No error
                        ContentValues cv = new ContentValues();
                        cv.put("syncTime", System.currentTimeMillis());
                        // The stored status has the form "S" + protocolVersion + ":0:" + syncKey;
                        // for example, version 12 gives "S12:0:" followed by the key.
                        cv.put("syncStatus", "S"+protocolVersion+":0:" + syncKey);
                        contentResolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId), cv, null, null);
                        status = 0;
                        break;
                    case 1: // I/O error
                        status = 32;
                        break;
                    case 2: // Authentication error at the folder level
                        status = 22;
                        break;
                    case 4: // Mailbox was deleted from the server
                        status = 23;
                        // Besides returning status 23, flags the account via
                        // MailPushService.setMailboxSyncFlag.
                        MailPushService.setMailboxSyncFlag(context,account.mId,true);
                        break;
                    case 5: // A protocol error is a server error or higher
                        status = 25;
                        break;
                    default: // General error
                        status = 21;
                        errorLog("Sync ended due to an exception.");
                        break;
                    }
                }
                try {
                    // 协议版本低于6时不上报连接错误
                    if (protocolVersion >= 6 || status != 32) {
                        reportedStatus = status;
                    }
                    if(!alreadyStopped){
                        MailPushService.getService().setSyncStatus(mailboxId, reportedStatus, 0);
                    }
                } catch (RemoteException e) {}
                MailPushService.logDebug("sync finished");
            }
        } catch (ProviderUnavailableException e) {
            // Ends the sync with only a log line; nothing is reported to MailPushService from
            // here.
            Log.e(logTag, "EmailProvider unavailable; sync ended prematurely");
        }
    }

    /**
     * Keeps looping while no stop is requested and either loopRequested is set or requests are
     * pending. It leaves when connectivity is lost (syncStatus 1), when the adapter is disabled
     * (syncStatus 0), when a stop is requested, or when an exception propagates to run.
     */
    public void runSyncLoop(SyncAdapter adapter) throws IOException{
        // 持续进行同步，直到停止、没有网络或同步不可用

        loopRequested = true; // mark when we are inside the loop
        while (!stopRequested && (loopRequested || hasPendingRequests())) {
            if (!hasConnectivity()) {
                log("No connectivity in sync; finishing sync");
                syncStatus = 1; // No connectivity is a 1
                break;
            }
            if(!adapter.isEnabled()){
                syncStatus = 0; //success
                break;
            }
            // Run through the request queue
            while (!requestQueue.isEmpty()) {
                // The request is peeked, handled and only then removed. If handling throws, the
                // request stays at the head of the queue.
                PushCallback req = requestQueue.peek();
                log("peek request : "+req.toString());
                if (req instanceof MailboxRequest) {
                    // A MailboxRequest runs as its own MailboxSyncTask, and a FetchRequest passes
                    // its message id and fetch key. SyncRequest, FolderSyncTask and LoadMoreParams
                    // go to adapter.processRequest as they are, and a ChangeRecord goes to
                    // moveMessage. A request of any other type is removed without handling.
                    new MailboxSyncTask(this, (MailboxRequest)req).execute();
                } else if (req instanceof FetchRequest) {
                    adapter.processRequest(req.messageId, ((FetchRequest)req).fetchKey);
                } else if (req instanceof SyncRequest) {
                    adapter.processRequest(req);
                } else if (req instanceof FolderSyncTask){
                    adapter.processRequest(req);
                } else if(req instanceof LoadMoreParams){
                    adapter.processRequest(req);
                } else if (req instanceof ChangeRecord) {
                    moveMessage((ChangeRecord) req);
                }

                requestQueue.remove();
            }

            // With loopRequested cleared, the pass only drains requests and skips the adapter's
            // send and sync steps. The loop then continues only while hasPendingRequests is true.
            if (!loopRequested) {
                syncStatus = 0;
                continue;
            }

            // On each pass, local changes are sent before messages are synced.
            adapter.sendLocalChanges();
            adapter.syncMessages();
        }
    }

}
