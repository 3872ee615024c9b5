/*
 * Hosts the APK download. Each start command carrying a non-empty download_url extra launches a
 * new DownloadTask on the thread pool, and that task stops this service when the download succeeds
 * or fails. The service returns no binder, and the extra's key also serves as its log tag.
 */
package com.alibaba.aliedu.version;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.util.AsyncTaskCompat;

/**
 * 版本更新的service
 * 
 */
public class VersionUpdateService extends Service {
    public static final String EXTRA_DOWNLOAD_URL = "download_url";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(EXTRA_DOWNLOAD_URL, "updateService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(EXTRA_DOWNLOAD_URL, "updateService onStartCommand");
        if (null != intent) {
            String downloadurl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
            Log.v(EXTRA_DOWNLOAD_URL, "updateService onStartCommand="
                    + downloadurl);
            if (!TextUtils.isEmpty(downloadurl)) {
                AsyncTaskCompat.executeOnThreadPool(new DownloadTask(this,
                        downloadurl));
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so a
        // restart never launches a new DownloadTask.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(EXTRA_DOWNLOAD_URL, "updateService onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
