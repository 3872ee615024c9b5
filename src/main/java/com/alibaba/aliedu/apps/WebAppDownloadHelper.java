/*
 * Manages one download described at construction (URL, destination directory and file name, title)
 * through Android's DownloadManager and relays system events to a DownloadStatusListener. The
 * constructor registers a ContentObserver on the downloads content URI and a receiver for
 * ACTION_DOWNLOAD_COMPLETE straight away, so callbacks can arrive before enqueueDownload is called
 * and keep arriving until release unregisters both. Each instance query builds a
 * DownloadManager.Query filtered by one id, reads the first row and closes the cursor in a finally
 * block. The static helpers work the same way, but first find the id by scanning every download
 * for an exact URI match.
 */
package com.alibaba.aliedu.apps;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class WebAppDownloadHelper {

    private Context context;

    private DownloadManager downloadManager;

    private ContentChangeObserver contentObserver;

    private DownloadCompleteReceiver downloadReceiver;

    private String url;
    private String destDir;
    private String fileName;
    private String title;
    private boolean notificationVisible;

    private DownloadStatusListener listener;

    /**
     * Returned by enqueueDownload when destDir or fileName is empty. It is kept distinct from the
     * -1 that the query methods use for "no such download", so a caller can tell an enqueue that
     * never happened from a lookup that found nothing.
     */
    public static final int INVALID_ID = -1000;

    public WebAppDownloadHelper(Context context, String url, String destDir, String fileName,
            boolean visible, String title, DownloadStatusListener listener) {
        this.context = context;
        this.url = url;
        this.destDir = destDir;
        this.fileName = fileName;
        this.notificationVisible = visible;
        this.listener = listener;
        this.title = title;

        // A null Handler means onChange is not posted to a looper, so listener.onChange2 runs on
        // whichever thread delivers the notification, which need not be the main thread.
        contentObserver = new ContentChangeObserver(null);
        downloadReceiver = new DownloadCompleteReceiver();
        // Registration happens inside the constructor, so every instance holds a content observer
        // and a receiver on context until release is called.
        registerObservers();
    }

    private void registerObservers() {
        // downloadManager is only assigned here, so the query, enqueue and remove methods rely on
        // the constructor having run registerObservers.
        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // download内容使用ContentObserver
        context.getContentResolver().registerContentObserver(DOWNLOADS_URI, true, contentObserver);
        // download完成使用BroadcastReceiver
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public long enqueueDownload() {
        long ret = INVALID_ID;
        // Both destDir and fileName must be non-empty; otherwise nothing is enqueued and
        // INVALID_ID is returned.
        if (!TextUtils.isEmpty(destDir) && !TextUtils.isEmpty(fileName)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The path is joined with a literal slash; for example, destDir "/sdcard/apps" and
            // fileName "a.apk" give the file URI for /sdcard/apps/a.apk. An existing file at that
            // path is not removed first, and notification visibility stays at the DownloadManager
            // default.
            request.setDestinationUri(Uri.fromFile(new File(destDir + "/" + fileName)));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            //设置MimeType
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension is taken from the URL's last path segment. If MimeTypeMap has no
            // mapping for it, type is null and that null is passed to setMimeType.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String type = mime.getMimeTypeFromExtension(extension);
            request.setMimeType(type);

            request.setTitle(title);
            // The id returned by the system is the key that callers pass to removeDownload and to
            // every query method below.
            ret = downloadManager.enqueue(request);
        }

        return ret;
    }

    public void removeDownload(long id) {
        // DownloadManager.remove cancels the download if it is still running and deletes both its
        // record and its file.
        downloadManager.remove(id);
    }

    /**
     * Each field is set to null after it is unregistered, so a second call to release skips both
     * steps. The exception thrown by unregisterReceiver when the receiver is not registered is
     * swallowed.
     */
    public void release() {
        if (contentObserver != null){
            context.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        try {
            if (downloadReceiver != null){
                context.unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取download的状态, ref by
     * <code>android.app.DownloadManager.COLUMN_STATUS</code>
     *
     * @param downloadId 要查询的download的id
     * @return 返回download的状态, 若没有找到id对应的download记录, 返回-1
     */
    public int queryStatus(long downloadId) {
        int ret = -1;
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cursor = null;
        // 一定要记得cursor关闭!
        try {
            cursor = downloadManager.query(q);
            // moveToFirst returns false when no download has this id, which leaves the -1 default
            // in place.
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * 获取download的文件总大小, 单位为byte
     * <code>android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES</code>
     *
     * @param downloadId 要查询的download的id
     * @return 若找到id对应的download记录范围对应的大小,没找到的话返回-1
     */
    public int getTotalSize(long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cur = null;
        int totalSize = -1;
        try {
            cur = downloadManager.query(q);
            if (cur != null && cur.moveToFirst()) {
                // The provider reports -1 for total size until the size is known, so a result of
                // -1 can mean either "not found" or "size not known yet".
                totalSize = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return totalSize;
    }

    /**
     * 获取download的进度,单位为百分比(0 ~ 100)
     *
     * @param downloadId 要查询的download的id
     * @return 下载进度对应的百分比, 没找到对应id的download, 返回0
     */
    public int getProgress(long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cur = null;
        int progress = 0;
        try {
            cur = downloadManager.query(q);
            if (cur != null && cur.moveToFirst()) {
                int totalSize = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The check for a positive size avoids dividing by zero and by the unknown size
                // -1; in both cases progress stays 0.
                if (totalSize > 0) {
                    // Multiplying by 100L moves the product into long arithmetic. For example,
                    // 30,000,000 of 40,000,000 bytes gives 3,000,000,000 / 40,000,000 = 75,
                    // whereas in int arithmetic the product would overflow.
                    progress = (int) (cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100L / totalSize);
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return progress;
    }

    /**
     * 获取执行出错的原因, 依赖android.app.DownloadManager.COLUMN_REASON,
     * 当status为ERROR / PAUSED的适合这个Reason的含义和对应的状态码见文档
     *
     * @param downloadId 要查询的download的id
     * @return 执行出错的reason见文档, 若没找到对应id的下载id, 返回-1
     */
    public int getReason(long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cur = null;
        // Despite its name, this variable holds COLUMN_REASON; it stays -1 when the id has no row.
        int progress = -1;
        try {
            cur = downloadManager.query(q);
            if (cur != null && cur.moveToFirst()) {
                progress = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                cur.close();
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return progress;
    }

    /**
     * {@link android.app.DownloadManager#COLUMN_STATUS}.
     */
    public int getStatus(long downloadId) {
        // Goes through queryInt, so a missing download gives -1, the same as queryStatus.
        return queryInt(downloadId, DownloadManager.COLUMN_STATUS);
    }

    /**
     * 一次查询获取COLUMN_BYTES_DOWNLOADED_SO_FAR和COLUMN_TOTAL_SIZE_BYTES
     *
     * @param downloadId 要查询的download的id
     * @return 返回2个值, 第一个COLUMN_BYTES_DOWNLOADED_SO_FAR,
     * 第二个COLUMN_TOTAL_SIZE_BYTES
     */

    public int[] getBytesAndTotal(long downloadId) {
        // Uses the same single query as queryBytesAndStatus and returns its first two slots; a
        // missing download gives {-1, -1}.
        int[] bytesAndStatus = queryBytesAndStatus(downloadId);
        // return subset of queryBytesAndStatus.
        return new int[] {
            bytesAndStatus[0], bytesAndStatus[1]
        };
    }

    /**
     * 同{@link #getBytesAndTotal}, 只是增加{@link android.app.DownloadManager#COLUMN_STATUS}
     *
     * @param downloadId the id of session about download
     * @return 返回3个值, 第一个是COLUMN_BYTES_DOWNLOADED_SO_FAR,
     * 第二个是COLUMN_TOTAL_SIZE_BYTES,
     * 第三个是Download status.
     */
    public int[] queryBytesAndStatus(long downloadId) {
        // Defaults for a missing download: -1 bytes, -1 total, and status 0. Status 0 here differs
        // from the -1 that queryStatus and getStatus return in the same case.
        int[] bytesAndStatus = new int[] {
                -1, -1, 0
            };
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent,
                // whereas getColumnIndex, used for the status column, returns -1.
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    /**
     * 获取downloadId对应记录的URI
     *
     * @param downloadId 要查询的download的id
     * @return 下载任务对应的uri, 若没找到id为downloadId的记录, 返回null
     */
    public String getUri(long downloadId) {
        return queryString(downloadId, DownloadManager.COLUMN_URI);
    }

    /**
     * Get failure reason for a download.
     *
     * @param downloadId the id of session about download
     * @return a failure reason constant from {@link DownloadManager}.
     */
    public int getFailureReason(long downloadId) {
        // All three reason getters read the same COLUMN_REASON. Its value is a failure code or a
        // pause code depending on the download's current status, so read the status first to
        // interpret it.
        return queryInt(downloadId, DownloadManager.COLUMN_REASON);
    }

    /**
     * Get pause reason for a download.
     *
     * @param downloadId the id of session about download
     * @return a pause reason constant from {@link DownloadManager}.
     */
    public int getPauseReason(long downloadId) {
        return queryInt(downloadId, DownloadManager.COLUMN_REASON);
    }

    public int getErrorReason(long downloadId) {
        return queryInt(downloadId, DownloadManager.COLUMN_REASON);
    }

    /**
     * Returns null when the id has no row, which getUri passes through to its caller.
     */
    private String queryString(long downloadId, String column) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        String ret = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                ret = c.getString(c.getColumnIndex(column));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Shared by getStatus and the reason getters; -1 is the not-found result.
     */
    private int queryInt(long downloadId, String column) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        int ret = -1;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                ret = c.getInt(c.getColumnIndex(column));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * 通过url去find downloadId, 没找到返回-1
     */
    public static long findDownloadId(Context ctx, String url) {
        // The query has no filter, so the cursor lists every download this app can see and is
        // scanned row by row. An exception during the scan is printed and the method returns -1.
        long id = -1;
        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager manager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = null;
        try {
            cursor = manager.query(query);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                // A null url never matches, and the first row in cursor order whose URI is equal
                // to url is the one chosen.
                if (url != null && uri.equals(url)) {
                    id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    break;
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;

    }

    public static int getStatusByUri(Context ctx, String uri) {
        // When no URL match is found, the id is -1, the filtered query returns no row, and the
        // method returns -1.
        long downloadId = findDownloadId(ctx, uri);
        DownloadManager manager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query mQ1 = new DownloadManager.Query();
        mQ1.setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = manager.query(mQ1);
            int ret = -1;
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            return ret;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int getProgressByUri(Context ctx, String uri) {
        DownloadManager manager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // As in getProgressByUri's instance counterpart, an unknown URL or an unknown size gives 0
        // rather than -1.
        long downloadId = findDownloadId(ctx, uri);

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cur = null;
        int ret = 0;
        try {
            cur = manager.query(q);
            if (cur != null && cur.moveToFirst()) {
                int totalSize = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                if (totalSize > 0) {
                    ret = (int) (cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100L / totalSize);
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return ret;
    }

    public static void removeByUri(Context ctx, String uri) {
        DownloadManager manager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = findDownloadId(ctx, uri);
        // Only calls remove when the URL lookup found a download.
        if (downloadId != -1) {
            manager.remove(downloadId);
        }
    }

    // 下载记录的内容URI, 用于监听下载内容变化
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * Callbacks fired by the observer and the receiver below. onChange2 receives the helper so the
     * listener can query status or progress from it.
     */
    public static interface DownloadStatusListener {
        /**
         * 内容发生更新时进行的回调
         */
        void onChange2(WebAppDownloadHelper downloadHelper);

        /**
         * 下载完成时进行的回调
         */
        void onComplete();
    }

    /**
     * 下载内容变化时通知listener
     */
    private class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (listener != null) {
                listener.onChange2(WebAppDownloadHelper.this);
            }
        }
    }

    /**
     * 下载完成时通知listener
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 下载完成后的回调
            if (listener != null) {
                listener.onComplete();
            }
        }
    }
}
