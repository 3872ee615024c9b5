/*
 * Static helpers for the login and account-setup screens. They check input, show SweetAlertDialog
 * message and error dialogs, show a loading dialog that closes itself, and keep the last login,
 * the login history and unsent feedback in the "Email" shared preferences. List-like values are
 * stored as one string joined by SEPARATOR and split back on read. finishSetup completes the
 * Account held in SetupData, saves it and starts mail services, while configureAccount builds and
 * saves an account from a provider lookup; restartToWelcome and the two helpers built on it return
 * the user to Welcome. saveFeedbackCache and the write-back in flushFeedbackCache share the class
 * lock, so concurrent appends are not lost.
 */
package com.alibaba.aliedu.activity.setup;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.EmailValidator;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.Welcome;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.message.view.SweetAlertDialog;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.service.EmailServiceUtils;
import com.alibaba.aliedu.service.MailService;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.view.LoadingDialog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SetupUtil {
    private static final String LAST_LOGIN_KEY = "last_login_account";
    private static final String LOGIN_HISTORY_KEY = "login_num_history";
    private static final String FEEDBACK_CACHE_KEY = "feedback_cache";
    /**
     * Joins history and feedback entries. It is a single character with no regex meaning, so
     * String.split cuts on it literally, and an entry that contains it would split into two.
     */
    private static final String SEPARATOR = "\uFFFC";

    /**
     * One validator shared by every isValidEmail call.
     */
    private static final EmailValidator validator = new EmailValidator();

    public static boolean isPhoneNumber(String account) {
        return isValidPhoneNumber(account);
    }

    /**
     * 判断是否是手机号（非空且至少11位）
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        // Only the length is checked: "12345678901" (11 characters) passes, a 10-character string
        // fails, and any characters count.
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 11;
    }

    /**
     * 校验邮箱是否合法
     */
    public static boolean isValidEmail(String email) {
        return validator.isValid(email);
    }

    /**
     * Resource IDs are resolved against the activity and passed to the String overload; if a
     * lookup fails, the error is printed and no dialog is shown.
     */
    public static void showMessageDialog(int titleId, int msgId, Activity context) {
        try {
            showMessageDialog(context.getString(titleId), context.getString(msgId), context, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showErrorDialog(int titleId, int msgId, Activity context) {
        try {
            showErrorDialog(context.getString(titleId), context.getString(msgId), context, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMessageDialog(int titleId, int msgId, final Activity context, final ActionDoneCallBack actionDoneCallBack) {
        try {
            showMessageDialog(context.getString(titleId), context.getString(msgId), context, actionDoneCallBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMessageDialog(String title, String msg, final Activity context, final ActionDoneCallBack actionDoneCallBack) {
        try {
            // Back and outside touches can't dismiss the dialog. Its only button dismisses it and
            // then reports RESULT_OK with a null extra. Any exception while building or showing
            // the dialog is swallowed, so neither the dialog nor the callback happens.
            final SweetAlertDialog dialog = new SweetAlertDialog(context);
            dialog.setTitleText(title);
            dialog.setContentText(msg);
            dialog.setCancelable(false);
            dialog.setConfirmText(context.getString(R.string.okay_action));
            dialog.setShowCancelButton(false);

            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sAlertDialog) {
                    dialog.dismiss();
                    if (actionDoneCallBack != null)
                        actionDoneCallBack.onActionDone(ActionDoneCallBack.RESULT_OK, null);
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }

    public static void showErrorDialog(String title, String msg, final Activity context, final ActionDoneCallBack actionDoneCallBack) {
        try {
            // Same as showMessageDialog, but in ERROR_TYPE style.
            final SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
            dialog.setTitleText(title);
            dialog.setContentText(msg);
            dialog.setCancelable(false);
            dialog.setConfirmText(context.getString(R.string.okay_action));
            dialog.setShowCancelButton(false);

            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sAlertDialog) {
                    dialog.dismiss();
                    if (actionDoneCallBack != null)
                        actionDoneCallBack.onActionDone(ActionDoneCallBack.RESULT_OK, null);
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * 功能描述: 显示loading，然后在一定时间后自动取消<br>
     */
    public static Dialog showTimedDialog(final Activity activity, String title, int timeout) {
        // timeout is in milliseconds. The dialog is shown at once and returned, so the caller may
        // dismiss it earlier.
        final Dialog dialog = LoadingDialog.createLoadingDialog(activity, title);
        dialog.show();
        final Timer t = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling ends the Timer's thread after this single run.
                t.cancel();
                // Dismissal is posted to the UI thread because the timer runs on its own thread;
                // the isShowing check skips a dialog the caller has already closed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }
                    }
                });
            }
        };
        t.schedule(task, timeout);
        return dialog;
    }

    /**
     * 获取默认账号的邮箱地址
     */
    public static String getLastAccountAddress(Context context) {
        Account account = null;
        // -1 means there is no default account and gives null; an id that restores no account also
        // gives null.
        long lastId = Account.getDefaultAccountId(context);
        String account_address = null;
        if (lastId != -1) {
            account = Account.restoreAccountWithId(context, lastId);
            if (account != null) {
                account_address = account.mEmailAddress;
            } else if (account != null) {
                account_address = account.mEmailAddress;
            }
        }
        return account_address;
    }

    public static String getAppVersion() {
        PackageManager pm = Email.instance.getPackageManager();
        // Falls back to "1" when the package can't be found; a null versionName becomes the string
        // "null".
        String appVersion = "1";
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(Email.instance.getPackageName(), 0);
            appVersion = String.valueOf(pkgInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appVersion;
    }

    //存储上次登录成功的账号
    public static void saveLastLoginAccount(String account) {
        // commit writes synchronously on the calling thread.
        Email.instance.getSharedPreferences("Email", Context.MODE_PRIVATE).edit().putString(LAST_LOGIN_KEY, account).commit();
    }

    /**
     * 获取上次登录的账户
     */
    public static String getLastLoginAccount() {
        String account = Email.instance.getSharedPreferences("Email", Context.MODE_PRIVATE).getString(LAST_LOGIN_KEY, null);
        return account;
    }

    //一次成功登录,记录入历史
    public static void recordLoginHistory(String num) {
        // The last login is always updated. num is appended to the history only when it is absent:
        // history "a" plus "b" becomes "a", SEPARATOR, "b", and recording "a" again leaves the
        // history unchanged.
        saveLastLoginAccount(num);
        List<String> loginHis = getLoginHistoryList();
        if (!loginHis.contains(num)) {
            SharedPreferences preferences = Email.instance.getSharedPreferences("Email", Context.MODE_PRIVATE);
            String pastRecords = preferences.getString(LOGIN_HISTORY_KEY, "");
            String newRecord = "";
            if (TextUtils.isEmpty(pastRecords)) {
                newRecord = num;
            } else {
                newRecord = pastRecords + SEPARATOR + num;
            }
            preferences.edit().putString(LOGIN_HISTORY_KEY, newRecord).commit();
        }
    }

    //获取以前登录过的账号列表
    public static String getLoginHistory() {
        String history = Email.instance.getSharedPreferences("Email", Context.MODE_PRIVATE).getString(LOGIN_HISTORY_KEY, "");
        return history;
    }

    public static List<String> getLoginHistoryList() {
        List<String> historyList = new ArrayList<String>();
        String rawStr = getLoginHistory();
        // With no history, splitting the empty default gives one empty element, so the list holds
        // a single empty string rather than being empty.
        String[] arrayStr = rawStr.split(SEPARATOR);
        for (String history : arrayStr) {
            historyList.add(history);
        }
        return historyList;
    }

    /**
     * 缓存发送反馈的参数，则反馈发送时立即断网的反馈
     */
    public static synchronized void saveFeedbackCache(String feedbackargs) {
        SharedPreferences preferences = Email.instance.getSharedPreferences("Email", Context.MODE_PRIVATE);
        String pastCache = preferences.getString(FEEDBACK_CACHE_KEY, "");
        // The marker is added on every save, so an entry that is re-cached after a failed send
        // gains a second marker.
        feedbackargs += " <by feedback cache> ";
        String newCache = "";
        if (TextUtils.isEmpty(pastCache)) {
            newCache = feedbackargs;
        } else {
            newCache = pastCache + SEPARATOR + feedbackargs;
        }
        preferences.edit().putString(FEEDBACK_CACHE_KEY, newCache).commit();
    }

    /**
     * 发送所有缓存的反馈，失败的重新缓存
     */
    public static void flushFeedbackCache() {
        try {
            // The cache is read once as a snapshot. Sending happens on a new thread, so the caller
            // isn't blocked by the network.
            final SharedPreferences prefs = Email.instance.getSharedPreferences("Email", Context.MODE_PRIVATE);
            final String cache = prefs.getString(FEEDBACK_CACHE_KEY, "");
            if (TextUtils.isEmpty(cache)) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] unitCache = cache.split(SEPARATOR);
                    List<String> failureList = new ArrayList<String>();
                    for (int i = 0; i < unitCache.length; i++) {
                        // Each entry is sent on its own; any entry that isSuccess does not accept
                        // is kept for re-caching.
                        if (!AliEduHttpUtils.isSuccess(AliEduHttpUtils.sendFeedback(unitCache[i], false))) {
                            failureList.add(unitCache[i]);
                        }
                    }
                    // Removes the sent snapshot from the cache, keeping entries cached since, then
                    // re-saves only the failed entries in their original order.
                    synchronized (SetupUtil.class) {
                        String current = prefs.getString(FEEDBACK_CACHE_KEY, "");
                        // Example: with snapshot "A", and "B" saved during sending, current is
                        // "A"+SEPARATOR+"B". The prefix and separator are stripped to leave "B",
                        // and a failed "A" is appended after it. If current no longer starts with
                        // the snapshot, it is kept whole.
                        String rest = current.startsWith(cache) ? current.substring(cache.length()) : current;
                        if (rest.startsWith(SEPARATOR)) {
                            rest = rest.substring(SEPARATOR.length());
                        }
                        prefs.edit().putString(FEEDBACK_CACHE_KEY, rest).commit();
                        for (String unitFailure : failureList) {
                            saveFeedbackCache(unitFailure);
                        }
                    }
                }
            }).start();
        } catch (Exception err) {

        }
    }

    /**
     * Returns true for a null bundle, or for net error code 1, 2 or 3, which also shows a network
     * retry dialog. Every other case returns false and shows resultMsg when present. A
     * net_error_key that isn't numeric throws NumberFormatException to the caller.
     */
    public static boolean checkResultError(Bundle bundle, Activity activity, String title) {
        if (bundle == null) {
            return true;
        }
        String netErrorCode = bundle.getString("net_error_key");
        if (netErrorCode == null) {
            if (!TextUtils.isEmpty(bundle.getString("resultMsg"))) {
                SetupUtil.showMessageDialog(title, bundle.getString("resultMsg"), activity, null);
            }
            return false;
        }
        int error_code = Integer.valueOf(netErrorCode).intValue();
        switch (error_code) {
            case 1:
            case 2:
            case 3:
                SetupUtil.showMessageDialog(title, activity.getString(R.string.edu_net_error_check_and_retry), activity, null);
                break;
            default:
                if (!TextUtils.isEmpty(bundle.getString("resultMsg"))) {
                    SetupUtil.showMessageDialog(title, bundle.getString("resultMsg"), activity, null);
                }
                return false;
        }
        return true;
    }

    /**
     * Sets the account's setup state to 2.
     */
    public static void markAccountForSetup(Account account, Context context) {

        // Only the account object is changed; nothing is saved here.
        account.mSetupState = 2;
    }

    /**
     * Completes the account held in SetupData, saves it and starts its services.
     */
    public static void finishSetup(Activity activity) {
        // The account model is saved first, even when SetupData holds no account.
        ModelManager.getInstance(Email.instance).getAccountModel().saveAccount2DB();
        Account account = SetupData.getAccount();
        if (account == null) {
            return;
        }
        account.setSyncKey(null);

        // Clear bits 0x100 and 0x1, then set bit 0x1
        int newFlags = account.getFlags() & ~0x101;
        newFlags |= 1;
        account.setFlags(newFlags);
        account.setSyncInterval(account.getSyncInterval());
        account.setDeletePolicy(account.getDeletePolicy());
        account.setNewMessageCount(account.getNewMessageCount());

        if (account.mHostAuthRecv == null) {
            // Thrown before the protocol check below, which dereferences mHostAuthRecv.
            throw new IllegalStateException("in AccountSetupOptions with null mHostAuthRecv");
        }
        account.mFlags |= 0x10;
        if ("eas".equals(account.mHostAuthRecv.mProtocol) &&
                SetupData.getPolicy() != null) {
            // Exchange accounts with a policy get the policy attached
            account.mFlags |= 0x20;
            account.mPolicy = SetupData.getPolicy();
        }

        account.mSyncEmail = 1;
        account.mSyncContacts = 0;
        account.mSyncCalendar = 0;

        account.mFlags |= 0x4000;

        final Application app = Email.instance;

        // Order: the setup state is set, settings are saved, the model is saved, and then
        // MailService sets up the account; services start only if mId is non-negative.
        SetupUtil.markAccountForSetup(account, app);

        ProviderUtil.saveAccountSettings(app, account, false);

        AliEduAccountModel.save();
        MailService.setupAccount(app, account, true, false, null);

        if (account != null && account.mId >= 0) {
            EmailServiceUtils.startServices(activity);
        }
    }

    public static void restartToWelcome(final Activity activity) {
        // Clears the re-login flag before Welcome starts; the calling activity is left running.
        AliEduAccountModel.setDelAccountToReLogin(false);
        Intent intent = new Intent();
        intent.setClass(activity, Welcome.class);
        activity.startActivity(intent);
    }

    /**
     * The daily guide (FeedGuideActivity) is done: Welcome routes on to the home screen or login.
     */
    public static void onGuideFinished(Activity activity) {
        restartToWelcome(activity);
    }

    /**
     * A forgotten password was set again and the account logged in with it: the account is saved
     * with its services, and Welcome opens the home screen.
     */
    public static void completePasswordReset(Activity activity) {
        // finishSetup completes before Welcome is started.
        finishSetup(activity);
        restartToWelcome(activity);
    }

    public static void finishSetupActivities() {
        // Finishes whichever of the two setup screens still has a live instance.
        if (AccountSetupBasics.getCurrentInstance() != null) {
            AccountSetupBasics.getCurrentInstance().finish();
        }
        if (ActivateAccountActivity.getInstance() != null) {
            ActivateAccountActivity.getInstance().finish();
        }
    }

    public static void configureAccount(Context context, Account account, String emailAddress, String password) {
        try {
            // The domain is the text after the first "@"; when no provider matches it, the cloud
            // mail provider is used. An address without "@", or a null provider, throws into the
            // catch below, so saveAccountSettings is never reached.
            ProviderUtil.ProviderInfo providerInfo = ProviderUtil.findProvider(context, emailAddress.split("@")[1].trim(), true);
            if (providerInfo == null) {
                providerInfo = ProviderUtil.findCloudMailProvider(context, true);
            }
            // Templates are expanded with the address before the host strings and login name
            // templates are read.
            providerInfo.expandTemplates(emailAddress);
            HostAuth hostAuthIn = account.getOrCreateHostAuthRecv(context);
            HostAuth.setHostAuthFromString(hostAuthIn, providerInfo.incomingHost);
            hostAuthIn.setLogin(providerInfo.incomingUsernameTemplate, password);
            HostAuth hostAuthOut = account.getOrCreateHostAuthSend(context);
            HostAuth.setHostAuthFromString(hostAuthOut, providerInfo.outgoingHost);
            hostAuthOut.setLogin(providerInfo.outgoingUsernameTemplate, password);
            account.setDisplayName(emailAddress);
            account.setEmailAddress(emailAddress);

            account.setDefaultAccount(true); //default account
            account.setSyncLookback(2);
            account.setSyncInterval(-2);
            account.setDeletePolicy(4);
            account.setNewMessageCount(0);
            // Same flag rewrite as finishSetup: bits 0x101 are cleared and bit 0x1 is set.
            int newFlags = account.getFlags() & ~0x101;

            newFlags |= 1;
            account.setFlags(newFlags);
            account.setSyncInterval(account.getSyncInterval());
            account.setDeletePolicy(account.getDeletePolicy());
            account.setNewMessageCount(account.getNewMessageCount());
            if (account.mHostAuthRecv == null) {
                throw new IllegalStateException("in AccountSetupOptions with null mHostAuthRecv");
            }
            // Unlike finishSetup, this turns contacts sync on and sets the setup state directly.
            account.mSyncEmail = 1;
            account.mSyncContacts = 1;
            account.mSyncCalendar = 0;
            account.mFlags |= 0x4000;
            account.mSetupState = 2;
            ProviderUtil.saveAccountSettings(context, account, false);
        } catch (Exception e) {
        }
    }

    /**
     * Result codes for dialog callbacks; the dialogs here always report RESULT_OK with a null
     * extra.
     */
    public interface ActionDoneCallBack {
        int RESULT_OK = 1;
        int RESULT_CANCELED = -1;

        void onActionDone(int resultType, Bundle extra);
    }
}
