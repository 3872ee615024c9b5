/*
 * Checks a server for newer versions of the app, the push component or the provider configuration
 * files, then records the answer in a private SharedPreferences file, shows an update dialog and
 * downloads the chosen artifact. checkForUpdate applies a once-per-day throttle and checks
 * connectivity and free external storage before it runs CheckUpdateTask, whose result stores the
 * description, force flag and download URL. showUpdateDialog reads those keys back, and its update
 * button calls startUpdate, which asks for confirmation on mobile data before launching
 * DownloadTask. DownloadTask enqueues the download through DownloadHelper and, once the full size
 * is reached, installs the APK or copies provider files into the app files directory and rewrites
 * stored host addresses.
 */
package com.alibaba.aliedu.version;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.ProviderUtil;
import com.alibaba.aliedu.message.view.SweetAlertDialog;
import com.alibaba.aliedu.net.DownloadHelper;
import com.alibaba.aliedu.util.AsyncTaskCompat;
import com.alibaba.aliedu.view.CustomDialog;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Date;

/**
 * Holds the listener, request, context and preference handles that the inner tasks read through
 * the enclosing instance; the static DOWNLOAD_DIR and CONFIG_DIR are reassigned by every check or
 * download.
 */
public class UpdateManager {
    public static final String PACKAGE_NAME = "com.alibaba.aliedu";

    public static final String PUSH_PACKAGE_NAME = "com.alibaba.aliedu.push";

    public static final String EAS_PROVIDERS_FILE = "providers_eas.xml";

    public static final String PROVIDERS_FILE = "providers.xml";

    /**
     * 要求强制更新
     */
    public static final int UPDATE_TYPE_MINOR = 2;


    /**
     * Every callback has an empty default, so callers override only what they need. onCheckRunning
     * and onDownloadStart are called from AsyncTask background threads, while onCheckStart,
     * onDownloadPrepare and onProgress run on the UI thread.
     */
    public static abstract class UpdateListener {
        public void onCheckNoNetwork() {
        }

        public void onNoExternalStorage() {
        }

        public void onLowStorage() {
        }

        public void onCheckStart() {
        }

        public void onCheckRunning() {
        }

        public void onUpdateAction(int alertAction) {
        }

        public void onServerNoResponse() {
        }

        public void onMessage(String message) {
        };

        public void onUpdateStatusChanged() {
        }

        public void onNewVersionFound(Bundle bundle) {
        }

        public void onDownloadPrepare() {
        }

        public void onDownloadStart() {
        }

        public void onDownloadCancel() {
        }

        public void onProgress(int progress) {
        };

        public void onDownloadError(String error) {
        }

        public void onDownloadFinish() {
        }
    }

    /**
     * Replaced on every checkForUpdate call that gets past the daily throttle; DownloadTask
     * reports to whichever listener is current when its callbacks fire.
     */
    private UpdateListener listener;

    private VersionRequest request;

    static final int STATE_IDLE = 0;

    static final int STATE_CANCELLED = -1;

    static final int STATE_DOWNLOADING = 1;

    private static final String LOG_TAG = "VersionUpdate";

    /**
     * Shares the value 1 with TYPE_APP, so app-type checks go through the throttle in
     * checkForUpdate and the ACTION_CHECK case of getLastDate.
     */
    private static final int ACTION_CHECK = 1;

    /**
     * Set to the public Downloads directory by checkForUpdate and by DownloadTask.doInBackground;
     * updateProgress builds its source paths from it.
     */
    private static File DOWNLOAD_DIR;
    /**
     * Assigned only in DownloadTask.doInBackground, so updateProgress and the provider cleanup
     * read the app files directory only after a download task has started.
     */
    private static String CONFIG_DIR;

    private Context context;

    /**
     * Result codes for DownloadTask.handleResult; every code, including RESULT_NONE, ends with the
     * target file being deleted.
     */
    private static final int RESULT_NONE = 0;

    private static final int RESULT_CANCEL = -1;

    private static final int RESULT_ERROR = -2;

    public static final boolean IS_ENABLED = true;

    /**
     * Three hours: 3 * 60 * 60 * 1000 = 10,800,000 ms.
     */
    public static final long CHECK_INTERVAL_MS = 3 * 60 * 60 * 1000;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; checkForUpdate needs strictly more than this free in
     * the Downloads directory.
     */
    static final long MIN_FREE_SPACE_BYTES = 10 * 1024 * 1024;

    /**
     * All keys below live in this one private preferences file, loaded by loadPrefs from the
     * currently bound context.
     */
    public static final String PREFS_NAME = "updated_file";

    public static final String NEW_VERSION_KEY = "New_Version";

    /**
     * Set when the user declines or accepts in the dialog, and set to the silent flag by a
     * successful check.
     */
    public static final String IGNORE_VERSION_KEY = "Ignore_Version";

    public static final String FORCE_UPDATE_KEY = "force_update";

    public static final String LAST_UPDATE_TIME_KEY = "last_update_time";

    public static final String URL_KEY = "url";

    /**
     * Keys for the last offered update; resetUpdateFlags clears most of them in a single commit.
     */
    static final String LAST_UPDATE_VERSION_KEY = "LAST_UPDATE_VERSION";

    static final String LAST_UPDATED_DESCRIPTION_KEY = "LAST_UPDATED_DESCRIPTION";

    static final String LAST_UPDATED_FILE_PATH_KEY = "LAST_UPDATED_FILE_PATH";

    static final String LAST_UPDATED_FILE_LENGTH_KEY = "LAST_UPDATED_FILE_LENGTH";

    static final String LAST_UPDATED_FILE_VERSION_KEY = "LAST_UPDATED_FILE_VERSION";

    static final String LAST_UPDATED_PACKAGE_NAME_KEY = "LAST_UPDATED_PACKAGE_NAME";

    static final String LAST_EAS_VERSION_KEY = "LAST_EAS_VERSION";

    /**
     * Read by getLastDate as epoch milliseconds for the daily throttle; an absent value reads as
     * 0, so the first check is never throttled.
     */
    static final String LAST_EMAIL_DATE_KEY = "LAST_EMAIL_DATE";

    static final String LAST_EAS_DATE_KEY = "LAST_EAS_DATE";

    /**
     * The same substrings that deleteOldFiles matches as literals when it picks files to remove.
     */
    static final String FILE_MARKER_EMAIL = "AliEmail";

    static final String FILE_MARKER_PUSH = "AliMailPush";

    static final String FILE_MARKER_PROVIDERS = "providers";

    /**
     * Codes returned by getNetworkType; any connection that is neither Wi-Fi nor mobile maps to
     * NETWORK_NONE.
     */
    public static final int NETWORK_NONE = 0;

    public static final int NETWORK_MOBILE = 1;

    public static final int NETWORK_WIFI = 2;

    /**
     * Shared instance handed out by getInstance.
     */
    private static UpdateManager instance = null;

    private SharedPreferences prefs;

    /**
     * One editor reused for every write; each put below commits straight away.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Type of the running check, passed to VersionChecker.buildRequest by CheckUpdateTask.
     */
    private int checkType;

    /**
     * Update types: APK types download to the Downloads directory and install, file types are
     * copied into the app files directory. getTargetFileName maps each to a package or file name
     * and returns null for TYPE_SECOND.
     */
    public static final int TYPE_APP = 1;

    public static final int TYPE_SECOND = 2;

    public static final int TYPE_PUSH = 3;

    public static final int TYPE_EAS_FILE = 4;

    public static final int TYPE_PROVIDERS_FILE = 5;

    /**
     * Reset to false in DownloadTask.onPreExecute; when true, the RUNNING status branch removes
     * the download and reports RESULT_CANCEL.
     */
    private boolean cancelRequested = false;

    /**
     * Kept while showing so a second showUpdateDialog call reuses it; button handlers set it to
     * null so the next call builds a fresh dialog.
     */
    private CustomDialog dialog;

    public UpdateManager(Context context) {
        bindContext(context);
    }

    /**
     * Rebinding also reloads the preferences and editor from the new context, so later reads and
     * writes go through it.
     */
    private void bindContext(Context context) {
        this.context = context;
        loadPrefs();
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls only rebind the
     * context, and the listener, dialog and check type from earlier calls stay.
     */
    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        } else {
            instance.bindContext(context);
        }
        return instance;
    }

    private void loadPrefs() {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Only the offer-related keys are cleared; the stored dates and LAST_UPDATE_VERSION_KEY stay
     * untouched.
     */
    public void resetUpdateFlags() {
        prefsEditor.putBoolean(NEW_VERSION_KEY, false);
        prefsEditor.putBoolean(IGNORE_VERSION_KEY, false);
        prefsEditor.putBoolean(FORCE_UPDATE_KEY, false);
        prefsEditor.putString(URL_KEY, "");
        prefsEditor.putString(LAST_UPDATED_DESCRIPTION_KEY, "");
        prefsEditor.putString(LAST_UPDATED_FILE_PATH_KEY, "");
        prefsEditor.putString(LAST_UPDATED_FILE_LENGTH_KEY, "");
        prefsEditor.putString(LAST_UPDATED_FILE_VERSION_KEY, "");
        prefsEditor.putString(LAST_UPDATED_PACKAGE_NAME_KEY, "");
        prefsEditor.commit();
    }

    /**
     * Each setter commits synchronously, writing to disk on the calling thread, which for
     * DownloadTask is a pool thread; getters return "", false or 0 for absent keys.
     */
    public void putString(String key, String value) {
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putBoolean(String key, boolean value) {
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putLong(String key, long value) {
        prefsEditor.putLong(key, value);
        prefsEditor.commit();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    /**
     * 检查更新
     *
     * @param listener
     * @param silent
     */
    @SuppressLint("NewApi")
    public void checkForUpdate(UpdateListener listener, int type, boolean silent) {
        // Only non-silent checks are throttled; silent checks always go on to the connectivity and
        // storage tests.
        if (!silent) {
            if (type == ACTION_CHECK || type == TYPE_PUSH) {
                // 查询上次更新时间
                long lastDate = getLastDate(type);
                Date nowDate = new Date();
                Date lastdDate = new Date(lastDate);
                // Whole days, truncated: with the last check 23 hours ago the difference is 0 and
                // the method returns before touching the listener or check type; with no stored
                // date (0) the difference is many thousands of days and the check proceeds.
                if (computeDayDiff(nowDate, lastdDate) < 1) {
                    return;
                }
            }
        }
        // Stored before the network and storage tests, so even a check that fails here replaces
        // the listener and check type used by later tasks.
        this.listener = listener;
        DOWNLOAD_DIR = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        this.checkType = type;
        if (Utility.hasConnectivity(context)) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // Free space is measured on the Downloads directory because DownloadTask saves
                // APKs and provider files there.
                long freeSpace = DOWNLOAD_DIR.getFreeSpace();
                if (freeSpace > MIN_FREE_SPACE_BYTES) {
                    // A new task per call; nothing stops two checks from running at once and both
                    // writing the result keys.
                    new CheckUpdateTask(silent).execute(this.context);
                } else {
                    if (listener != null) {
                        listener.onLowStorage();
                    }
                    Log.w(
                            LOG_TAG,
                            "Not have enough available external storage space ("
                                    + freeSpace
                                    + "),can not check new version .");
                }
            } else {
                if (listener != null) {
                    listener.onNoExternalStorage();
                }
                Log.w(LOG_TAG,
                        "Not have external storage ,can not check new version .");
            }
        } else {
            if (listener != null) {
                listener.onCheckNoNetwork();
            }
            Log.w(LOG_TAG,
                    "Not have available network,can not check new version .");
        }
    }

    /**
     * The inflated alm_update layout must be a ListView; the caller sets the adapter that supplies
     * the rows.
     */
    private View createUpdateListView(Context context, String[] notes) {
        ListView list = (ListView) View.inflate(context, R.layout.alm_update, null);
        return list;
    }

    /**
     * 根据Item 的数目 确定高度
     *
     * @param listView
     */
    private void limitListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int totalCount = adapter.getCount();
        if (totalCount > 3) {
            View firstView = adapter.getView(0, null, listView);
            // Both measure specs of 0 are UNSPECIFIED, so the row reports its natural size, which
            // is taken as the height of every row.
            firstView.measure(0, 0); // 计算子项View 的宽高
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) (3.5 * firstView.getMeasuredHeight());
            listView.setLayoutParams(params);
        }
    }

    /**
     * 显示版本更新提示框
     *
     * @param context
     */
    public void showUpdateDialog(Context context, boolean release) {
        // The stored description is split on newlines and each line becomes one list row rendered
        // as HTML by UpdateNotesAdapter.
        boolean hasUpdate = UpdateChecker.hasNewVersion(context);
        String updateDesc = getString(LAST_UPDATED_DESCRIPTION_KEY);
        String[] notes = updateDesc.split("\n");
        // A dialog still showing is reused; a new one is built with the singleton's bound context
        // rather than the context parameter.
        if (dialog == null || dialog.isDismissed()) {
            dialog = new CustomDialog(this.context, true);
        }
        // The release flag only switches the dialog animation on or off.
        dialog.setAnimationEnabled(release);
        dialog.setTitle(context.getResources().getString(
                R.string.edu_settings_about_check_update_version));
        if (hasUpdate) {
            ListView listView = (ListView) createUpdateListView(context, notes);
            listView.setAdapter(new UpdateNotesAdapter(context, notes));
            dialog.setCustomView(listView);
            limitListHeight(listView);
            // For a forced update the dialog cannot be cancelled and has no negative button, so
            // the update button is the only way to close it.
            final boolean forced = UpdateChecker.isForceUpdate(this.context);
            if (forced) {
                dialog.setCancelable(false);
            } else {
                dialog.setCancelable(true);
                dialog.setNegativeButton(context.getResources().getString(
                        R.string.alm_settings_about_version_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View V) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // Declining marks the version as ignored, and the null assignment
                                // lets the next call build a new dialog.
                                putBoolean(IGNORE_VERSION_KEY, true);
                                dialog = null;
                            }
                        });
            }
            dialog.setPositiveButton(context.getResources().getString(
                    R.string.alm_settings_about_version_update),
                    new View.OnClickListener() {
                @Override
                public void onClick(View V) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // For a forced update a non-cancelable progress dialog tells the user to
                    // install from the notification once the download is done.
                    if(forced){
                        SweetAlertDialog swDialog = new SweetAlertDialog(UpdateManager.this.context, SweetAlertDialog.PROGRESS_TYPE);
                        swDialog.setCancelable(false);
                        swDialog.setTitleText(null);
                        swDialog.setContentText("已开始下载，请等待下载完成后在通知栏点击安装");
                        swDialog.show();
                    }

                    // startUpdate may first show the mobile-data confirmation; the flags below are
                    // written whether or not the user then confirms it.
                    startUpdate(TYPE_APP);

                    putBoolean(IGNORE_VERSION_KEY, true);
                    putBoolean(NEW_VERSION_KEY, false);
                    dialog = null;
                }
            });
        } else {
            // With no update the dialog shows a single message and one button that only dismisses
            // it.
            dialog.setMessage(R.string.alm_settings_about_version_is_lastversion);
            dialog.setPositiveButton(context.getResources().getString(
                    R.string.alm_settings_about_version_already_new_ok),
                    new View.OnClickListener() {
                @Override
                public void onClick(View V) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }
        // An exception from show is printed and swallowed, so the caller continues.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation for downloads over mobile data: OK always starts a TYPE_APP download on the
     * thread pool, whatever type was passed to startUpdate, and cancel only closes the dialog.
     */
    public void showMobileDataWarning(Context activity) {
        String message = activity.getString(R.string.mobile_network_notify);
        final CustomDialog dialog = new CustomDialog(activity, true);
        dialog.setProgressVisible(false);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setPositiveButton(activity.getString(R.string.okay_action),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View V) {
                        dialog.dismiss();
                        AsyncTaskCompat.executeOnThreadPool(new DownloadTask(TYPE_APP, false));
                    }
                });
        dialog.setNegativeButton(
                context.getString(R.string.cancel_action),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
        // -2 is WRAP_CONTENT for width and height, applied to the window after show has created
        // it.
        dialog.getDialog().getWindow().setLayout(-2, -2);
    }

    /**
     * Only a mobile connection asks first; Wi-Fi, other connection types and NETWORK_NONE all
     * start the download straight away.
     */
    public void startUpdate(int type) {
        int networkType = getNetworkType();
        if (networkType == NETWORK_MOBILE) {
            showMobileDataWarning(context);
        } else {
            AsyncTaskCompat.executeOnThreadPool(new DownloadTask(type, false));
        }
    }

    /**
     * 安装apk
     *
     * @param file
     */
    private void installApk(File file) {
        // Opens the package installer on the file Uri with the APK MIME type;
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        context.startActivity(i);
    }

    /**
     * 获取当前网络类型
     *
     * @return
     */
    private int getNetworkType() {
        // Uses the active network only; a connection that is absent or not available stays
        // NETWORK_NONE.
        int netType = NETWORK_NONE;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                netType = NETWORK_WIFI;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                netType = NETWORK_MOBILE;
            }
        }
        return netType;
    }

    /**
     * Deletes files whose names contain one of the three marker substrings and, if recursive,
     * descends into subdirectories. The loop stops altogether at the first child that is not
     * writable, so entries listed after it are left as they are.
     */
    public static synchronized void deleteOldFiles(File dir, boolean recursive) {
        if (dir != null && dir.exists() && !dir.isFile() && dir.canWrite()) {
            for (File child : dir.listFiles()) {
                if (!child.canWrite()) {
                    break;
                }
                if ((child.isFile())
                        && (child.getName().contains("AliEmail")
                        || child.getName().contains("AliMailPush") || child
                        .getName().contains("providers"))) {
                    child.delete();
                } else if (recursive && child.isDirectory()) {
                    deleteOldFiles(child, recursive);
                }
            }
        }
    }

    /**
     * For each account, looks up its receive and send host-auth rows, loads the provider entry for
     * the email domain from providers_eas.xml in the files directory, and rewrites the stored
     * address when the template host differs. Any exception, such as an email without '@' making
     * split("@")[1] throw, ends the whole loop through the outer catch.
     */
    private void fixHostAddresses(Context context) {
        String[] accountProjection = {
                "_id", "emailAddress",
                "hostAuthKeyRecv",
                "hostAuthKeySend"
        };
        String[] hostAuthProjection = {
                "_id",
                "protocol", "address"
        };
        String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
        Cursor accounts = null;
        Cursor hostAuths = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            accounts = resolver.query(Account.CONTENT_URI, accountProjection, null, null, null);
            if (accounts == null) {
                return;
            }
            while (accounts.moveToNext()) {
                String email = accounts.getString(1);
                int recvAuthId = accounts.getInt(2);
                int sendAuthId = accounts.getInt(3);
                String domain = email.split("@")[1].trim();
                int[] authIdList = {
                        recvAuthId, sendAuthId
                };
                for (int hostAuthId : authIdList) {
                    hostAuths = resolver.query(HostAuth.CONTENT_URI, hostAuthProjection,
                            "_id=?",
                            new String[] {
                                    String.valueOf(hostAuthId)
                            },
                            null);
                    try {
                        if (hostAuths.moveToFirst()) {
                            String address = hostAuths.getString(2);
                            String protocol = hostAuths.getString(1);
                            // 仅smtp使用发送服务器地址，其余使用接收服务器地址
                            boolean incoming = true;
                            // The test reduces to protocol being "smtp": smtp rows take the
                            // outgoing host and every other protocol takes the incoming host.
                            if (!protocol.equals("eas") && protocol.equals("smtp")) {
                                incoming = false;
                            }
                            // The same files directory that DownloadTask.updateProgress copies
                            // provider files into.
                            File file = new File(path, "providers_eas.xml");
                            if (file.exists()) {
                                ProviderUtil.ProviderInfo info = ProviderUtil.loadProviderFromFile(context, domain, file);
                                if (info != null) {
                                    info.expandTemplates(email);
                                    // Templates are expanded with the account's email first; the
                                    // URI host is compared with the stored address, and only the
                                    // address column of that one row is updated.
                                    URI uri = new URI(incoming ? info.incomingHost : info.outgoingHost);
                                    if (!uri.getHost().equals(address)) {
                                        ContentValues values = new ContentValues();
                                        values.put("address", uri.getHost());
                                        resolver
                                                .update(HostAuth.CONTENT_URI, values,
                                                        "_id=?",
                                                        new String[] {
                                                                String.valueOf(hostAuthId)
                                                        });
                                    }
                                }
                            }
                        }
                    } finally {
                        if (hostAuths != null) {
                            hostAuths.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (accounts != null) {
                accounts.close();
            }
        }
    }

    /**
     * 获取类型对应的包名或文件名
     *
     * @param type
     * @return
     */
    public static synchronized String getTargetFileName(int type) {
        String targetFileName = null;
        switch (type) {
            case TYPE_APP:
                targetFileName = PACKAGE_NAME;
                break;
            case TYPE_PUSH:
                targetFileName = PUSH_PACKAGE_NAME;
                break;
            case TYPE_EAS_FILE:
                targetFileName = EAS_PROVIDERS_FILE;
                break;
            case TYPE_PROVIDERS_FILE:
                targetFileName = PROVIDERS_FILE;
                break;
        }
        return targetFileName;
    }

    /**
     * Compares the expected digest with FileDigest.md5 of the file using case-sensitive equals;
     * md5 must be non-null.
     */
    public static synchronized boolean verifyMd5(Context context, String targetFilePath, String md5) {
        if (!md5.equals(com.android.emailcommon.utility.FileDigest.md5(context, targetFilePath))) {
            Log.e("VersionUpdate", "Double check md5 failed, try to download again.");
            return false;
        }
        return true;
    }

    /**
     * Returns the installed app's versionName, or null when the package lookup fails.
     */
    public String getVersionName(Context context) {
        String versionName = null;
        PackageManager pm = context.getPackageManager();
        try {
            versionName = pm.getPackageInfo(PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "hasNewVersion exception:" + e.toString());
        }
        return versionName;
    }

    /**
     * Runs one download. APK types prepare a Looper on the pool thread and block in Looper.loop
     * until the status listener quits it on success or failure; provider-file types return as soon
     * as the download is enqueued.
     */
    public class DownloadTask extends AsyncTask<Object, Long, Void> {

        /**
         * Holds the bytes downloaded so far, from getProgress in the RUNNING branch, and is reset
         * to 0 on success or failure.
         */
        private long totalBytes = 0;

        /**
         * Holds the total size from getTotalSize; updateProgress treats a published value equal to
         * it as completion and uses it as the divisor for the percentage.
         */
        private long downloadedBytes = 0;

        /**
         * Last percentage sent to the listener, so onProgress fires only on a change or at 100.
         */
        private int lastPercent = 0;

        private DownloadHelper downloadHelper;

        private boolean cancelled;

        private File targetFile;

        private int updateType;

        /**
         * Handler and looper bound to the pool thread for APK downloads; clearing them to null
         * after quit lets the status branches check whether the loop has already ended.
         */
        private Handler handler;

        private long downloadId;

        private Looper looper;

        public DownloadTask(int type, boolean silent) {
            this.updateType = type;
            cancelled = false;
        }

        /**
         * Runs on the UI thread. Without mounted external storage it reports onNoExternalStorage
         * and cancels the task, so the background work is skipped.
         */
        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onDownloadPrepare();
            }
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                cancelRequested = false;
                targetFile = null;
                if (updateType == TYPE_PROVIDERS_FILE || updateType == TYPE_EAS_FILE) {
                    super.onPreExecute();
                } else {
                    super.onPreExecute();
                }
            } else {
                if (listener != null) {
                    listener.onNoExternalStorage();
                }
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Object... arrayOfObject) {
            if (listener != null) {
                listener.onDownloadStart();
            }
            // 获取下载链接地址
            String url = getString(UpdateManager.URL_KEY);
            DOWNLOAD_DIR = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The provider lists are read from the app's files directory (ProviderUtil).
            CONFIG_DIR = context.getFilesDir().getAbsolutePath();
            Log.v(LOG_TAG, "BEGIN DownloadThread " + url);
            // Only APK types get a Looper here; Looper.prepare is needed because a pool thread has
            // none, and it is skipped when the thread already has one.
            if (updateType != TYPE_EAS_FILE && updateType != TYPE_PROVIDERS_FILE) {
                looper = Looper.myLooper();
                if (looper == null) {
                    Looper.prepare();
                    looper = Looper.myLooper();
                }
                if (handler == null) {
                    handler = new Handler(looper);
                }
            }

            try {
                // Publishing 0 first gives a value of 0%, which reaches the listener only if
                // lastPercent differs.
                publishProgress(0L);
                StringBuilder stringBuilder = new StringBuilder(url);
                String packageName = null;
                String targetFileName = null;
                boolean gotVersion = false;
                if (updateType == TYPE_EAS_FILE) {
                    targetFileName = EAS_PROVIDERS_FILE;
                    targetFile = new File(DOWNLOAD_DIR, targetFileName);
                    // Provider files record an empty package string and pass gotVersion false; APK
                    // types record the installed versionName of the target package.
                    packageName = "";
                } else if (updateType == TYPE_PROVIDERS_FILE) {
                    targetFileName = PROVIDERS_FILE;
                    targetFile = new File(DOWNLOAD_DIR, targetFileName);
                    packageName = "";
                } else {
                    if (updateType == TYPE_APP) {
                        targetFile = new File(DOWNLOAD_DIR, "Aliedu_release.apk");
                    } else if (updateType == TYPE_PUSH) {
                        targetFile = new File(DOWNLOAD_DIR, "Aliedu_release.apk");
                    }
                    PackageManager pm = context.getPackageManager();
                    try {
                        PackageInfo info = pm.getPackageInfo(getTargetFileName(updateType), 0);
                        packageName = info.versionName;
                        gotVersion = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(LOG_TAG, "getPackageInfo has exception", e);
                        // gotVersion is true even when the package is not installed, so it is
                        // false only for provider files.
                        gotVersion = true;
                    }
                }
                // A stale copy at the same path is removed so the new download does not collide
                // with it.
                if (targetFile.exists()) {
                    targetFile.delete();
                }

                downloadHelper = new DownloadHelper(context, stringBuilder.toString(),
                        targetFile.getAbsolutePath(),
                        targetFile.getName(), gotVersion,
                        context.getString(R.string.version_update_title),
                        new DownloadHelper.DownloadStatusListener() {
                            @Override
                            public void onContentChanged(DownloadHelper downloadHelper) {
                                // downloadId is assigned only after enqueueDownload returns,
                                // below, and each status change is looked up by it.
                                int status = downloadHelper.getStatus(downloadId);
                                Log.e(LOG_TAG, "DownloadStatusListener downloadID=" + downloadId
                                        + ", status=" + status);
                                switch (status) {
                                    case DownloadManager.STATUS_PENDING: {
                                        // While pending, only the total size is recorded.
                                        downloadedBytes = downloadHelper.getTotalSize(downloadId);
                                        break;
                                    }
                                    // Progress is published while it is short of the total:
                                    // 2,500,000 of 5,000,000 bytes is published and shows as 50%.
                                    // The full value is published only from the SUCCESSFUL branch.
                                    case DownloadManager.STATUS_RUNNING: {
                                        downloadedBytes = downloadHelper.getTotalSize(downloadId);
                                        totalBytes = downloadHelper.getProgress(downloadId);
                                        if (totalBytes != downloadedBytes) {
                                            publishProgress(totalBytes);
                                        }
                                        if (cancelRequested) {
                                            downloadHelper.removeDownload(downloadId);
                                            handleResult(RESULT_CANCEL, null, looper);
                                        }
                                        break;
                                    }
                                    case DownloadManager.STATUS_SUCCESSFUL: {
                                        // Publishing the full size makes updateProgress see
                                        // completion and install or copy; quitting the looper
                                        // afterwards ends Looper.loop in doInBackground.
                                        publishProgress(downloadedBytes);
                                        totalBytes = 0;
                                        downloadHelper.unregisterListeners();
                                        if (looper != null) {
                                            handler.removeMessages(0);
                                            looper.quit();
                                            looper = null;
                                            handler = null;
                                            Log.e(LOG_TAG, "STATUS_SUCCESSFUL looper quit");
                                            if (Looper.myLooper() != null) {
                                                Log.e(LOG_TAG, "STATUS_SUCCESSFUL looper is not empty");
                                            }
                                        }


                                        break;
                                    }
                                    case DownloadManager.STATUS_FAILED: {
                                        cancelled = false;
                                        totalBytes = 0;
                                        int code = downloadHelper.getReason(downloadId);
                                        // The DownloadManager reason code is passed to
                                        // handleResult only for APK types, which also deletes the
                                        // target file; the download entry is removed for every
                                        // type.
                                        if (updateType == TYPE_APP || updateType == TYPE_PUSH) {
                                            handleResult(RESULT_ERROR, String.valueOf(code), looper);
                                        }
                                        downloadHelper.removeDownload(downloadId);
                                        downloadHelper.unregisterListeners();
                                        if (looper != null) {
                                            handler.removeMessages(0);
                                            looper.quit();
                                            looper = null;
                                            handler = null;
                                            Log.e(LOG_TAG, "STATUS_SUCCESSFUL looper quit");
                                            if (Looper.myLooper() != null) {
                                                Log.e(LOG_TAG, "STATUS_SUCCESSFUL looper is not empty");
                                            }

                                        }
                                        Log.e(LOG_TAG, String.valueOf(code));
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onDownloadComplete() {

                            }
                        });
                // The recorded length is whatever total size the listener has seen by now, which
                // is 0 if no status change has been reported yet.
                downloadId = downloadHelper.enqueueDownload();
                putString(UpdateManager.LAST_UPDATED_FILE_PATH_KEY,
                        targetFile.getAbsolutePath());
                putString(UpdateManager.LAST_UPDATED_PACKAGE_NAME_KEY,
                        packageName);
                putLong(UpdateManager.LAST_UPDATED_FILE_LENGTH_KEY, downloadedBytes);
                // Blocks this pool thread until a success or failure branch quits the looper.
                if (updateType != TYPE_EAS_FILE && updateType != TYPE_PROVIDERS_FILE) {
                    Looper.loop();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception:" + e.toString());
                handleResult(RESULT_ERROR, e.getMessage(), looper);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            updateProgress(progress);
        }

        protected void updateProgress(Long... progress) {
            super.onProgressUpdate(progress);
            long result = progress[0];
            if (updateType == TYPE_EAS_FILE || updateType == TYPE_PROVIDERS_FILE) {
                // Provider files finish when the published value equals the total size: the
                // downloaded file is copied from the Downloads directory into the files directory
                // under the same name.
                if (result == downloadedBytes && targetFile != null) {
                    File originFile = new File(DOWNLOAD_DIR + "/"
                            + targetFile.getName());
                    File destFile = null;
                    if (targetFile.getName().contains(EAS_PROVIDERS_FILE)) {
                        destFile = new File(CONFIG_DIR + "/" + EAS_PROVIDERS_FILE);
                    } else if (targetFile.getName().contains(PROVIDERS_FILE)) {
                        destFile = new File(CONFIG_DIR + "/" + PROVIDERS_FILE);
                    }
                    if (originFile != null && originFile.exists()) {
                        // The old copy is deleted before writing, so a failed copy leaves no file
                        // at the destination.
                        if (destFile != null && destFile.exists()) {
                            destFile.delete();
                        }
                        BufferedInputStream bis = null;
                        BufferedOutputStream bos = null;
                        try {
                            bis = new BufferedInputStream(new FileInputStream(originFile));
                            bos = new BufferedOutputStream(new FileOutputStream(destFile));
                            int len = 0;
                            // Copies in 1 KiB chunks until read returns -1.
                            byte[] data = new byte[1024];
                            while ((len = bis.read(data)) != -1) {
                                bos.write(data, 0, len);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // The output is flushed before either stream is closed; an IOException
                            // while closing is printed and ignored.
                            try {
                                if (bos != null) {
                                    bos.flush();
                                }
                                if (bis != null) {
                                    bis.close();
                                }
                                if (bos != null) {
                                    bos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The downloaded source is deleted whether or not the copy raised an
                        // exception.
                        originFile.delete();
                    }
                    // Host addresses are rewritten after every completed provider file, always
                    // reading providers_eas.xml from the files directory.
                    fixHostAddresses(context);
                }

            } else {
                // Percentage is result divided by the total, rounded to 4 decimals HALF_DOWN,
                // times 100, then truncated: 1,234,567 of 5,000,000 gives 0.2469, then 24.69, then
                // 24. A total of 0 makes divide throw, which is caught and leaves 0.
                int value = 0;
                if (result != 0)
                    try {
                        BigDecimal value1 = new BigDecimal(result);
                        BigDecimal value2 = new BigDecimal(downloadedBytes);
                        value = value1.divide(value2, 4, BigDecimal.ROUND_HALF_DOWN)
                                .multiply(new BigDecimal(100)).intValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                // 100 always passes, so the completion check below runs even if 100 was reported
                // before.
                if (value == 100 || lastPercent != value) {
                    lastPercent = value;
                    if (listener != null) {
                        listener.onProgress(value);
                    }
                    if (result == downloadedBytes && !cancelled) {
                        // Before an app install both provider files are deleted from the files
                        // directory; a push install leaves them.
                        if (updateType == TYPE_APP) {
                            // 清理Providers目录
                            String[] providers = {
                                    EAS_PROVIDERS_FILE, PROVIDERS_FILE
                            };
                            for (String file : providers) {
                                File configFile = new File(CONFIG_DIR + "/" + file);
                                if (configFile.exists()) {
                                    configFile.delete();
                                }
                            }
                        }
                        installApk(targetFile);
                    }
                }
            }
        }

        /**
         * Error reports the code to the listener and posts a toast; cancel notifies the listener.
         * Every result then deletes the target file.
         */
        private void handleResult(int result, String error_code, Looper mLooper) {
            switch (result) {
                case RESULT_ERROR: {
                    if (listener != null) {
                        listener.onDownloadError(error_code);
                    }
                    // Shown from the main looper, so a pool thread without a looper is not held.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.version_error, Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }
                case RESULT_CANCEL:
                    if (listener != null) {
                        listener.onDownloadCancel();
                    }
                    break;
                default:
                    break;
            }

            // 删除已下载的文件
            if (targetFile != null) {
                targetFile.delete();
            }
        }

    }

    /**
     * Builds the version request in the background, fetches a result Bundle, and on the UI thread
     * stores the offer in preferences for showUpdateDialog and DownloadTask.
     */
    private class CheckUpdateTask extends AsyncTask<Context, Void, Bundle> {
        private boolean silent = false;

        public CheckUpdateTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onCheckStart();
            }
            super.onPreExecute();
        }

        @Override
        protected Bundle doInBackground(Context... params) {
            return checkInBackground(params);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            handleResult(result);
        }

        protected Bundle checkInBackground(Context... params) {
            Bundle data = null;
            try {
                if (listener != null) {
                    listener.onCheckRunning();
                }
                // Uses the checkType set by checkForUpdate; the request is kept in the enclosing
                // instance's field.
                request = VersionChecker.buildRequest(context, checkType);
                data = UpdateHttp.fetchVersionBundle(request);
            } catch (Exception e) {
                Log.e(LOG_TAG, "CheckThread has exception!", e);
            }
            return data;
        }

        protected void handleResult(Bundle data) {
            // updateStatus must be a decimal string: "0" means no update and stores nothing, "1"
            // is an optional update, "2" (UPDATE_TYPE_MINOR) is a forced one.
            if (data != null && data.containsKey("updateStatus")) {
                Integer updateStatus = Integer.valueOf(data.getString("updateStatus"));
                if (updateStatus.intValue() != 0) {
                    if (listener != null) {
                        listener.onNewVersionFound(data);
                    }
                    boolean isForceUpdate = (updateStatus.intValue() == UPDATE_TYPE_MINOR);
                    String info = data.getString("info");
                    // An empty info string is replaced by the default tip so the dialog always has
                    // at least one note line.
                    if (TextUtils.isEmpty(info)) {
                        info = context
                                .getString(R.string.version_newversion_default_tip);
                    }
                    // 存储最新版本升级信息
                    putString(LAST_UPDATED_DESCRIPTION_KEY, info);
                    putBoolean(FORCE_UPDATE_KEY, isForceUpdate);
                    putBoolean(NEW_VERSION_KEY, true);
                    // A silent check marks the new version as ignored from the start.
                    putBoolean(IGNORE_VERSION_KEY, silent);
                    putString(URL_KEY, data.getString("filePath"));
                    super.onPostExecute(data);
                }
            } else {
                if (listener != null) {
                    listener.onServerNoResponse();
                }
                Log.v(LOG_TAG, "updater : onServerNotResponse");
            }
        }
    }

    /**
     * Only ACTION_CHECK (also TYPE_APP) and TYPE_PUSH have stored dates; any other type logs and
     * returns 0.
     */
    private long getLastDate(int type) {
        long lastDate = 0;
        switch (type) {
            case ACTION_CHECK:
                lastDate = prefs.getLong(LAST_EMAIL_DATE_KEY, 0);
                break;
            case TYPE_PUSH:
                lastDate = prefs.getLong(LAST_EAS_DATE_KEY, 0);
                break;
            default:
                Log.e(LOG_TAG, "getLastDate(" + type + ") NOT Found");
                break;
        }
        return lastDate;
    }

    /**
     * Whole days between the two dates, truncated by integer division: 90,000,000 ms is 1 day, 47
     * hours is also 1. A last date in the future gives a negative value, which the caller treats
     * as under a day.
     */
    private long computeDayDiff(Date nowDate, Date lastdDate) {
        long diff = 0;
        try {
            // 毫秒数
            long nd = 1000 * 24 * 60 * 60;
            // 获得两个时间的毫秒时间差异
            long diffm = nowDate.getTime() - lastdDate.getTime();
            // 计算差多少天
            diff = diffm / nd;
        } catch (Exception e) {
        }
        Log.e(LOG_TAG, "ComputeDayDiff" + " now(" + nowDate + ")" + "  before(" + lastdDate
                + ")" + "  Daydiff=" + diff);
        return diff;
    }

    /**
     * Supplies one non-clickable TextView per note line, rendering each line as HTML.
     */
    class UpdateNotesAdapter extends BaseAdapter {

        private String[] notes;

        private Context context;

        public UpdateNotesAdapter(Context context, String[] notes) {
            this.context = context;
            this.notes = notes;
        }

        @Override
        public int getCount() {
            return notes == null ? 0 : notes.length;
        }

        @Override
        public Object getItem(int position) {
            // A null array gives null; a position outside the array throws.
            return notes == null ? null : notes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every row keeps the notes from being selected or clicked.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = null;
            // A recycled row is reused as a TextView; otherwise a new one is inflated from
            // alm_update_item.
            if (convertView == null) {
                view = (TextView) View.inflate(context, R.layout.alm_update_item, null);
            } else {
                view = (TextView) convertView;
            }
            view.setText(Html.fromHtml(notes[position]));
            return view;
        }
    }
}
