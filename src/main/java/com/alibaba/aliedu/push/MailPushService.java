package com.alibaba.aliedu.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * The push engine. It keeps one sync service per mailbox that needs syncing, each on its own
 * thread (EasSyncService.createServiceForMailbox picks the kind by mailbox type):
 * <ul>
 * <li>every account has a push mailbox (type 68) whose service, PushSyncTask, holds the ping
 * stream open and calls requestSync() when the server announces new items (type 800);</li>
 * <li>requestSync() runs the chat, notice and homework mailboxes (syncInterval -2 or -3) through
 * their adapters;</li>
 * <li>mailboxes at syncInterval -2 (not synced yet) are started by the scheduler thread, and
 * mailboxes with a positive syncInterval (minutes) are synced when that time has passed.</li>
 * </ul>
 * The scheduler thread wakes when a service ends, when something calls kick(), and when the next
 * timed sync is due. Status of the syncs goes to the IEmailServiceCallbacks registered with
 * addCallback, through the callback object getService() returns.
 */
public class MailPushService extends Service implements Runnable {
    private static final String TAG = "MailPushService";

    private static final int PUSH_MAILBOX_TYPE = 68;
    /** A mailbox whose service ended is not restarted by the scheduler sooner than this. */
    private static final long RESTART_HOLD_MS = 10 * 1000L;
    /** ... or, when it ended with an error, sooner than this. */
    private static final long ERROR_HOLD_MS = 60 * 1000L;
    /** The scheduler looks at the mailboxes at least this often. */
    private static final long MAX_WAIT_MS = 30 * 60 * 1000L;
    private static final String PUSH_KEY_FILE = "push_key";
    /** Local changes are sent this long after the last one (EmailSyncAlarmReceiver). */
    private static final long SYNC_ALARM_DELAY_MS = 10 * 1000L;

    private static volatile MailPushService INSTANCE;
    private static Context serviceContext;
    private static Thread schedulerThread;

    private static final Object syncLock = new Object();
    private static final Object kickLock = new Object();
    private static boolean kicked = false;

    /** Running sync services by mailbox id; guarded by syncLock. */
    private static final HashMap<Long, AbstractSyncService> serviceMap = new HashMap<Long, AbstractSyncService>();
    /** Earliest time (elapsed realtime) the scheduler may start a mailbox again. */
    private static final HashMap<Long, Long> mailboxHolds = new HashMap<Long, Long>();
    /** Earliest time the push mailbox of an account may be started again after an I/O error. */
    private static final HashMap<Long, Long> accountHolds = new HashMap<Long, Long>();
    /** Accounts whose login failed: their push waits for the next start. */
    private static final HashSet<Long> loginFailedAccounts = new HashSet<Long>();
    /** Accounts whose folder list must be synced again. */
    private static final HashSet<Long> folderSyncAccounts = new HashSet<Long>();

    private static final HashMap<Long, PowerManager.WakeLock> wakeLocks = new HashMap<Long, PowerManager.WakeLock>();

    private static boolean autoSync = true;
    private static int syncTime = 0;
    private static long lastTimedSync = 0;

    private static String pushKey;

    private static final RemoteCallbackList<IEmailServiceCallback> callbacks =
            new RemoteCallbackList<IEmailServiceCallback>();
    private static final ServiceCallback serviceCallback = new ServiceCallback();

    /**
     * Starts the engine for a signed-in account. The push (ping stream) always runs; without
     * autoSync the mailboxes are in addition synced every syncTime minutes (not when syncTime is
     * 0 or less).
     */
    public static Starter create(boolean autoSync, int syncTime) {
        return new Starter(autoSync, syncTime);
    }

    public static class Starter {
        private final boolean autoSync;
        private final int syncTime;

        Starter(boolean _autoSync, int _syncTime) {
            autoSync = _autoSync;
            syncTime = _syncTime;
        }

        public void start(Context context, HostAuth hostAuth) {
            synchronized (syncLock) {
                MailPushService.autoSync = autoSync;
                MailPushService.syncTime = syncTime;
                // A new sign-in of the account: whatever held its push back is retried.
                if (hostAuth != null) {
                    loginFailedAccounts.remove(hostAuth.mAccountKey);
                    accountHolds.remove(hostAuth.mAccountKey);
                }
            }
            logDebug("start, autoSync = " + autoSync + ", syncTime = " + syncTime);
            context.startService(new Intent(context, MailPushService.class));
            kick("start");
        }
    }

    /**
     * A message read, hidden or deleted here (through EmailMessage.SYNC_CONTENT_URI) waits in the
     * change tables: the sync alarm's receiver requests a sync of its mailbox.
     */
    private final ContentObserver syncedMessageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SYNC_ALARM_DELAY_MS,
                    PendingIntent.getBroadcast(MailPushService.this, 0,
                            new Intent(MailPushService.this, EmailSyncAlarmReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        serviceContext = getApplicationContext();
        getContentResolver().registerContentObserver(EmailContent.EmailMessage.SYNC_CONTENT_URI, true,
                syncedMessageObserver);
    }

    /**
     * Starts the scheduler if it is not running. An intent with the extra "mailbox" (a mailbox
     * id) also asks for a sync of that mailbox.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (syncLock) {
            if (schedulerThread == null || !schedulerThread.isAlive()) {
                schedulerThread = new Thread(this, TAG);
                schedulerThread.start();
            }
        }
        long mailboxId = intent == null ? 0 : intent.getLongExtra("mailbox", 0);
        if (mailboxId > 0) {
            requestSync(mailboxId, 0);
        }
        kick("start command");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        logDebug("onDestroy");
        getContentResolver().unregisterContentObserver(syncedMessageObserver);
        Thread thread;
        synchronized (syncLock) {
            // From here on nothing is started (startMailbox looks at INSTANCE).
            INSTANCE = null;
            thread = schedulerThread;
            schedulerThread = null;
            for (AbstractSyncService svc : new ArrayList<AbstractSyncService>(serviceMap.values())) {
                svc.stop();
            }
            serviceMap.clear();
        }
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * The scheduler: starts what checkMailboxes finds due, then sleeps until kicked or until the
     * next timed sync.
     */
    @Override
    public void run() {
        Thread me = Thread.currentThread();
        while (schedulerThread == me) {
            long wait;
            try {
                wait = checkMailboxes();
            } catch (RuntimeException e) {
                Log.e(TAG, "checkMailboxes failed", e);
                wait = ERROR_HOLD_MS;
            }
            synchronized (kickLock) {
                if (!kicked) {
                    try {
                        kickLock.wait(wait);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                kicked = false;
            }
        }
        logDebug("scheduler ended");
    }

    /**
     * Gives every account its push mailbox, then starts the mailboxes that are due. Returns how
     * long the scheduler may sleep.
     */
    private long checkMailboxes() {
        Context context = serviceContext;
        if (context == null) {
            return MAX_WAIT_MS;
        }
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI, Account.ID_PROJECTION,
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    addPushMailbox(context, c.getLong(0));
                }
            } finally {
                c.close();
            }
        }

        synchronized (syncLock) {
            // A service that ended without unregistering (its account or mailbox was gone)
            removeEndedServices();
        }
        long now = SystemClock.elapsedRealtime();
        long wall = System.currentTimeMillis();
        long wait = MAX_WAIT_MS;
        if (!autoSync && syncTime > 0) {
            long period = syncTime * 60 * 1000L;
            if (now - lastTimedSync >= period) {
                lastTimedSync = now;
                requestSync();
            }
            wait = Math.min(wait, period - (now - lastTimedSync));
        }
        c = context.getContentResolver().query(Mailbox.CONTENT_URI,
                new String[] {"_id", "type", "accountKey", "syncInterval", "syncTime"},
                "syncInterval=-2 OR syncInterval>0", null, null);
        if (c == null) {
            return wait;
        }
        try {
            while (c.moveToNext()) {
                long mailboxId = c.getLong(0);
                int type = c.getInt(1);
                long accountId = c.getLong(2);
                int interval = c.getInt(3);
                synchronized (syncLock) {
                    if (serviceMap.containsKey(mailboxId)) {
                        continue;
                    }
                    Long hold = mailboxHolds.get(mailboxId);
                    if (hold != null && hold > now) {
                        wait = Math.min(wait, hold - now);
                        continue;
                    }
                    if (type == PUSH_MAILBOX_TYPE) {
                        if (loginFailedAccounts.contains(accountId)) {
                            continue;
                        }
                        hold = accountHolds.get(accountId);
                        if (hold != null && hold > now) {
                            wait = Math.min(wait, hold - now);
                            continue;
                        }
                    } else if (interval > 0) {
                        long due = c.getLong(4) + interval * 60 * 1000L;
                        if (due > wall) {
                            wait = Math.min(wait, due - wall);
                            continue;
                        }
                    }
                    startMailbox(context, mailboxId);
                }
            }
        } finally {
            c.close();
        }
        return Math.max(wait, 1000L);
    }

    /**
     * Drops the services whose thread has ended; the caller holds syncLock.
     */
    private static void removeEndedServices() {
        for (AbstractSyncService svc : new ArrayList<AbstractSyncService>(serviceMap.values())) {
            Thread thread = svc.syncThread;
            if (thread == null || !thread.isAlive()) {
                serviceMap.remove(svc.mailboxId);
            }
        }
    }

    /**
     * Creates the account's push mailbox (type 68, syncInterval -2) when it has none.
     */
    public static void addPushMailbox(Context context, long accountId) {
        synchronized (syncLock) {
            if (Mailbox.findMailboxOfType(context, accountId, PUSH_MAILBOX_TYPE) != -1) {
                return;
            }
            Mailbox push = Mailbox.newMailbox(accountId, PUSH_MAILBOX_TYPE, "push");
            push.mSyncInterval = -2;
            push.mFlagVisible = false;
            push.save(context);
            logDebug("push mailbox added for account " + accountId);
        }
    }

    /**
     * Creates and runs the sync service of a mailbox; the caller holds syncLock and has checked
     * that none runs. Nothing is started while the service is not running (before onCreate,
     * after onDestroy).
     */
    private static void startMailbox(Context context, long mailboxId) {
        if (INSTANCE == null) {
            logDebug("not started, the service is not running: mailbox " + mailboxId);
            return;
        }
        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
        if (mailbox == null) {
            return;
        }
        EasSyncService svc = EasSyncService.createServiceForMailbox(context, mailbox);
        serviceMap.put(mailboxId, svc);
        mailboxHolds.remove(mailboxId);
        Thread thread = new Thread(svc, mailbox.mDisplayName + "(" + mailboxId + ")");
        svc.syncThread = thread;
        logDebug("start sync of mailbox " + mailboxId + ", type " + mailbox.mType);
        thread.start();
    }

    /**
     * Syncs the chat, notice and homework mailboxes (all mailboxes at syncInterval -2 or -3
     * except the push mailbox): a mailbox whose service runs goes round once more, the others
     * are started.
     */
    public static void requestSync() {
        Context context = serviceContext;
        if (context == null) {
            logDebug("requestSync: service not started");
            return;
        }
        Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                "syncInterval IN (-2,-3) AND type!=68", null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                requestSync(c.getLong(0), 0);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Syncs one mailbox now. reason is what asks for it (0: local changes to send); it is only
     * logged.
     */
    public static void requestSync(long mailboxId, int reason) {
        Context context = serviceContext;
        if (context == null) {
            logDebug("requestSync(" + mailboxId + "): service not started");
            return;
        }
        logDebug("requestSync mailbox " + mailboxId + ", reason " + reason);
        synchronized (syncLock) {
            removeEndedServices();
            AbstractSyncService svc = serviceMap.get(mailboxId);
            if (svc != null) {
                svc.pendingUserRequest = 1;
                return;
            }
            startMailbox(context, mailboxId);
        }
    }

    /**
     * Wakes the scheduler to look at the mailboxes again.
     */
    public static void kick(String reason) {
        logDebug("kick: " + reason);
        synchronized (kickLock) {
            kicked = true;
            kickLock.notifyAll();
        }
    }

    /**
     * Called by a sync service whose run has ended.
     */
    public static void unregisterService(AbstractSyncService svc) {
        boolean again = false;
        synchronized (syncLock) {
            if (serviceMap.get(svc.mailboxId) == svc) {
                serviceMap.remove(svc.mailboxId);
            }
            long hold = svc.syncStatus == 0 && svc.exitStatus == 0 ? RESTART_HOLD_MS : ERROR_HOLD_MS;
            mailboxHolds.put(svc.mailboxId, SystemClock.elapsedRealtime() + hold);
            // A sync asked for after the service's last pass had started is run now.
            again = svc.pendingUserRequest != 0 && !svc.stopRequested;
        }
        releaseWakeLock(svc.wakeLockId);
        if (again) {
            requestSync(svc.mailboxId, 0);
        }
        kick("service ended");
    }

    public static void done(AbstractSyncService svc) {
        unregisterService(svc);
    }

    /**
     * Whether the service of the mailbox has been stopped from outside (it is no longer
     * registered).
     */
    public static boolean isMailboxStopped(long mailboxId) {
        synchronized (syncLock) {
            return !serviceMap.containsKey(mailboxId);
        }
    }

    /**
     * Stops the syncs of the account's mailboxes except its push mailbox: its folders are about to
     * be deleted.
     */
    public static void clearAccountData(long accountId) {
        synchronized (syncLock) {
            for (AbstractSyncService svc : new ArrayList<AbstractSyncService>(serviceMap.values())) {
                if (svc.mailbox != null && svc.mailbox.mAccountKey == accountId
                        && svc.mailbox.mType != PUSH_MAILBOX_TYPE) {
                    svc.stop();
                    serviceMap.remove(svc.mailboxId);
                }
            }
        }
    }

    /**
     * The push service of the account ended on an I/O error: it is started again after a
     * while.
     */
    public static void reportIoError(long accountId) {
        synchronized (syncLock) {
            accountHolds.put(accountId, SystemClock.elapsedRealtime() + ERROR_HOLD_MS);
        }
        logDebug("I/O error, account " + accountId);
    }

    /**
     * The server refused the account's login. Listeners get status 22; with hold, the account's
     * push is not started again until the engine is started anew (create().start()).
     */
    public static void reportLoginFailure(Context context, long accountId, boolean hold) {
        if (hold) {
            synchronized (syncLock) {
                loginFailedAccounts.add(accountId);
            }
        }
        try {
            callback().syncMailboxListStatus(accountId, 22, 0);
        } catch (RemoteException e) {
        }
    }

    public static boolean isFolderSyncRequired(Account account) {
        synchronized (syncLock) {
            return folderSyncAccounts.contains(account.mId);
        }
    }

    public static void setMailboxSyncFlag(Context context, long accountId, boolean required) {
        synchronized (syncLock) {
            if (required) {
                folderSyncAccounts.add(accountId);
            } else {
                folderSyncAccounts.remove(accountId);
            }
        }
        kick("folder sync flag");
    }

    /**
     * Selection over the message change tables (Message_Updates / Message_Deletes) of every
     * account the engine syncs.
     */
    public static String getSyncSelection() {
        return "accountKey IN (SELECT _id FROM Account)";
    }

    /**
     * The watchdog of a mailbox went off: its service heard nothing from the server in time and
     * is stopped, so that the scheduler starts it afresh. With no service running the engine is
     * only woken (started, if it is not running).
     */
    public static void onMailboxAlarm(Context context, long mailboxId) {
        logDebug("alarm for mailbox " + mailboxId);
        AbstractSyncService svc;
        synchronized (syncLock) {
            svc = serviceMap.get(mailboxId);
            mailboxHolds.remove(mailboxId);
        }
        if (svc != null) {
            svc.stop();
        } else if (INSTANCE == null) {
            context.startService(new Intent(context, MailPushService.class));
        }
        kick("alarm");
    }

    private static PendingIntent alarmIntent(Context context, long id) {
        Intent intent = new Intent(context, MailboxAlarmReceiver.class);
        intent.putExtra("mailbox", id);
        return PendingIntent.getBroadcast(context, (int) id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setWatchdogAlarm(long id, long millis) {
        Context context = serviceContext;
        if (context == null) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis,
                alarmIntent(context, id));
    }

    public static void clearWatchdogAlarm(long id) {
        Context context = serviceContext;
        if (context == null) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context, id));
    }

    /**
     * Keeps the CPU awake for the given time (at most) on behalf of id.
     */
    public static void acquireWakeLock(long id, long millis) {
        Context context = serviceContext;
        if (context == null) {
            return;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.get(id);
            if (lock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":" + id);
                lock.setReferenceCounted(false);
                wakeLocks.put(id, lock);
            }
            lock.acquire(millis);
        }
    }

    public static void releaseWakeLock(long id) {
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.remove(id);
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * This device's key for the push server, made once and kept in a file of the app.
     */
    public static synchronized String getPushKey(Context context) throws IOException {
        if (pushKey != null) {
            return pushKey;
        }
        File file = new File(context.getFilesDir(), PUSH_KEY_FILE);
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file), 128);
            try {
                pushKey = reader.readLine();
            } finally {
                reader.close();
            }
        }
        if (pushKey == null || pushKey.length() == 0) {
            pushKey = "aliedu" + UUID.randomUUID().toString().replace("-", "");
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(pushKey);
            } finally {
                writer.close();
            }
        }
        return pushKey;
    }

    /**
     * Registers a listener for sync status; a null one is ignored.
     */
    public static void addCallback(IEmailServiceCallback cb) {
        if (cb != null) {
            callbacks.register(cb);
        }
    }

    public static ServiceCallback getService() {
        return serviceCallback;
    }

    public static ServiceCallback getCallback() {
        return serviceCallback;
    }

    public static ServiceCallback getPushCallback() {
        return serviceCallback;
    }

    public static ServiceCallback callback() {
        return serviceCallback;
    }

    /**
     * Reports of the sync services, passed on to every registered IEmailServiceCallback. A
     * listener that fails is skipped. The message-load report goes by three names.
     */
    public static class ServiceCallback {

        private interface Call {
            void to(IEmailServiceCallback cb) throws RemoteException;
        }

        private void broadcast(Call call) {
            synchronized (callbacks) {
                int n = callbacks.beginBroadcast();
                try {
                    for (int i = 0; i < n; i++) {
                        try {
                            call.to(callbacks.getBroadcastItem(i));
                        } catch (RemoteException e) {
                        } catch (RuntimeException e) {
                            Log.w(TAG, "callback failed", e);
                        }
                    }
                } finally {
                    callbacks.finishBroadcast();
                }
            }
        }

        /** Sync status of a mailbox: 1 syncing, 0 done, others errors. */
        public void setSyncStatus(final long mailboxId, final int status, final int progress)
                throws RemoteException {
            broadcast(new Call() {
                public void to(IEmailServiceCallback cb) throws RemoteException {
                    cb.onMailboxStatus(mailboxId, status, progress);
                }
            });
        }

        /** Status of an account's folder list / push: 1 syncing, 0 done, others errors. */
        public void syncMailboxListStatus(final long accountId, final int status, final int progress)
                throws RemoteException {
            broadcast(new Call() {
                public void to(IEmailServiceCallback cb) throws RemoteException {
                    cb.onMailboxListStatus(accountId, status, progress);
                }
            });
        }

        /** A message body was loaded: 0 done, 2 failed. */
        public void loadMessageStatus(final long messageId, final int status) throws RemoteException {
            broadcast(new Call() {
                public void to(IEmailServiceCallback cb) throws RemoteException {
                    cb.onMessageStatus(messageId, status, 0);
                }
            });
        }

        public void onMessageLoaded(long messageId, int status) throws RemoteException {
            loadMessageStatus(messageId, status);
        }

        public void notifyMailStatus(long messageId, int status) throws RemoteException {
            loadMessageStatus(messageId, status);
        }

        /** Send status of an outgoing message: 1 sending, 0 sent, others errors. */
        public void notifyStatus(final long messageId, String taskId, final int status, int progress)
                throws RemoteException {
            broadcast(new Call() {
                public void to(IEmailServiceCallback cb) throws RemoteException {
                    cb.onSendMessageStatus(messageId, status);
                }
            });
        }
    }

    public static void logDebug(String message) {
        if (PushConfig.DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void logEvent(String tag, String message) {
        if (PushConfig.DEBUG) {
            Log.d(tag, message);
        }
    }
}
