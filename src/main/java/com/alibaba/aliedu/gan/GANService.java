/*
 * Bound Android service that exposes the GAN calls over a binder interface. Each interface method
 * hands its work to a static GanApiClient method, passing the service as the Context and, except
 * for login, the HostAuth of the default account, which is loaded once and cached in a field.
 */
package com.alibaba.aliedu.gan;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.push.PushConfig;
import com.alibaba.aliedu.util.LogUtil;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.IEmailServiceCallback_GAN;
import com.android.emailcommon.service.IEmailService_GAN;

/**
 * GAN服务
 */
public class GANService extends Service {
    public static final String TAG = GANService.class.getSimpleName();
    protected static final GANService instance = null;

    /**
     * Read by GanApiClient and GanHttpClient to decide whether request details and error replies
     * are written to the log.
     */
    public static boolean logEnabled = true;
    /**
     * Cached between binder calls; a token refresh writes its new token into this same object, so
     * later calls use it without reloading.
     */
    private HostAuth hostAuth;

    /**
     * The interface keeps stock Email's method names; each one is the GAN call named by the
     * proxy's task label: validateConfig logs in, deleteAccountData sends feedback, getConfig
     * checks the app version, getAccounts refreshes the token and getCapabilities subscribes.
     */
    private final IEmailService_GAN.Stub binder = new IEmailService_GAN.Stub() {

        @Override
        public Bundle validateConfig(HostAuth hostAuth) throws RemoteException {
            // Uses the HostAuth passed by the caller, not the cached one.
            return GanApiClient.login(hostAuth, GANService.this);
        }

        @Override
        public void setCallback(IEmailServiceCallback_GAN cb) throws RemoteException {

        }

        @Override
        public void deleteAccountData(String content) throws RemoteException {
            GanApiClient.feedback(content, GANService.this, getHostAuth());
        }

        @Override
        public String getProviderDomain(String username) throws RemoteException {
            return processRequest(username);
        }

        @Override
        public Bundle getConfig() throws RemoteException {
            return GanApiClient.checkAppVersion(GANService.this, getHostAuth());
        }

        @Override
        public Bundle getAccounts() throws RemoteException {
            return GanApiClient.refreshToken(GANService.this, getHostAuth());
        }

        @Override
        public Bundle getCapabilities() throws RemoteException {
            return GanApiClient.subscribe(GANService.this, getHostAuth());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Reloads from the default account when nothing is cached or the cached copy has no access
     * token, so a refresh reply without accessToken leads to a fresh read next time. Returns null
     * when there is no default account.
     */
    private HostAuth getHostAuth() {
        if (hostAuth == null || hostAuth.mAccessToken == null) {
            Account account = Account.restoreAccountWithId(this, Account.getDefaultAccountId(this));
            if (account == null) {
                return null;
            }
            hostAuth = account.getOrCreateHostAuthRecv(this);
        }
        return hostAuth;
    }

    protected String processRequest(String paramString) {
        return null;
    }

    /**
     * debug专用
     */
    public static void logWithTag(String message) {
        logDebug(TAG, message);
    }

    /**
     * Writes to logcat only when PushConfig.debugLogEnabled is set, and to the log file only when
     * saveLogEnabled is set as well.
     */
    public static void logDebug(String tag, String message) {
        if(PushConfig.debugLogEnabled) {
            Log.d(tag, message);
            if(PushConfig.saveLogEnabled) {
                LogUtil.writeLog(tag, message);
            }
        }
    }
}
