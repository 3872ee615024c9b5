/*
 * Downloads a new APK through the system DownloadManager by way of DownloadHelper, reports
 * percentages to an UpdateManager.UpdateListener, and launches the installer when done.
 * onPreExecute cancels the task when external storage is not mounted. download() then runs on the
 * AsyncTask worker: it prepares a Looper there, enqueues the download and blocks in Looper.loop()
 * while DownloadHelper's status callback handles each change. Progress goes through
 * publishProgress to updateProgress on the UI thread, which installs the APK and stops
 * VersionUpdateService once the published value equals totalBytes. The success and failure
 * branches quit the worker looper so that doInBackground can return. The static download directory
 * is shared by all instances.
 */
package com.alibaba.aliedu.version;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.net.DownloadHelper;

import java.io.File;
import java.math.BigDecimal;

/**
 *下载新版本的apk包
 * 
 */
public class DownloadTask extends AsyncTask<Object, Long, Void> {

    private static final String TAG = "DownloadTask";
    /** 用户取消更新 */
    private static final int CODE_CANCELED = -1;
    /** 更新出现错误 */
    private static final int CODE_ERROR = -2;

    /** 应用下载路径 */
    private static File downloadDir = null;

    private Context context;

    /** APK下载地址 */
    private String url = null;

    /**
     * totalBytes is written by the status callback and read by updateProgress to turn byte counts
     * into percentages.
     */
    private long totalBytes = 0L;
    private long downloadedBytes = 0L;

    /** 更新状态监听器 */
    private UpdateManager.UpdateListener listener;

    /**
     * Holds the last percentage reported, so repeated onProgress calls for the same value are
     * skipped.
     */
    private int lastPercent = 0;

    /** 取消标记 */
    private boolean cancelRequested = false;

    /** 下载的文件对象 */
    private File apkFile;

    private DownloadHelper downloadHelper;

    /**
     * Holds the id returned by enqueueDownload; the status callback passes it to every
     * DownloadHelper query.
     */
    private long downloadId;

    private Looper looper;

    private Handler handler;

    @Override
    protected Void doInBackground(Object... params) {

        return download(params);
    }

    @Override
    protected void onProgressUpdate(Long... values) {

        updateProgress(values);

    }

    public DownloadTask(Context context, String downloadurl) {

        this.context = context;
        this.url = downloadurl;
    }

    @Override
    protected void onPreExecute() {

        if (listener != null) {
            listener.onDownloadPrepare();
        }

        // 更新前检查是否有SD卡
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            cancelRequested = false;
            apkFile = null;

            super.onPreExecute();
        } else {
            // 没有SD卡取消下载
            if (listener != null) {
                listener.onNoExternalStorage();
            }
            // Cancelling inside onPreExecute keeps doInBackground from running, so no download is
            // enqueued.
            cancel(true);
        }
    }

    /**
     * 下载新版APK
     * 
     * @param arg0
     */
    @SuppressWarnings("deprecation")
    protected Void download(Object... arg0) {
        if (listener != null) {
            listener.onDownloadStart();
        }

        // 获取下载路径
        downloadDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // 获取下载对象
        Log.v(TAG, "BEGIN DownloadThread " + url);
        // The worker thread needs a Looper because Looper.loop() below keeps the thread in this
        // method until the status callback quits it.
        looper = Looper.myLooper();
        if (null == looper) {
            Looper.prepare();
            looper = Looper.myLooper();
        }
        if (null == handler) {
            handler = new Handler(looper);
        }

        try {
            this.publishProgress(0L);
            StringBuilder downloadUrlStr = new StringBuilder(url);
            // 创建下载文件
            apkFile = new File(downloadDir, "Aliedu_release.apk");
            // 删除已有的新版本
            if (apkFile.exists()) {
                // Any earlier download at the same fixed file name is deleted before the new one
                // is enqueued.
                apkFile.delete();
            }

            downloadHelper = new DownloadHelper(
                    context,
                    downloadUrlStr.toString(),
                    apkFile.getAbsolutePath(),
                    apkFile.getName(),
                    true,
                    context.getString(R.string.version_update_title),
                    new DownloadHelper.DownloadStatusListener() {

                        @Override
                        public void onContentChanged(DownloadHelper act) {

                            // Each content change queries the status again by downloadId and
                            // dispatches on it.
                            int downloadStatus = act.getStatus(downloadId);

                            Log.e(TAG, "DownloadStatusListener downloadID="
                                    + downloadId + ", status="
                                    + downloadStatus);

                            switch (downloadStatus) {

                            // On success the full size is published, which makes updateProgress
                            // reach 100 percent and install. The listeners are then removed and
                            // the worker looper is quit, letting Looper.loop() in download return.
                            case DownloadManager.STATUS_SUCCESSFUL:

                                DownloadTask.this.publishProgress(totalBytes);
                                downloadedBytes = 0L;
                                act.unregisterListeners();

                                if (null != looper) {
                                    handler.removeMessages(0);
                                    looper.quit();
                                    looper = null;
                                    handler = null;
                                    Log.e(TAG, "STATUS_SUCCESSFUL looper quit");
                                    if (null != Looper.myLooper()) {
                                        Log.e(TAG,
                                                "STATUS_SUCCESSFUL looper is not empty");
                                    }
                                }

                                break;

                            // On failure the download is removed and its reason code is passed on
                            // as text. The service is stopped before the worker looper is quit.
                            case DownloadManager.STATUS_FAILED:
                                downloadedBytes = 0L;
                                int reason = act.getReason(downloadId);
                                act.removeDownload(downloadId);
                                act.unregisterListeners();
                                // The observer runs on a binder thread, which can't show a toast.
                                final String failReason = String.valueOf(reason);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDownloadFinished(CODE_ERROR, failReason, Looper.getMainLooper());
                                    }
                                });
                                context.stopService(new Intent(context,
                                        VersionUpdateService.class));

                                if (null != looper) {
                                    handler.removeMessages(0);
                                    looper.quit();
                                    looper = null;
                                    handler = null;
                                    Log.e(TAG, "STATUS_SUCCESSFUL looper quit");
                                    if (null != Looper.myLooper()) {
                                        Log.e(TAG,
                                                "STATUS_SUCCESSFUL looper is not empty");
                                    }
                                }

                                Log.e(TAG, String.valueOf(reason));

                                break;
                            // While the download runs, the sizes are refreshed from
                            // DownloadManager. A running value equal to the total is not
                            // published, which leaves the completion publish to the success
                            // branch.
                            case DownloadManager.STATUS_RUNNING:
                                totalBytes = act.getTotalSize(downloadId);
                                downloadedBytes = act.getProgress(downloadId);
                                if (downloadedBytes != totalBytes) {
                                    DownloadTask.this
                                            .publishProgress(downloadedBytes);
                                }

                                // 进行取消操作，和删除已下载的文件
                                if (cancelRequested) {
                                    act.removeDownload(downloadId);
                                    onDownloadFinished(CODE_CANCELED, null,
                                            looper);
                                }

                                break;
                            case DownloadManager.STATUS_PENDING:
                                totalBytes = act.getTotalSize(downloadId);
                                break;
                            default:
                                break;

                            }

                        }

                        @Override
                        public void onDownloadComplete() {
                        }
                    });
            downloadId = downloadHelper.enqueueDownload();

            // Blocks here until the success or failure branch quits this looper; an exception
            // thrown during setup skips the loop and goes to the catch.
            Looper.loop();
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.toString());
            onDownloadFinished(CODE_ERROR, e.getMessage(), looper);
        }
        return null;
    }

    protected void updateProgress(Long... values) {

        super.onProgressUpdate(values);
        int percent = 0;
        // The percentage is temp divided by totalBytes, rounded half-down to 4 decimals,
        // multiplied by 100 and truncated. For example, 1000 of 3000 gives 0.3333, then 33.33,
        // then 33. A value of 0 skips the division; a zero total throws, is caught, and leaves the
        // percentage at 0.
        long temp = values[0];
        try {
            if (temp != 0) {
                BigDecimal bigPositive = new BigDecimal(temp);
                BigDecimal bigNegative = new BigDecimal(totalBytes);
                percent = bigPositive
                        .divide(bigNegative, 4, BigDecimal.ROUND_HALF_DOWN)
                        .multiply(new BigDecimal(100)).intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is called only when the percentage changes, except at 100, which always
        // passes so the completion check below runs.
        if (percent == 100 || lastPercent != percent) {
            lastPercent = percent;
            if (null != listener) {
                listener.onProgress(percent);
            }

            // Completion is detected by comparing the raw byte value with totalBytes, not by the
            // percentage.
            if (values[0] == totalBytes) {
                // 启动安装的Activity来安装刚下载的app
                installApk(apkFile);
                context.stopService(new Intent(context,
                        VersionUpdateService.class));
            }
        }
    }

    /**
     * 安装下载的APK
     * 
     * @param target
     */
    private void installApk(File target) {
        // Opens the package installer for the file through a file: URI. NEW_TASK lets the activity
        // start from a non-Activity context, such as the service that creates this task.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(target),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 下载完成处理
     * 
     * @param code
     * @param errMessage
     * @param looper
     */
    private void onDownloadFinished(int code, String errMessage, Looper looper) {
        // A cancel only notifies the listener. An error notifies it and shows a toast; when no
        // looper is passed, it first prepares a Looper on the calling thread and afterwards enters
        // Looper.loop(), which does not return until that looper is quit.
        switch (code) {
        case CODE_CANCELED:
            if (null != listener) {
                listener.onDownloadCancel();
            }
            break;
        case CODE_ERROR:
            if (null != listener) {
                listener.onDownloadError(errMessage);
            }
            if (null == looper) {
                Looper.prepare();
            }
            Toast.makeText(context, R.string.version_error, Toast.LENGTH_LONG)
                    .show();
            if (null == looper) {
                Looper.loop();
            }
            break;
        default:
            break;
        }

        // The downloaded file is deleted for every code passed here.
        if (apkFile != null) {
            apkFile.delete();
        }
    }
}
