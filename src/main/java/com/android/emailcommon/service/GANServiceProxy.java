/*
 * Calls the GAN email service through a bound interface and keeps a process-wide cache of the
 * default account's HostAuth for token lookups. Each instance method hands a named ProxyTask to
 * the ServiceProxy base. The task installs the optional callback, calls the remote method and
 * stores the reply in the shared result field, which the caller reads after waitForCompletion. An
 * empty reply becomes a bundle with result code 0. Static helpers build a default proxy, run these
 * calls in AsyncTasks after reloading cachedHostAuth, and treat a result code of -1 as success.
 */
package com.android.emailcommon.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.Controller;
import com.alibaba.aliedu.Email;
import com.android.emailcommon.EmailCommonSetup;
import com.android.emailcommon.EmailProviderSetup;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.AccountStore;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;

import java.io.IOException;

/**
 * Class for using IEmailService_GAN and IEmailServiceCallback_GAN interfaces. All of the asynchronous
 * calls are handled via the callback.
 */

public class GANServiceProxy extends ServiceProxy implements IEmailService_GAN {
    /**
     * Intent action that newService uses, and through it every static helper, to reach the
     * service.
     */
    public static final String GAN_SERVICE_INTENT_ACTION = "com.alibaba.aliedu.GAN_SERVICE_INTENT";
    /**
     * Bundle key for the reply's result code. revalidateAccount and validateAccount take -1 as
     * success, and the proxy methods store 0 here when the service gave no reply.
     */
    public static final String VALIDATE_RESULT_CODE_KEY = "validate_result_code";
    public static final String VALIDATE_ERROR_CODE_KEY = "validate_error_code";

    private static final String TAG = "GANServiceProxy";

    /**
     * Remote interface set by onConnected, which the ProxyTasks call through.
     */
    private IEmailService_GAN service;
    /**
     * Last reply written by a ProxyTask, shared by all methods of this instance and read only
     * after waitForCompletion.
     */
    private Object result = null;
    /**
     * May be null; when it is set, each task installs it on the service before making its call.
     */
    private final IEmailServiceCallback_GAN callback;
    /**
     * True for the intent and action constructors, false for the class constructor.
     */
    private final boolean fromAction;

    /**
     * Standard constructor to get service proxy instance
     */
    public GANServiceProxy(Context _context, Intent _intent, IEmailServiceCallback_GAN _callback) {
        super(_context, _intent);
        try {
            EmailCommonSetup.init(_context);
            EmailProviderSetup.init(_context);
        } catch (IOException e) {
        }
        callback = _callback;
        fromAction = true;
    }

    /**
     * Constructor that binds to the given service class.
     */
    public GANServiceProxy(Context _context, Class<?> _class, IEmailServiceCallback_GAN _callback) {
        super(_context, new Intent(_context, _class));
        callback = _callback;
        fromAction = false;
    }

    public GANServiceProxy(Context _context, String action, IEmailServiceCallback_GAN _callback) {
        // Limited to this app's package, so the action resolves to our own GANService.
        super(_context, new Intent(action).setPackage(_context.getPackageName()));
        callback = _callback;
        fromAction = true;
    }

    /**
     * Constructor without a callback
     */
    public GANServiceProxy(Context _context, Class<?> _class) {
        this(_context, _class, null);
    }

    @Override
    public void onConnected(IBinder svc) {
        // Turns the connected binder into the interface that the ProxyTasks call.
        service = IEmailService_GAN.Stub.asInterface(svc);
    }

    public boolean isFromAction() {
        return fromAction;
    }

    @Override
    public Bundle validateConfig(final HostAuth auth) throws RemoteException {
        // Inside run, result names the field, because the local result below is declared after
        // this task.
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                if (callback != null) service.setCallback(callback);
                result = service.validateConfig(auth);
            }
        }, "login");
        // The field is read only after this call, because the task writes it.
        waitForCompletion();
        Bundle result = null;
        // A missing reply becomes a bundle with code 0, which revalidateAccount reports as
        // RESULT_FAILED.
        if (this.result == null) {
            result = new Bundle();
            result.putInt(VALIDATE_RESULT_CODE_KEY, 0);
        } else {
            result = (Bundle) this.result;
            // Lets values in the bundle be unparcelled with the app's class loader.
            result.setClassLoader(Policy.class.getClassLoader());
            Log.v(TAG, "validate returns " + result.getInt(VALIDATE_RESULT_CODE_KEY));
        }
        return result;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void setCallback(IEmailServiceCallback_GAN cb) throws RemoteException {
    }

    @Override
    public void deleteAccountData(final String accountKey) throws RemoteException {
        // Unlike the other calls, nothing waits on this task and no reply is read.
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                if (callback != null) service.setCallback(callback);
                service.deleteAccountData(accountKey);
            }
        }, "feedback");
    }

    @Override
    public String getProviderDomain(String accountKey) throws RemoteException {
        return null;
    }

    /**
     * Each call builds a new proxy whose intent resolves the GAN action within this package.
     */
    public static IEmailService_GAN newService(Context context, IEmailServiceCallback_GAN callback) {
        return new GANServiceProxy(context, GAN_SERVICE_INTENT_ACTION, callback);
    }

    /**
     * Uses the application context of Email.instance, so the caller passes no context.
     */
    public static IEmailService_GAN newServiceForApp(IEmailServiceCallback_GAN callback) {
        return newService(Email.instance.getApplicationContext(), callback);
    }

    /**
     * Proxy with no callback, used by the static background helpers.
     */
    public static IEmailService_GAN newDefaultService() {
        return newServiceForApp(null);
    }

    /**
     * Returns the default account's cached access token, loading the cache first when the cache or
     * its token is empty. If the token is still missing, it starts revalidateAccount, which runs
     * in the background, and returns the token cached at that moment. Any exception gives null,
     * for example a cache that stays null because there is no default account.
     */
    public static String getAuthToken(String accountKey) {
        String authToken = null;
        try {
            if (cachedHostAuth == null || cachedHostAuth.mAccessToken == null) {
                loadCachedHostAuth();
            }
            if (cachedHostAuth.mAccessToken == null) {
                // set accountKey to null to force revalidate by current account
                revalidateAccount(null, null);
            }
            authToken = cachedHostAuth.mAccessToken;
        } catch (Exception e) {
        }
        return authToken;
    }

    /**
     * The session id (the device id the server gave at login), as subscribe sends it.
     * Precondition: the cache must already be loaded, for example through getAuthToken. A null
     * cache throws NullPointerException.
     */
    public static String getAuthKey(String accountKey) {
        return cachedHostAuth.mDeviceId;
    }

    /**
     * The account's login, with the same precondition as getAuthKey.
     */
    public static String getAuthId() {
        return cachedHostAuth.mLogin;
    }

    /**
     * Process-wide HostAuth of the default account, shared by every static helper. It is null
     * until loaded and null again after clearCachedHostAuth.
     */
    private static HostAuth cachedHostAuth = null;

    /**
     * Codes passed to validateAccount and revalidateAccount callbacks. Here -1 means failure,
     * while a validation result code of -1 means success.
     */
    public interface ActionDoneCallBack {
        public final static int RESULT_FAILED = -1;
        public final static int RESULT_SUCCESS = 1;

        public void onActionDone(int result);
    }

    /**
     * Refreshes the token of the current account in the background and falls back to a full
     * revalidation when the refresh does not succeed.
     */
    public static void validateAccount(String accountKey, final ActionDoneCallBack callback) {

        // With GAN disabled, no task runs and the callback is never called.
        if (Controller.getInstance(Email.instance).isGanDisabled()) {
            return;
        }

        try {
            final Application application = Email.instance;
            // An id of -1 means there is no default account, so the cache keeps its old value.
            long accountId = Account.getDefaultAccountId(application);

            // first, check if we got the validated token
            if (cachedHostAuth == null || cachedHostAuth.mAccessToken == null) {
                if (accountId != -1) {
                    Account account = Account.getAccountById(application, accountId);
                    cachedHostAuth = account.getHostAuth(application);
                }
            }
            // With no cached HostAuth, no task starts and the callback is never called.
            if (cachedHostAuth != null) {
                AsyncTask<Void, Void, Bundle> task = new AsyncTask<Void, Void, Bundle>() {

                    @Override
                    protected Bundle doInBackground(Void... params) {
                        Bundle resultBundle = null;
                        try {
                            // Reloads the cache on the background thread so the call uses the
                            // latest stored token.
                            loadCachedHostAuth();
                            resultBundle = newDefaultService().getAccounts();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return resultBundle;
                    }

                    @Override
                    protected void onPostExecute(Bundle result) {
                        // Runs on the main thread after doInBackground returns.
                        handleResult(result);
                    }

                    protected void handleResult(Bundle result) {
                        // Any code other than -1, including the 0 put in for an empty reply, falls
                        // back to a full revalidation that reports to the same callback. Code -1
                        // reports RESULT_SUCCESS. A null bundle, which comes from a
                        // RemoteException, reports nothing.
                        if (result != null && result.getInt(GANServiceProxy.VALIDATE_RESULT_CODE_KEY) != -1) {
                            revalidateAccount(null, callback);
                        } else if (result != null) {
                            if (callback != null) {
                                if (result.getInt(VALIDATE_RESULT_CODE_KEY) == -1) {
                                    callback.onActionDone(ActionDoneCallBack.RESULT_SUCCESS);
                                } else {
                                    callback.onActionDone(ActionDoneCallBack.RESULT_FAILED);
                                }
                            }
                        }
                    }
                };
                task.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the cache with the default account's stored HostAuth. If there is no such account
     * or GAN is disabled, the cache keeps its old value.
     */
    private static void loadCachedHostAuth() {
        Application application = Email.instance;
        Context context = application.getApplicationContext();
        Account account = Account.getAccountById(context, Account.getDefaultAccountId(context));
        if (account != null) {
            if (!Controller.getInstance(Email.instance).isGanDisabled()) {
                cachedHostAuth = account.getHostAuth(context);
            }
        }
    }

    /**
     * Validates the cached HostAuth with the service in the background. On result code -1, it
     * merges the reply into the HostAuth, writes it to the database and reports RESULT_SUCCESS;
     * other codes report RESULT_FAILED.
     */
    public static void revalidateAccount(String accountKey, final ActionDoneCallBack callback) {
        try {
            Application application = Email.instance;
            Context context = application.getApplicationContext();
            // first, check if we got the validated token
            if (cachedHostAuth == null || cachedHostAuth.mAccessToken == null) {
                long accountId = Account.getDefaultAccountId(context);
                Account account = Account.getAccountById(context, accountId);
                cachedHostAuth = account.getHostAuth(context);
            }
            AsyncTask<Void, Void, Bundle> task = new AsyncTask<Void, Void, Bundle>() {

                @Override
                protected Bundle doInBackground(Void... params) {
                    Bundle result = null;
                    try {
                        loadCachedHostAuth();
                        // Sends the freshly reloaded HostAuth and gets back a validation bundle,
                        // as validateConfig returns.
                        result = newDefaultService().validateConfig(cachedHostAuth);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Bundle result) {
                    handleResult(result);
                }

                protected void handleResult(Bundle result) {
                    if (result != null) {
                        // Only -1 counts as success. AccountStore folds the reply into the cached
                        // HostAuth before the row is updated from its content values.
                        if (result.getInt(VALIDATE_RESULT_CODE_KEY) == -1) {
                            AccountStore.applyValidationResult(cachedHostAuth, result);
                            // Persists the merged fields so a later loadCachedHostAuth reads them
                            // back.
                            cachedHostAuth.update(Email.instance.getApplicationContext(),
                                    cachedHostAuth.toContentValues());
                            if (callback != null)
                                callback.onActionDone(ActionDoneCallBack.RESULT_SUCCESS);
                        } else {
                            // Any other code, such as 0 for an empty reply, reports RESULT_FAILED.
                            if (callback != null)
                                callback.onActionDone(ActionDoneCallBack.RESULT_FAILED);
                        }
                    }
                }
            };
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Bundle getConfig() throws RemoteException {
        // Same pattern as validateConfig, under the task name checkUpdateVersion.
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                if (callback != null) service.setCallback(callback);
                result = service.getConfig();
            }
        }, "checkUpdateVersion");
        waitForCompletion();
        Bundle result = null;
        if (this.result == null) {
            result = new Bundle();
            result.putInt(VALIDATE_RESULT_CODE_KEY, 0);
        } else {
            result = (Bundle) this.result;
            result.setClassLoader(Policy.class.getClassLoader());
            Log.v(TAG, "validate returns " + result.getInt(VALIDATE_RESULT_CODE_KEY));
        }
        return result;
    }

    @Override
    public Bundle getAccounts() throws RemoteException {
        Bundle result = null;

        // With GAN disabled, the service is not contacted and the reply carries code 0.
        if (Controller.getInstance(Email.instance).isGanDisabled()) {
            result = new Bundle();
            result.putInt(VALIDATE_RESULT_CODE_KEY, 0);
        } else {
            setTask(new ProxyTask() {
                public void run() throws RemoteException {
                    if (callback != null) {
                        service.setCallback(callback);
                    }
                    // The qualified name is needed because the local result declared above hides
                    // the field in this scope.
                    GANServiceProxy.this.result = service.getAccounts();
                }
            }, "refreshToken");
            waitForCompletion();
            if (this.result == null) {
                result = new Bundle();
                result.putInt(VALIDATE_RESULT_CODE_KEY, 0);
            } else {
                result = (Bundle) this.result;
                result.setClassLoader(Policy.class.getClassLoader());
                Log.v(TAG, "refreshToken returns " + result.getInt(VALIDATE_RESULT_CODE_KEY));
            }
        }
        return result;
    }

    @Override
    public Bundle getCapabilities() throws RemoteException {
        // Same pattern as validateConfig. subscribeInBackground ignores the bundle this returns.
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                if (callback != null) service.setCallback(callback);
                result = service.getCapabilities();
            }
        }, "subscribe");
        waitForCompletion();
        Bundle result = null;
        if (this.result == null) {
            result = new Bundle();
            result.putInt(VALIDATE_RESULT_CODE_KEY, 0);
        } else {
            result = (Bundle) this.result;
            result.setClassLoader(Policy.class.getClassLoader());
            Log.v(TAG, "subscribe returns " + result.getInt(VALIDATE_RESULT_CODE_KEY));
        }
        return result;
    }

    /**
     * Calls getCapabilities on a default proxy off the main thread and ignores its reply.
     */
    public static void subscribeInBackground() {
        AsyncTask<Void, Void, Bundle> task = new AsyncTask<Void, Void, Bundle>() {

            @Override
            protected Bundle doInBackground(Void... params) {

                Bundle result = null;
                try {
                    result = newDefaultService().getCapabilities();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bundle result) {
                handleResult(result);
            }

            protected void handleResult(Bundle result) {
                // do nothing
            }
        };
        task.execute();
    }

    /**
     * The next getAuthToken, validateAccount or revalidateAccount reloads from the database. Until
     * then, getAuthKey and getAuthId throw.
     */
    public static void clearCachedHostAuth() {
        cachedHostAuth = null;
    }
}
