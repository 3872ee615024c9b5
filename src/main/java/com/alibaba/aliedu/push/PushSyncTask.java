/*
 * Runs an account-level push loop on its own thread. run sets the service up, reads the push key
 * and calls initAccountSync, then its finally block cancels both timers, calls
 * MailPushService.done and reports the exit status. initAccountSync moves ping and hold mailboxes
 * to push, adds missing system mailboxes and enters runPingLoop for as long as a folder sync is
 * still required. Each pass of runPingLoop waits with a cubic backoff and then calls
 * sendPingRequest, whose callback turns ping responses into sync requests, VOIP broadcasts,
 * system-message actions, relation pushes, watchdog resets or token refreshes.
 * commitFolderSyncResponse turns a folder sync response into batched provider operations on
 * Mailbox rows and the account's sync key, and stop wakes a waiting loop through the shared
 * pingLock and retry count.
 */
package com.alibaba.aliedu.push;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.activity.setup.AccountSettingsDialogs;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactPushHandler;
import com.alibaba.aliedu.push.syncapi.entity.Folder;
import com.alibaba.aliedu.push.syncapi.entity.SyncFolderResponseEntity;
import com.alibaba.aliedu.push.syncapi.entity.ping.PingRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.ping.PingResponseEntity;
import com.alibaba.aliedu.push.syncapi.helper.HttpHelper;
import com.alibaba.aliedu.push.syncapi.service.ALMPingServiceCallBack;
import com.alibaba.aliedu.push.syncapi.service.AuxService;
import com.alibaba.aliedu.push.syncapi.service.PushPingService;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.version.UpdateNotifier;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 推送同步任务
 *
 */
@SuppressLint("NewApi")
public class PushSyncTask extends EasSyncService {
    // 已经没用了
    private static final int STATE_IDLE = 0;
    // 文件夹相关
    private static final String SELECTION_BY_SERVER_ID = "serverId=? and accountKey=? and type=?";
    // ping类型同步的文件夹选择条件
    private static final String SELECTION_PUSH_BOXES = "accountKey=? and syncInterval=-3";
    // 同步相关，已经没用
    private static final String SELECTION_PUSH_AND_HOLD = " AND syncInterval IN (-3,-2) AND type!=\"68\"";
    // hold状态的文件夹选择条件
    private static final String SELECTION_HOLD_BOXES = "accountKey=? and syncInterval=-4";
    // 通过唯一值找到一个文件夹的选择条件
    private static final String SELECTION_ACCOUNT_SERVER = "accountKey=? and serverId=?";
    private static final int DEFAULT_HEARTBEAT_SECONDS = 60;
    /**
     * Number of new mailbox inserts gathered before commitFolderSyncResponse applies a batch;
     * deletes, updates and the key update ride along in the batches.
     */
    public static final int BATCH_SIZE = 20;
    private static final int RETRY_LIMIT = 10;
    /**
     * Base value for the heartbeat fields below: maxHeartbeat starts at 470 - 180 = 290,
     * hardMaxHeartbeat at 470 + 540 = 1010 and currentHeartbeat at 470, while minHeartbeat starts
     * at 120; resetHeartbeat moves them from there.
     */
    private static final int HEARTBEAT_DEFAULT = 470;
    // 返回状态 - 返回值
    private static final int STATUS_OK = 1;
    /**
     * Values applyPingFallback writes into a mailbox's syncInterval column, replacing its push
     * setting with a positive interval.
     */
    private static final int FALLBACK_INTERVAL_INBOX = 5;
    private static final int FALLBACK_INTERVAL_DEFAULT = 25;
    // 心跳超时时间
    private static final int HEARTBEAT_TIMEOUT_MS = 20 * 60 * 1000;

    // 系统消息相关
    private static final String SYSTEM_MSG_PUSH_UPLOAD = "100";
    /**
     * Codes compared with the type field of a system message in handleSystemMsg; "300" is matched
     * but leads to no action.
     */
    private static final String SYSTEM_MSG_UPGRADE = "200";
    private static final String SYSTEM_MSG_SILENT = "300";
    private static final String SYSTEM_MSG_CLEAR_DATA = "400";
    /**
     * handleSystemMsg passes true to the update notifier only when the message's upgradeWay equals
     * this string.
     */
    private static final String UPGRADE_WAY_WEB = "web";
    /**
     * Extra names and the type value used by sendVoipIntent to build the VOIP broadcast.
     */
    private static final String EXTRA_VIDEO = "video";
    private static final String EXTRA_CALLER = "caller";
    private static final String EXTRA_UUID = "uuid";
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_TYPE = "type";
    private static final String VOIP_TYPE_VALUE = "voip";
    // 选择账户下类型不为68的文件夹
    public static final String SELECTION_NON_PUSH = "accountKey=? and type!=68";
    // 查询单个文件夹的projection
    private static final String[] PROJECTION_ID_SERVER = {"_id", "serverId", "parentServerId" };
    // 最小心跳间隔
    int minHeartbeat = 2 * 60;
    // 最大心跳间隔
    int maxHeartbeat = HEARTBEAT_DEFAULT - 3 * 60;
    // 心跳间隔的绝对上限
    int hardMaxHeartbeat = HEARTBEAT_DEFAULT + 9 * 60;
    // 当前心跳间隔
    int currentHeartbeat = HEARTBEAT_DEFAULT;
    private int errorCount = 0;
    // 心跳间隔是否稳定
    boolean heartbeatStable = false;
    // SQL查询参数
    private final String[] queryArgs = new String[2];
    private ArrayList<String> pendingMessages;
    private ArrayList<String> pendingTags = new ArrayList<String>();
    // ping已经重试的次数，当启动一次轮循，重试一次，就加一次1，超过指定次数后停止重试
    private volatile int pingRetryCount;
    // 锁对象，ping重试之间在此等待
    private Object pingLock = new Object();
    // 清除ping的重试次数的定时任务
    private TimerTask retryResetTask;
    // 每小时同步一次的定时任务
    private TimerTask hourlySyncTask;
    // 执行清除重试次数任务的定时器
    private Timer retryResetTimer;
    // 执行每小时同步任务的定时器
    private Timer hourlySyncTimer;

    /**
     * Test-only constructor that passes nothing to EasSyncService, so none of the inherited fields
     * used below are filled in by it.
     */
    @VisibleForTesting
    protected PushSyncTask() {
    }

    /**
     * Passes the context and mailbox through to EasSyncService; the inherited fields read below,
     * such as context, contentResolver, account, syncMailbox and logTag, are not set in this
     * class.
     */
    protected PushSyncTask(Context _context, Mailbox _mailbox) {
        super(_context, _mailbox);
    }

    /**
     * 推送同步线程主体方法
     */
    @Override
    public void run() {
        // Reset to 0 at each start. The IOException handler below sets 1; the finally block
        // reports 1 as an IO error, 3 as an error log entry and 4 as a login failure, and ignores
        // any other value.
        exitStatus = 0;
        try {
            // This return happens before the inner try, so the finally block with timer
            // cancellation, done and kick is skipped on a failed setup or an early stop.
            if (!setupService() || stopRequested)
                return;
            try {
                // 获取推送key
                pushKey = MailPushService.getPushKey(context);

                // 如果推送对象的文件夹和邮箱账户对象为null，直接退出
                if (syncMailbox == null || account == null) {
                    // This return sits inside the inner try, so the finally block still runs;
                    // exitStatus is still 0 then, so the switch takes the default branch and never
                    // touches the null account.
                    return;
                }
                // 初始化推送同步
                initAccountSync();
            } catch (IOException e) {
                String message = e.getMessage();
                log("Caught IOException: ", message == null ? "No message" : message);
                // The pending HTTP post is aborted and exitStatus 1 makes the finally block report
                // an IO error for this account, unless a stop was requested meanwhile.
                abortPendingPost();
                exitStatus = 1;
            } catch (Exception e) {
                // Any other exception is only logged; exitStatus keeps its current value, so the
                // finally block usually reports nothing beyond the log line.
                log("Uncaught exception in AccountMailboxService", e);
            } finally {
                // 从推送服务清除该推送对象
                if (hourlySyncTimer != null) {
                    // Both timers are cancelled before done, so neither the hourly sync nor the
                    // retry reset keeps firing once this task has left the service.
                    hourlySyncTimer.cancel();
                }
                if (retryResetTimer != null) {
                    retryResetTimer.cancel();
                }
                MailPushService.done(this);
                if (!stopRequested) {
                    log("Sync finished");
                    switch (exitStatus) {
                        case 1:
                            // account.mId is only read in the branches for codes 1 and 4, which
                            // are not reached on the early return above where account may be null.
                            MailPushService.reportIoError(account.mId);
                            break;
                        case 3:
                            errorLog("Sync ended due to an exception.");
                            break;
                        case 4:
                            MailPushService.reportLoginFailure(context, account.mId, true);
                            break;
                        default:
                            break;
                    }
                } else {
                    log("Stopped sync finished.");
                }
                // kick runs after done in both the stopped and the normal case.
                MailPushService.kick("sync finished");
            }
        } catch (com.android.emailcommon.provider.ProviderUnavailableException e) {
            // A ProviderUnavailableException from anywhere in the body, including the finally
            // block, ends the sync with only this log entry.
            Log.e(logTag, "EmailProvider unavailable; sync ended prematurely");
        }
    }

    /**
     * 初始化推送同步
     * @throws IOException
     */
    public void initAccountSync() throws IOException {
        if (PushConfig.DEBUG) {
            log("AliEasAccountService", "mAccount.mSyncKey = " + account.mSyncKey);
        }
        // A folder sync runs when MailPushService asks for one or when account.mSyncKey is null, empty or
        // "0".
        if (MailPushService.isFolderSyncRequired(account) || TextUtils.isEmpty(account.mSyncKey) || "0".equals(account.mSyncKey)) {
            // The outer try swallows every exception from the whole folder-sync block, so nothing
            // thrown here reaches run's IOException handler.
            try {
                try {
                    // 同步synckey初始化状态
                    MailPushService.callback().syncMailboxListStatus(account.mId, 1, 0);
                } catch (RemoteException e) {
                }
                // 如果账户的推送同步key为null，初始化该key为0，持久化到数据库
                if (account.mSyncKey == null) {
                    // Only a null key is written back as "0"; an empty key stays empty in memory
                    // and in storage, and the loop condition below still treats it as needing a
                    // folder sync.
                    account.mSyncKey = "0";
                    log("Account syncKey INIT to 0");
                    ContentValues values = new ContentValues();
                    values.put("syncKey", account.mSyncKey);
                    account.update(context, values);
                }
                // A key of "0" marks the initial folder sync; here it is only logged.
                if (account.mSyncKey.equals("0")) {
                    log("Initial FolderSync");
                }
                ContentValues values = new ContentValues();
                // 将ping类型的文件夹改为push
                values.put("syncInterval", -2);
                // Every mailbox of this account with syncInterval -3 is set to -2 in one update;
                // kick is only called when at least one row changed.
                int opCount = contentResolver.update(Mailbox.CONTENT_URI, values, SELECTION_PUSH_BOXES, new String[] { Long.toString(account.mId) });
                if (opCount > 0) {
                    MailPushService.kick("change ping boxes to push");
                }
                // 推送账户，将类型为68的文件夹设为push
                if (account.mSyncInterval == -2) {
                    // values is reused, so it is cleared first; here only type 68 mailboxes are
                    // moved to -2, and only when the account itself has syncInterval -2.
                    values.clear();
                    values.put("syncInterval", -2);
                    opCount = contentResolver.update(Mailbox.CONTENT_URI, values, "accountKey=? and type in (68)",
                            new String[] { Long.toString(account.mId) });
                    if (opCount > 0) {
                        log("Push account; set pushable boxes to push...");
                    }
                }
                // 服务未停止且需要文件夹同步时，补充系统文件夹并启动ping循环
                while (!isStopped() && (MailPushService.isFolderSyncRequired(account) || TextUtils.isEmpty(account.mSyncKey) || "0".equals(account.mSyncKey))) {
                    // Each pass adds missing system mailboxes, moves hold boxes to push, reports
                    // status and then stays in runPingLoop until it returns. The loop repeats only
                    // while the task is not stopped and the account still needs a folder sync, so
                    // runPingLoop can be entered again after it breaks out on too many retries.
                    log("Sending Account syncKey: ", account.mSyncKey);
                    // 添加缺失的系统文件夹
                    addSystemMailboxes();
                    values.clear();
                    // 将hold状态的文件夹改为push
                    values.put("syncInterval", -2);
                    // Mailboxes with syncInterval -4 are moved to -2 again on every pass, so a box
                    // put on hold between passes is pushed again.
                    opCount = contentResolver.update(Mailbox.CONTENT_URI, values, SELECTION_HOLD_BOXES, new String[] { Long.toString(account.mId) });
                    if (opCount > 0) {
                        log("Set push/hold boxes to push...");
                    }
                    try {
                        // exitStatus is mapped: 2 gives 22, 4 gives 23, anything else, including
                        // the 0 set in run, gives 0.
                        MailPushService.callback().syncMailboxListStatus(account.mId, mapHeartbeatType(exitStatus), 0);
                    } catch (RemoteException e) {
                    }
                    // 启动ping循环
                    runPingLoop();
                }
            } catch (Exception e) {
                try {
                    // Status 0 is reported only when the task was not stopped; the exception is
                    // dropped, so run returns normally with exitStatus unchanged.
                    if (!isStopped()) {
                        MailPushService.callback().syncMailboxListStatus(account.mId, 0, 0);
                    }
                } catch (RemoteException e1) {
                }
            }
        }
    }
    /**
     * 根据FolderSync网络返回的实体对象放在本地数据库
     * @param fsre
     */
    public void commitFolderSyncResponse(SyncFolderResponseEntity fsre) {
        // FolderSync的结果无效，此处处理一下
        if(!fsre.isValideResponse()){
            // An invalid response changes nothing, not even the in-memory key, and nothing is
            // written.
            LogUtil.log("MESSAGE_PUSH_NOTIFY_" + logTag," commitFolderSyncResponse error for syncKey is null");
            return;
        }
        boolean initialSync = false;
        // initialSync is taken from the key held before this response: null or "0" means the first
        // folder sync, which later decides whether addFolderMailboxes appends default mailboxes.
        String oldSyncKey = account.mSyncKey;
        // 如果这是初始化同步
        if (oldSyncKey == null || "0".equals(oldSyncKey))
            initialSync = true;
        // resultCode为1才代表文件夹同步是成功的
        if (fsre.resutCode == STATUS_OK) {
            // 检测到BAD SYNCKEY的情况
            if (fsre.status == 2) {
                //当Bad Sync key时需要做一次强制全部同步
                LogUtil.log("MESSAGE_PUSH_NOTIFY_" + logTag," force full sync is needed, token bad sync key");
                // With status 2 the new key is written straight to the Account row, outside the
                // batches below, so it stays stored even if a later batch fails.
                String newKey = fsre.syncKey;
                account.mSyncKey = newKey;
                ContentValues cv = new ContentValues();
                log("New syncKey: ", newKey);
                cv.put("syncKey", account.mSyncKey);
                contentResolver.update(ContentUris.withAppendedId(Account.CONTENT_URI, account.mId), cv, null, null);

                // 只有初始化同步且没有聊天文件夹时，才删除全部文件夹
                int chatCount = Mailbox.count(context, Mailbox.CONTENT_URI, "accountKey=? AND type=81", new String[]{String.valueOf(account.mId)});
                log(logTag, "chatCount = " + chatCount);
                // Example: an account with key "0" and no type 81 mailbox has its data cleared and
                // every mailbox except type 68 deleted, then the response is applied as a fresh
                // folder list. A non-initial key or an existing chat mailbox makes the method
                // return without applying any of the response's folders.
                if (initialSync == true && chatCount <= 0) {
                    //初始化同步时拿到错误的syncKey，将全部文件夹删除
                    MailPushService.clearAccountData(account.mId);
                    contentResolver.delete(Mailbox.CONTENT_URI, SELECTION_NON_PUSH, new String[]{Long.toString(account.mId)});
                } else {
                    log("sync folder", "bad key occurred, origin synckey = " + oldSyncKey + ", not  init synckey, chatCount = " + chatCount + ", so do not delete mailbox and message");
                    return;
                }
            }
            // After a bad sync key this compares against the key stored a few lines above. The
            // in-memory account.mSyncKey changes here, but the syncKey column is written only in the
            // final batch below. If any batch fails, the stored key keeps its old value.
            if (!account.mSyncKey.equals(fsre.syncKey)) {
                account.mSyncKey = fsre.syncKey;
            }

            // One operations list carries deletes first, then updates, then inserts; the deletes
            // and updates are applied with the first batch of inserts, or with the final batch
            // when fewer than BATCH_SIZE new mailboxes arrive.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            deleteChangedFolders(fsre, operations);
            updateChangedFolders(fsre, operations);

            ArrayList<Mailbox> addMailBoxs = new ArrayList<Mailbox>();
            // The initial-sync flag lets addFolderMailboxes append default chat, notice, feed,
            // group file, group album and group folder mailboxes that the response did not
            // include.
            addFolderMailboxes(fsre, addMailBoxs, initialSync);

            ArrayList<Mailbox> mailboxes = new ArrayList<Mailbox>();
            int mailboxTotal = 0;
            // 批量插入邮箱，每BATCH_SIZE为一批
            for (Mailbox m : addMailBoxs) {
                mailboxes.add(m);
                mailboxTotal++;
                if (mailboxTotal == BATCH_SIZE) {
                    if (!commitMailboxes(mailboxes, operations)) {
                        // A failed batch aborts the sync and returns; batches that were already
                        // applied stay in the provider.
                        abortSync();
                        return;
                    }
                    // operations is emptied after each successful batch so the deletes and updates
                    // are not applied a second time.
                    operations.clear();
                    mailboxes.clear();
                    mailboxTotal = 0;
                }
            }

            // Write the new sync key and commit the operations.
            ContentValues cv = new ContentValues();
            LogUtil.log("ALiEasAccountService", "save account synckey as: " + account.mSyncKey);
            cv.put("syncKey", account.mSyncKey);
            // 将最新的同步key更新到Account表
            operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Account.CONTENT_URI, account.mId)).withValues(cv).build());

            // The key update is the last operation in the final batch, so the stored syncKey
            // changes only when that batch applies; kick runs only on success.
            if (commitMailboxes(mailboxes, operations)) {
                // Notify the app that the folders have changed
                MailPushService.kick("folder sync finished");
            } else {
                abortSync();
            }
        } else {
            // Other failures
            log("FolderSync failed: resutCode = " +  fsre.resutCode);
        }
    }

    /**
     * Appends one insert per mailbox after whatever operations are already in the list and applies
     * the whole list in one applyBatch to the "com.alibaba.aliedu.provider" authority. Returns
     * false on RemoteException or OperationApplicationException; the list is not cleared in either
     * case, and the caller decides what to do next.
     */
    private boolean commitMailboxes(ArrayList<Mailbox> mailboxes, ArrayList<ContentProviderOperation> operations) {
        for (Mailbox m : mailboxes) {
            log("Adding mailbox: ", m.mDisplayName);
            operations.add(ContentProviderOperation.newInsert(Mailbox.CONTENT_URI).withValues(m.toContentValues()).build());
        }
        log("Applying ", operations.size(), " mailbox operations.");
        try {
            contentResolver.applyBatch("com.alibaba.aliedu.provider", operations);
            return true;
        } catch (RemoteException e) {
            log("RemoteException in commitMailboxes");
        } catch (OperationApplicationException e) {
            log("OperationApplicationException in commitMailboxes");
        }
        return false;
    }

    /**
     * Maps each added server folder to a new Mailbox in the given list. When the added-folder list
     * is null nothing is appended, not even the defaults on an initial sync; the six flags track
     * which default folder types came from the server.
     */
    private void addFolderMailboxes(SyncFolderResponseEntity fsre, ArrayList<Mailbox> mailboxes, boolean initialSync) {
        boolean chatExist = false;
        boolean noticeExist = false;
        boolean feedExist = false;
        boolean groupFileExist = false;
        boolean cloudDiskExist = false;
        boolean groupFolderExist = false;
        List<Folder> addedFolders = fsre.getAddedFolders();
        if(addedFolders != null) {
            for (Folder addFolder : addedFolders) {
                Mailbox newMailbox = new Mailbox();
                newMailbox.mDisplayName = addFolder.getName();
                newMailbox.mServerId = addFolder.getFolderId();
                newMailbox.mAccountKey = account.mId;
                // 默认当作普通类型的文件夹
                newMailbox.mType = 1;
                newMailbox.mSyncInterval = -1;
                // Unlisted folder types keep mType 1 and syncInterval -1. Example: server type 31
                // becomes mType 81 with interval -2 and sets chatExist; type 4 becomes mType 6 and
                // keeps interval -1.
                switch (addFolder.getType()) {
                    case 2:
                        newMailbox.mType = 0;
                        break;
                    case 3:
                        newMailbox.mType = 3;
                        break;
                    case 4:
                        newMailbox.mType = 6;
                        break;
                    case 5:
                        newMailbox.mType = 5;
                        break;
                    case 8:
                        newMailbox.mType = 65;
                        break;
                    case 9:
                        newMailbox.mType = 66;
                        break;
                    case 13:
                        newMailbox.mType = 70;
                        break;
                    case 14:
                        newMailbox.mType = 71;
                        break;
                    case 15:
                        newMailbox.mType = 72;
                        break;
                    case 16:
                        newMailbox.mType = 73;
                        break;
                    case 17:
                        newMailbox.mType = 80;
                        break;
                    case 30:
                        newMailbox.mType = 82;
                        newMailbox.mSyncInterval = -2;
                        noticeExist = true;
                        break;
                    case 31:
                        newMailbox.mType = 81;
                        newMailbox.mSyncInterval = -2;
                        chatExist = true;
                        break;
                    case 33:
                        newMailbox.mType = 83;
                        newMailbox.mSyncInterval = -1;
                        feedExist = true;
                        break;
                    case 36:
                        newMailbox.mType = 85;
                        newMailbox.mSyncInterval = -1;
                        groupFileExist = true;
                        break;
                    case 37:
                        newMailbox.mType = 86;
                        newMailbox.mSyncInterval = -1;
                        cloudDiskExist = true;
                        break;
                    case 38:
                        newMailbox.mType = 87;
                        groupFolderExist = true;
                        newMailbox.mSyncInterval = -1;
                        break;
                    default:
                        break;
                }
                log("syncInterval = " + newMailbox.mSyncInterval + ", maibox dispaly name = " + newMailbox.mDisplayName);
                // mFlagVisible is true only for mType values below 64.
                newMailbox.mFlagVisible = newMailbox.mType < 64;
                // Example: a server folder of type 2 gets mType 0, stays visible and has 0x10
                // added to mFlags; type 8 gets mType 65, is hidden and keeps its flags.
                if (newMailbox.mType == 1 || newMailbox.mType == 6 || newMailbox.mType == 7 || newMailbox.mType == 0) {
                    newMailbox.mFlags = newMailbox.mFlags | 0x10;
                }
                mailboxes.add(newMailbox);
            }
            // 初始化同步时补充缺失的系统文件夹
            if (initialSync) {
                // 不存在聊天文件夹
                if(!chatExist){
                    // The defaults added here carry no server id; their display names and
                    // intervals match the ones addMissingSystemMailbox uses for the same types.
                    Mailbox chatMailbox = new Mailbox();
                    chatMailbox.mType = 81; // 聊天文件夹类型81
                    chatMailbox.mSyncInterval = -2;
                    chatMailbox.mDisplayName = "chat";
                    chatMailbox.mAccountKey = account.mId;
                    mailboxes.add(chatMailbox);
                    log("syncInterval = " + chatMailbox.mSyncInterval + ", mailbox dispaly name = " + chatMailbox.mDisplayName);
                }
                // 不存在公告文件夹
                if (!noticeExist) {
                    Mailbox noticeMailbox = new Mailbox();
                    noticeMailbox.mType = 82;// 公告文件夹类型82
                    noticeMailbox.mSyncInterval = -2;
                    noticeMailbox.mDisplayName = "notice";
                    noticeMailbox.mAccountKey = account.mId;
                    mailboxes.add(noticeMailbox);
                    log("syncInterval = " + noticeMailbox.mSyncInterval + ", mailbox dispaly name = " + noticeMailbox.mDisplayName);
                }
                // Unlike chat and notice, the feed, group file, group album and group folder
                // defaults keep syncInterval -1.
                if (!feedExist) {
                    Mailbox feedMailbox = new Mailbox();
                    feedMailbox.mType = 83;
                    feedMailbox.mDisplayName = "feed";
                    feedMailbox.mAccountKey = account.mId;
                    feedMailbox.mSyncInterval = -1;
                    mailboxes.add(feedMailbox);
                    log("mailboxType = " + feedMailbox.mType + ", mailbox dispaly name = " + feedMailbox.mDisplayName);
                }
                if (!groupFileExist) {
                    Mailbox groupFileMailbox = new Mailbox();
                    groupFileMailbox.mType = 85;
                    groupFileMailbox.mDisplayName = "group_file";
                    groupFileMailbox.mAccountKey = account.mId;
                    groupFileMailbox.mSyncInterval = -1;
                    mailboxes.add(groupFileMailbox);
                    log("mailboxType = " + groupFileMailbox.mType + ", mailbox dispaly name = " + groupFileMailbox.mDisplayName);
                }
                if (!cloudDiskExist) {
                    Mailbox cloudDiskMailbox = new Mailbox();
                    cloudDiskMailbox.mType = 86;
                    cloudDiskMailbox.mDisplayName = "group_album";
                    cloudDiskMailbox.mAccountKey = account.mId;
                    cloudDiskMailbox.mSyncInterval = -1;
                    mailboxes.add(cloudDiskMailbox);
                    log("mailboxType = " + cloudDiskMailbox.mType + ", mailbox dispaly name = " + cloudDiskMailbox.mDisplayName);
                }
                if (!groupFolderExist) {
                    Mailbox folderMailbox = new Mailbox();
                    folderMailbox.mType = 87;
                    folderMailbox.mDisplayName = "group_folder";
                    folderMailbox.mAccountKey = account.mId;
                    folderMailbox.mSyncInterval = -1;
                    mailboxes.add(folderMailbox);
                    log("mailboxType = " + folderMailbox.mType + ", mailbox dispaly name = " + folderMailbox.mDisplayName);
                }
            }
        }
    }

    /**
     * 添加本地缺失的系统文件夹
     */
    private void addSystemMailboxes() {
        // Queues one insert for each listed type that has no mailbox yet and applies them
        // together. A failed batch is only logged and kick still runs. Types 84 and 3 are covered
        // here but are not among the initial-sync defaults of addFolderMailboxes.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        addMissingSystemMailbox(81, operations);
        addMissingSystemMailbox(82, operations);
        addMissingSystemMailbox(84, operations);
        addMissingSystemMailbox(83, operations);
        addMissingSystemMailbox(86, operations);
        addMissingSystemMailbox(85, operations);
        addMissingSystemMailbox(87, operations);

        addMissingSystemMailbox(3, operations);

        log("Applying ", operations.size(), " mailbox operations.");
        // 将系统邮箱插入数据库
        if(operations.size() > 0){
            try {
                contentResolver.applyBatch("com.alibaba.aliedu.provider", operations);
            } catch (RemoteException e) {
                log("RemoteException in commitMailboxes");
            } catch (OperationApplicationException e) {
                log("OperationApplicationException in commitMailboxes");
            }
        }
        MailPushService.kick("add mailbox ok");
    }
    /**
     * Add a special mailbox if it's missing.
     * @param type the mailbox type of the box to create
     * @param operations the array of operations we're building
     */
    private void addMissingSystemMailbox(int type, ArrayList<ContentProviderOperation> operations) {
        // 不存在要插入数据库的邮箱
        if (-1 == Mailbox.findMailboxOfType(context, account.mId, type)) {
            // Nothing is created when findMailboxOfType finds a mailbox. A type not in the switch
            // keeps an empty displayName and is skipped, so only the eight listed types can be
            // added.
            int syncInterval = -1;
            String displayName = "";
            // 根据邮箱类型获得邮箱名，和同步间隔
            switch (type) {
                case 81:
                    displayName = "chat";
                    syncInterval = -2;
                    break;
                case 82:
                    displayName = "notice";
                    syncInterval = -2;
                    break;
                case 84:
                    displayName = "homework";
                    syncInterval = -2;
                    break;
                case 3:
                    displayName = "draft";
                    syncInterval = -1;
                    break;
                case 83:
                    displayName = "feed";
                    syncInterval = -1;
                    break;
                case 86:
                    displayName = "group_album";
                    syncInterval = -1;
                    break;
                case 85:
                    displayName = "group_file";
                    syncInterval = -1;
                    break;
                case 87:
                    displayName = "group_folder";
                    syncInterval = -1;
                    break;
            }
            log("syncInterval = " + syncInterval + ", mailbox dispaly name = " + displayName);
            if(!TextUtils.isEmpty(displayName)){
                // 创建邮箱
                Mailbox mailbox = Mailbox.newMailbox(account.mId, type, displayName);
                mailbox.mSyncInterval = syncInterval;
                // 插入该邮箱到数据库
                operations.add(ContentProviderOperation.newInsert(Mailbox.CONTENT_URI).withValues(mailbox.toContentValues()).build());
            }
        }
    }

    /**
     * A null deleted-folder list leaves ops untouched. deleteAllMailboxAttachmentFiles is called
     * as soon as a match is found, before the queued row delete is applied by a later batch.
     */
    private void deleteChangedFolders( SyncFolderResponseEntity fsre, ArrayList<ContentProviderOperation> ops) {

        List<Folder> changeFolders = fsre.getDeletedFolders();
        if(changeFolders == null){
            return;
        }

        // Each deleted folder that matches a local row by serverId, account and type has its
        // delete queued. Folders with no match are skipped. The deletes are applied with the first
        // mailbox batch.
        for (Folder addFolder : changeFolders) {
            long id;
            String folderId = addFolder.getFolderId();
            // 查询对应的文件夹
            Cursor cursor = queryFolderCursor(folderId, addFolder.getType());
            try {
                if (cursor.moveToFirst()) {
                    // 本地数据库会删除该邮箱
                    log("Deleting serverId =", folderId + " type =" + addFolder.getType());
                    id = cursor.getLong(0);
                    ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Mailbox.CONTENT_URI, id)).build());
                    com.android.emailcommon.utility.AttachmentUris.deleteAllMailboxAttachmentFiles(context, account.mId, id);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Queues one update per changed folder that has an id plus a name or parent id and matches a
     * local row by serverId, account and type. The name is put only when non-null and the type
     * only when non-zero, but parentServerId is always put, so a change that carries only a name
     * writes a null parentServerId.
     */
    private void updateChangedFolders(SyncFolderResponseEntity fsre, ArrayList<ContentProviderOperation> ops) {
        List<Folder> changeFolders = fsre.getChangeFolders();
        if (changeFolders == null) {
            return;
        }

        for (Folder changeFolder : changeFolders) {
            long id;
            if(changeFolder.getFolderId() != null && (changeFolder.getName() != null || changeFolder.getParentId() != null)){
                Cursor cursor = queryFolderCursor(changeFolder.getFolderId(), changeFolder.getType());
                try {
                    if (cursor.moveToFirst()) {
                        // 更新该文件夹的记录
                        log("Updating serverId = ", changeFolder.getFolderId()  + " type = " + changeFolder.getType());
                        id = cursor.getLong(0);
                        ContentValues cv = new ContentValues();
                        if (changeFolder.getName() != null) {
                            cv.put("displayName", changeFolder.getName());
                        }
                        // 类型无效的则不做更新
                        if (changeFolder.getType() != 0) {
                            cv.put("type", changeFolder.getType());
                        }
                        cv.put("parentServerId", changeFolder.getParentId());
                        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Mailbox.CONTENT_URI, id)).withValues(cv).build());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Returns a cursor that when it moves to the first item returns the ID and SERVER_ID
     * of a mailbox whose serverId, accountKey and type fields match the provided remote
     * id, account and type.
     *
     * It must be closed when it is no longer needed.
     *
     * @param remoteId The server defined ID for the mailbox
     * @param type The mailbox type
     * @return the query cursor
     */
    private Cursor queryFolderCursor(String remoteId, int type) {
        // A local three-slot array is used rather than the two-slot queryArgs field; its order
        // matches the placeholders of SELECTION_BY_SERVER_ID.
        String[] queryArgs = new String[3];
        queryArgs[0] = remoteId;
        queryArgs[1] = String.valueOf(account.mId);
        queryArgs[2] = String.valueOf(type);
        Cursor cursor = contentResolver.query(Mailbox.CONTENT_URI, PROJECTION_ID_SERVER, SELECTION_BY_SERVER_ID, queryArgs, null);
        return cursor;
    }

    /**
     * Example from the initial values (current 470, max 290, min 120, hard max 1010): val 600
     * raises max and min to 600, and hard max stays 1010 because 600 is not above it. val 300 sets
     * hard max to 300, and max stays 290 because 300 is not below it. Both calls set current to
     * val, and every call, even with val equal to current, clears heartbeatStable.
     */
    void resetHeartbeat(int val) {
        log("Resetting min/max heartbeat, legal = " + val);
        if (val > currentHeartbeat) {
            // If the current max is less than the new value, bring it up
            if (maxHeartbeat < val) {
                maxHeartbeat = val;
            }
            // Increment the minimum allowed heartbeat
            if (minHeartbeat < val) {
                minHeartbeat = val;
            }
            // And set a new absolute max
            if (maxHeartbeat > hardMaxHeartbeat) {
                hardMaxHeartbeat = val;
            }
        } else if (val < currentHeartbeat) {
            // Set the new maximum heartbeat
            hardMaxHeartbeat = val;
            // If the min is greater than max, make max the new min
            if (hardMaxHeartbeat < maxHeartbeat) {
                maxHeartbeat = val;
            }
        }
        currentHeartbeat = val;
        heartbeatStable = false;
    }
    /**
     * Restores the mailbox by id and writes its fallback syncInterval directly through the
     * resolver, outside any batch, then logs and kicks the service.
     */
    private void applyPingFallback(long mailboxId) {
        Mailbox fallbackMailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
        if (fallbackMailbox != null) {
            // The fallback value is 5 for an inbox and 25 for any other, logged as
            // minutes. A missing mailbox is left untouched.
            int fallbackTime = FALLBACK_INTERVAL_DEFAULT;
            if (fallbackMailbox.mType == Mailbox.TYPE_INBOX) {
                fallbackTime = FALLBACK_INTERVAL_INBOX;
            }

            ContentValues cv = new ContentValues();
            cv.put("syncInterval", fallbackTime);
            contentResolver.update( ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId),
                    cv, null, null);
            errorLog("*** PING ERROR LOOP: Set " + fallbackMailbox.mDisplayName + " to " + fallbackTime +
                    " min sync");
            MailPushService.kick("push fallback");
        }
    }

    /**
     * Matches the phrase anywhere in the message; a null message gives false.
     */
    private boolean isConnectionReset(String message) {
        if (message != null && message.contains("reset by peer")) {
            return true;
        }
        return false;
    }
    /**
     * With setWakelock true the wake lock is requested for sleepTime plus 5000 ms and released in
     * finally even after an interrupt, which is swallowed; example: sleepTime 10000 requests 15000
     * ms.
     */
    private void sleepBeforeRetry(long sleepTime, boolean setWakelock) {
        if (setWakelock) {
            MailPushService.acquireWakeLock(wakeLockId, (5 * 1000) + sleepTime);
        }
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
        } finally {
            if (setWakelock) {
                MailPushService.releaseWakeLock(wakeLockId);
            }
        }
    }
    /**
     * Replaces any earlier hourly timer with a new one, then pings until the task is stopped or
     * the retry count passes 5. Counts 0 to 5 wait 1 ms, 1 s, 8 s, 27 s, 64 s and 125 s; after the
     * 125 s wait the count becomes 6, and the next pass sets it back to 5, arms a five-minute
     * watchdog and leaves the loop.
     */
    private void runPingLoop() {
        try {
        	if (!isStopped()) {
        		if (hourlySyncTask != null)
        			hourlySyncTask.cancel();
        		if (hourlySyncTimer != null)
        			hourlySyncTimer.cancel();

        		hourlySyncTask = new TimerTask() {
                    public void run() {
                    		// The hourly task runs on the Timer's own thread and requests a sync
                    		// only outside the do-not-disturb period.
                    		boolean state = !ContactsAccountManager.isInDoNotDisturbPeriod(context);
                    		if (state) {
                    			MailPushService.requestSync();
                    			Log.d("MESSAGE_PUSH_NOTIFY", "sync by timertask, 1hour");
                    		}
                    }
                };

        		// 每小时执行一次
                hourlySyncTimer = new Timer();
                // First run one hour after scheduling, then once an hour until cancelled here, in
                // stop or in run's finally block.
                hourlySyncTimer.schedule(hourlySyncTask, 60 * 60 * 1000, 60 * 60 * 1000);
        	}
        } catch (Exception e) {
            // An exception while setting up the hourly timer drops the task, and the ping loop
            // below still runs.
            if (hourlySyncTask != null) {
                hourlySyncTask.cancel();
                hourlySyncTask = null;
            }

        }
        while (!isStopped()) {
            try {
                log("start chunked ping!");
                LogUtil.log("MESSAGE_PUSH_NOTIFY", "start chunked ping!  pingLoopRetryTimes = " + pingRetryCount);
                if (pingRetryCount <= 5) {
                    // 计算每次重试的时间，按照重试次数的立方级增长
                    synchronized (pingLock) {
                        int pingTime = pingRetryCount * pingRetryCount * pingRetryCount * 1000;
                        // With a count of 0 the product is 0, and wait(0) would block until
                        // notified, so it is raised to 1 ms.
                        if (pingTime <= 0) {
                            pingTime = 1;
                        }
                        // Waiting on pingLock lets stop end the wait early with notifyAll instead
                        // of sleeping out the full backoff.
                        pingLock.wait(pingTime);
                    }
                    // The count is raised outside pingLock; it is volatile because the reset timer
                    // and setRetryTimes write it from other threads.
                    ++pingRetryCount;

                    // Each pass cancels the pending reset, so the count only drops to 0 once 300 s
                    // pass without a new attempt; the first attempt, at count 1, schedules none.
                    if (retryResetTask != null) {
                        retryResetTask.cancel();
                    }
                    if (retryResetTimer != null) {
                        retryResetTimer.cancel();
                    }
                    if (pingRetryCount > 1) {
                        // 5分钟后将重试次数清零
                        retryResetTask = new TimerTask() {
                            @Override
                            public void run() {
                                pingRetryCount = 0;
                            }
                        };
                        retryResetTimer = new Timer();
                        retryResetTimer.schedule(retryResetTask, 300 * 1000);
                    }
                } else {
                   // 超过重试次数，设置5分钟后的定时器并退出循环
                   pingRetryCount = 5;
                   // The reset scheduled on the previous pass is not cancelled here, so the count
                   // held at 5 can still drop to 0 before runPingLoop is entered again; otherwise
                   // the next entry starts with a 125 s wait.
                   MailPushService.setWatchdogAlarm(wakeLockId, 5 * 60 * 1000L);
                   break;
                }

                // 发送ping请求到服务器
                sendPingRequest();
            } catch (Exception e) {
                // Exceptions from a pass are logged and the loop goes on; an InterruptedException
                // from wait lands here before the count is raised, so the next pass repeats the
                // same wait.
                log(e.getMessage());
                Log.d("MESSAGE_PUSH_NOTIFY","Exception: " + e.getMessage());
            }
        }
    }

    /**
     * 发送ping请求
     */
    private void sendPingRequest() {
        // Arms a 280 s watchdog for the synced mailbox and hands the request to PushPingService
        // with a callback. The callback keeps a reference to request, so a token refresh in the
        // status 6 case updates that same object.
        try {
            // 生成实体对象，包含了TOKEN和邮箱ID
            final PingRequestEntity request = buildPingRequest();
            //设置心跳相关的watchdog
            setWatchDog(280, request.getMailBoxID());
            PushPingService.getInstance(context).ping(request, new ALMPingServiceCallBack() {

                // ping返回结果的回调
                @Override
                public void onPingResponse(final PingResponseEntity responseEntity) {
                    switch (responseEntity.status) {
                        case 1:
                            // The type string is parsed with Integer.valueOf, so a non-numeric
                            // type throws NumberFormatException inside the callback.
                            switch (Integer.valueOf(responseEntity.type)) {
                                // 服务器推送，进行一次数据同步
                                case 800:
                                    // 重新设置watchdog
                                    setWatchDog(280, request.getMailBoxID());
                                    LogUtil.log("MESSAGE_PUSH_NOTIFY", " push --------------> !!!");
                                    Log.d(logTag, "push -----------> !!!");
                                    MailPushService.requestSync();
                                    break;
                                // Type 900 logs the caller field and passes the response on as a
                                // VOIP broadcast.
                                case 900:
                                    // VOIP来电
                                    Log.d("MESSAGE_PUSH_NOTIFY", "voip call by " + responseEntity.getVoipData().data.c);
                                    LogUtil.log("MESSAGE_PUSH_NOTIFY", "voip call by " + responseEntity.getVoipData().data.c);
                                    sendVoipIntent(responseEntity);
                                    break;
                                case 910:
                                    Log.d("MESSAGE_PUSH_NOTIFY", "system msg = ");
                                    LogUtil.log("MESSAGE_PUSH_NOTIFY", " system msg --------------> !!!");
                                    handleSystemMsg(responseEntity.getSystemMsg());
                                    break;
                                case 920:
                                    Log.d("MESSAGE_PUSH_NOTIFY", "relation change = " + responseEntity.getRelationData().toString());
                                    LogUtil.log("MESSAGE_PUSH_NOTIFY", " relation change --------------> !!!");
                                    // 处理关系变化请求
                                    ContactPushHandler.handleRelationPush(context, responseEntity.getRelationData());
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            // Status 4 re-arms the watchdog with the server's heartBeatTime;
                            // example: 240 gives an alarm of (240 + 30) × 1000 = 270000 ms.
                            Integer continueTime = responseEntity.heartBeatTime;
                            // 心跳间隔
                            setWatchDog(continueTime, request.getMailBoxID());
                            break;
                        case 6:
                            // Status 6: on a successful refresh the new token goes into the
                            // request this callback holds; on failure the whole task is aborted.
                            if (AuxService.getInstance().getTokenHelper().refreshToken(context)) {
                                Log.d(PushPingService.TAG, "ping invalid token!  refersh token ok~!");
                                request.setAccessToken(AuxService.getInstance().getTokenHelper().getAccessToken(context));
                            } else {
                                Log.d(PushPingService.TAG, "ping invalid token!  refersh token failed~!");
                                PushSyncTask.this.abortSync();
                            }
                            break;
                        default:
                            break;
                    }
                }

            }, getClass().getSimpleName());
        } catch (Exception e) {
            // Failures while building or sending the request are logged and swallowed, so
            // runPingLoop moves on to its next pass.
            errorLog("ping failed, e = " + e.getMessage() + " cause=" + e.getCause() + " fillStackInfo" + e.fillInStackTrace());
            e.printStackTrace();
            Log.d(PushPingService.TAG, e.getMessage());
        }
    }

    /**
     * Clears the alarm for the id; setWatchDog calls it first so the old alarm is gone before the
     * new one is set.
     */
    private void keepAwake(long id) {
        MailPushService.clearWatchdogAlarm(id);
    }

    private void setWatchDog(int watchDog, long id) {
        // Adds 30 s to the given seconds and converts to ms; example: 280 gives 310000 ms.
        // Exceptions from clearing or setting the alarm are swallowed.
        int wd = (watchDog + 30) * 1000;// 30s是延时

        try {
            keepAwake(id);

            MailPushService.setWatchdogAlarm(id, wd);

            log("setWatchDog:" + wd);
        } catch (Exception e) {
        }
    }

    /**
     * 处理系统消息，具体根据system msg的类型进行不同的处理, 100:日志上传 200:软件升级 400:清除数据
     * @param data
     */
    private void handleSystemMsg(PingResponseEntity.SystemMsg data) {
        // A null message or body ends here. "100" sends feedback only while Wi-Fi is connected;
        // "300" and any unknown type do nothing.
        if (data == null || data.data == null) {
            return;
        }
        String type = data.data.type;
        Intent intent = null;
        if (SYSTEM_MSG_PUSH_UPLOAD.equals(type)) {
            if (HttpHelper.isWifiConnected(context)) {
            	final String tag = "Server push upload";
                AliEduHttpUtils.sendFeedback(tag, true);
            }
        } else if (SYSTEM_MSG_UPGRADE.equals(type)) {
            if (data.data != null) {
                // The fourth argument is true only when upgradeWay equals "web".
                UpdateNotifier.showUpdateNotification(context, data.data.url,
                        data.data.upgradeDesc, UPGRADE_WAY_WEB.equals(data.data.upgradeWay),
                        data.data.version);
            }
        } else if (SYSTEM_MSG_CLEAR_DATA.equals(type)) {
            // The clear broadcast goes out before the account is logged out.
            intent = new Intent();
            intent.setAction("com.alibaba.aliedu.remote.clear");
            context.sendBroadcast(intent);
            AccountSettingsDialogs.logoutAccount(context);
        } else if (SYSTEM_MSG_SILENT.equals(type)) {
        }
    }

    /**
     * 发送Voip的广播到相应的监听广播的receiver中去
     * @param responseEntity
     */
    private void sendVoipIntent(PingResponseEntity responseEntity) {
        // Copies the u, c and v fields of the VOIP data into the uuid, caller and video extras,
        // adds type "voip" and an empty account, and broadcasts with action
        // com.alibaba.alimei.voip. Any exception here, for example from missing VOIP data, is only
        // logged.
        try {
            Intent oIntent = new Intent();
            oIntent.putExtra(EXTRA_UUID, responseEntity.getVoipData().data.u);
            oIntent.putExtra(EXTRA_CALLER, responseEntity.getVoipData().data.c);
            oIntent.putExtra(EXTRA_VIDEO, responseEntity.getVoipData().data.v);
            oIntent.putExtra(EXTRA_TYPE, VOIP_TYPE_VALUE);
			// 当前为空
            oIntent.putExtra(EXTRA_ACCOUNT, "");

            oIntent.setAction("com.alibaba.alimei.voip");
            context.sendBroadcast(oIntent);
        } catch (Exception ex) {
            Log.d(PushPingService.TAG, "sendVoipIntent failed!  Execption:" + ex.getMessage());
        }
    }

    /**
     * Uses the shared queryArgs field: account.mId goes into the first slot and the argument into
     * the second. Returns -1 when no row matches.
     */
    protected long queryMailboxId(long accountId) {
        queryArgs[0] = Long.toString(account.mId);
        queryArgs[1] = String.valueOf(accountId);
        Cursor cursor = contentResolver.query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                SELECTION_ACCOUNT_SERVER, queryArgs, null);
        // A null cursor is turned into ProviderUnavailableException; otherwise the cursor is
        // closed in finally on both the found and the not-found path.
        if (cursor == null)
            throw new com.android.emailcommon.provider.ProviderUnavailableException();
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return -1;
    }
    /**
     * 构造Ping数据实体
     * @return
     */
    private PingRequestEntity buildPingRequest() {
        // Every request is an "increment" ping carrying the stored access token, read anew on each
        // call, and the id of the mailbox this task syncs.
        PingRequestEntity prEntity = new PingRequestEntity();
        prEntity.setPingType("increment");
        prEntity.setAccessToken(Account.getAccessToken(context));
        prEntity.setMailBoxID(syncMailbox.mId);
        return prEntity;
    }

    /**
     * 将同步的退出状态映射为回调的状态码
     *
     * @param exitStatus the exit status of the sync
     * @return the status code
     */
    private int mapHeartbeatType(int exitStatus) {
        switch (exitStatus) {
            case 2:
                return 22;
            case 4:
                return 23;
            default:
                return 0;
        }
    }

    @Override
    public boolean stop() {
        // Order matters: the retry count is reset before waking the loop, so a loop that wakes
        // does not see the old count. The ping and the timers are then cancelled, and only then is
        // the base stop run.
        setRetryTimes(0);
        synchronized (pingLock) {
            pingLock.notifyAll();
        }
        // The ping is stopped with the tag "alarm", while sendPingRequest starts pings with the
        // class's simple name.
        PushPingService.getInstance(context).stopPing("alarm");
        if (hourlySyncTimer != null) {
            hourlySyncTimer.cancel();
        }
        if (retryResetTimer != null) {
            retryResetTimer.cancel();
        }
        return super.stop();
    }

    /**
     * Clamps the given count to 0 through 4. Example: 7 gives 4 and -2 gives 0; at count 4 the
     * loop's next pass waits 4 × 4 × 4 = 64 s.
     */
    public void setRetryTimes(int i) {
        // 超过4次时按4次计
        pingRetryCount = i <= 4 ? i : 4;
        if(pingRetryCount < 0) {
        	pingRetryCount = 0;
        }
    }
}
