package com.alibaba.aliedu.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of the per-mailbox sync services. MailPushService creates one for a mailbox
 * (EasSyncService.createServiceForMailbox) and runs it on its own thread; the service syncs the
 * mailbox, works off its request queue and unregisters itself when it ends.
 *
 * The adapters report back through the setters below; they were written with different names
 * for the same calls, so each setter is here under every name they use.
 */
public abstract class AbstractSyncService implements Runnable {

    public Context context;
    /** The mailbox this service syncs; syncMailbox is the same mailbox. */
    public Mailbox mailbox;
    public Mailbox syncMailbox;
    public Account account;
    public long mailboxId;
    /** Written into the mailbox's syncStatus column when a sync ends well. */
    public String syncKey;
    /** Result of a mailbox sync: 0 ok, 1 I/O error, 2 auth error, 3 general, 4 mailbox gone, 5 protocol. */
    public int syncStatus = 0;
    /** Result of the push (ping) service's run: 0 ok, 1 I/O error, 3 exception, 4 login failed. */
    public int exitStatus = 0;
    public volatile boolean stopRequested = false;
    /** Set while the sync loop should go on with another pass (the server has more). */
    public volatile boolean loopRequested = false;
    /** Set by MailPushService when a sync is asked for while this service is running. */
    public volatile int pendingUserRequest = 0;
    public int protocolVersion = 0;
    public final LinkedBlockingQueue<PushCallback> requestQueue = new LinkedBlockingQueue<PushCallback>();
    public volatile Thread syncThread;
    public String logTag = "AbstractSyncService";
    /** Id under which the service's wake lock and watchdog alarm are kept: its mailbox id. */
    public long wakeLockId;

    private final Object lock = new Object();

    public AbstractSyncService(Context _context, Mailbox _mailbox) {
        context = _context;
        mailbox = _mailbox;
        syncMailbox = _mailbox;
        mailboxId = _mailbox.mId;
        wakeLockId = _mailbox.mId;
        syncKey = _mailbox.mSyncKey;
        logTag = _mailbox.mDisplayName == null ? logTag : _mailbox.mDisplayName;
        account = Account.restoreAccountWithId(_context, _mailbox.mAccountKey);
    }

    /**
     * A service with no mailbox, for work outside the mailbox syncs.
     */
    public AbstractSyncService(String _name) {
        logTag = _name;
    }

    public abstract boolean abortActivePost();

    public abstract void abortPingPost();

    public abstract void abortPost();

    public abstract Bundle validateAccount(HostAuth hostAuth, Context context);

    /**
     * Lock for the state the abort calls share with the sync thread; the adapters hold it while
     * they apply a server answer.
     */
    public Object getLock() {
        return lock;
    }

    public Object getSyncLock() {
        return lock;
    }

    public Object getSynchronizer() {
        return lock;
    }

    /**
     * Stops the service: the sync loop ends after its current step, and a running request is
     * aborted. Returns false when the service had already been stopped.
     */
    public boolean stop() {
        boolean wasRunning = !stopRequested;
        abortPost();
        stopRequested = true;
        return wasRunning;
    }

    public boolean isStopped() {
        return stopRequested;
    }

    /**
     * Gives up the running sync, as after a failed commit or a token that can't be refreshed.
     */
    public void abortSync() {
        stop();
    }

    public void enqueueRequest(PushCallback request) {
        requestQueue.offer(request);
    }

    public boolean hasPendingRequests() {
        return !requestQueue.isEmpty();
    }

    public boolean hasConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A message the adapter found moved to another mailbox: queued, the sync loop moves it on the
     * server.
     */
    public void addChangeRecord(ChangeRecord record) {
        enqueueRequest(record);
    }

    public void recordChange(ChangeRecord record) {
        addChangeRecord(record);
    }

    /**
     * The adapter wiped the mailbox's local data (bad sync key): queued requests are about
     * messages that are gone.
     */
    public void onLocalDataCleared() {
        requestQueue.clear();
    }

    public void reset() {
        onLocalDataCleared();
    }

    public void resetSyncState() {
        onLocalDataCleared();
    }

    /** Whether the sync loop goes on with another pass. */
    public void setMoreAvailable(boolean more) {
        loopRequested = more;
    }

    public void setSyncResult(boolean more) {
        setMoreAvailable(more);
    }

    /** The result of the mailbox sync (see syncStatus). */
    public void setSyncStatus(int status) {
        syncStatus = status;
    }

    public void setExitStatus(int status) {
        setSyncStatus(status);
    }

    public void setBackoff(int status) {
        setSyncStatus(status);
    }

    /**
     * Debug log; the parts are joined as they are.
     */
    public void log(Object... parts) {
        if (PushConfig.DEBUG) {
            StringBuilder sb = new StringBuilder();
            for (Object part : parts) {
                sb.append(part);
            }
            Log.d(logTag, sb.toString());
        }
    }

    public void log(String message, Exception e) {
        Log.e(logTag, message, e);
    }

    public void userLog(Object... parts) {
        log(parts);
    }

    public void errorLog(String message) {
        Log.e(logTag, message);
    }
}
