/*
 * Process-wide singleton wrapping Android's DownloadManager that enqueues downloads for any URL
 * and destination pair and reads their status, size, progress and reason by id, or by URL through
 * static helpers. It registers no observers or receivers, so callers have to poll the query
 * methods to follow a download. Each query builds a DownloadManager.Query filtered by one id,
 * reads the first row and closes the cursor in a finally block. getInstance keeps the Context from
 * its first call for the life of the process.
 */
package com.alibaba.aliedu.apps;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class WebDownloadHelper {

    private Context context;

    private DownloadManager downloadManager;

    private boolean notificationVisible;

    /**
     * Created lazily by getInstance and never cleared, so the Context passed on the first call is
     * kept for as long as the class is loaded, and contexts passed on later calls are ignored.
     */
    private static WebDownloadHelper instance;

    /**
     * 目录或文件名为空时enqueue返回的无效id
     */
    public static final int INVALID_ID = -1000;

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public synchronized static WebDownloadHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WebDownloadHelper(context);
        }
        return instance;
    }

    private WebDownloadHelper(Context context) {
        this.context = context;
        // The only assignment of downloadManager; every instance method depends on it.
        downloadManager = (DownloadManager)this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 加入下载队列, 已存在的同名文件会先被删除
     * @param destDir   下载目录
     * @param fileName  保存文件名,不包含目录
     * @return 下载id, 目录或文件名为空时返回{@link #INVALID_ID}
     */
    @TargetApi(11)
    public long enqueue(String url, String destDir, String fileName, boolean withNotification, String title) {
        long ret = INVALID_ID;
        // With an empty directory or file name, nothing is enqueued and nothing is deleted; the
        // method returns INVALID_ID.
        if (!TextUtils.isEmpty(destDir) && !TextUtils.isEmpty(fileName)) {
            File apkFile = new File(destDir + "/" + fileName);
            // An existing file at the target path is deleted before enqueueing, so the download
            // replaces it. The result of delete is ignored, and the enqueue goes ahead even if the
            // deletion fails.
            if (apkFile.exists()) {
                apkFile.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationUri(Uri.fromFile(apkFile));
            // Allows both mobile and Wi-Fi networks for the transfer.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            // setNotificationVisibility exists from API 11, hence @TargetApi(11).
            // VISIBLE_NOTIFY_COMPLETED keeps the notification shown after the download completes.
            // Without a notification request, VISIBILITY_VISIBLE drops the notification once the download completes.
            request.setNotificationVisibility(withNotification
                    ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    : DownloadManager.Request.VISIBILITY_VISIBLE);

            // 设置MimeType
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension comes from the URL's last path segment. If it has no MIME mapping,
            // type is null and null is passed to setMimeType.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String type = mime.getMimeTypeFromExtension(extension);
            request.setMimeType(type);

            request.setTitle(title);

            // The returned id is what the caller passes to remove and to the query methods.
            ret = downloadManager.enqueue(request);
        }

        return ret;
    }

    /**
     * 取消下载
     * @param id 下载的id
     */
    public void remove(long id) {
        // DownloadManager.remove cancels a running download and deletes both its record and its
        // file.
        downloadManager.remove(id);
    }

    /**
     * Does nothing, because this singleton holds no registrations to undo.
     */
    public void release() {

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
                // The provider reports -1 for total size until the size is known, so -1 can mean
                // either "not found" or "size not known yet".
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
                    // Multiplying by 100L makes the arithmetic long. For example, 30,000,000 of
                    // 40,000,000 bytes gives 3,000,000,000 / 40,000,000 = 75, and the result is
                    // always 0 to 100 while bytes do not exceed the total.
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
        // Uses one query through queryBytesAndStatus and drops the status slot; a missing download
        // gives {-1, -1}.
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
        // Defaults for a missing download: -1 bytes, -1 total, and status 0, which differs from
        // the -1 that queryStatus returns in the same case.
        int[] bytesAndStatus = new int[] {
                -1, -1, 0
            };
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent,
                // whereas the status column is read through getColumnIndex.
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
        // The failure, pause and error getters all read the same COLUMN_REASON. Its value is a
        // failure or a pause code depending on the current status, so read the status first to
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
     * Public here, so callers can read any string column; it returns null when the id has no row.
     */
    public String queryString(long downloadId, String column) {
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
     * Public here for any integer column; it returns -1 when the id has no row.
     */
    public int queryInt(long downloadId, String column) {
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
        long id = -1;
        // The query has no filter, so every download this app can see is scanned linearly. Any
        // exception during the scan is printed and -1 is returned.
        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager manager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = null;
        try {
            cursor = manager.query(query);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                // Exact match: the first row in cursor order whose URI equals url wins.
                if (url != null && url.equals(uri)) {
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
        // An unmatched URL gives id -1, the filtered query returns no row, and the result is -1.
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
        // An unmatched URL or an unknown total size both give 0 rather than -1.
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
        // Only removes when the URL lookup found a download; removing also deletes the downloaded
        // file.
        if (downloadId != -1) {
            manager.remove(downloadId);
        }
    }

    /**
     * The listener shape for download callbacks: onChange receives the helper so the listener can
     * query progress from it, and onComplete takes no arguments.
     */
    public static interface DownloadStatusListener {
        /**
         * 内容发生更新时进行的回调
         */
        void onChange(WebDownloadHelper downloadHelper);

        /**
         * 下载完成时进行的回调
         */
        void onComplete();
    }
}
