/*
 * Loads notification image thumbnails with one loader per Context, kept in a static map. loadImage
 * picks a key: the uri if its disk-cache file exists, otherwise the fileId. A memory-cache hit
 * returns the bitmap at once; a miss queues an ImageTask, starts a DownloadTask on the shared
 * ImageLoader2 executor and returns null. Workers drain the shared queue, decode a cached file or
 * download the thumbnail over HTTPS into the cache file, and post each result through
 * notifyResult. That puts the bitmap into the memory cache and calls onLoaded. setConfig must run
 * before loadImage, because config and diskCache stay null until then.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.ImageLoader2;
import com.alibaba.aliedu.chat.FileCache;
import com.alibaba.aliedu.chat.ImageCache;
import com.alibaba.aliedu.chat.config.ImageConfig;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.util.BitmapUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationImageLoader {

    private static final String TAG = NotificationImageLoader.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * Each loader holds its Context, so the entry stays until release() stops the loader and
     * removes it; every activity that takes a loader releases it in onDestroy.
     */
    private static WeakHashMap<Context, NotificationImageLoader> instanceCache =
            new WeakHashMap<Context, NotificationImageLoader>();

    /**
     * Pending tasks; every access is synchronized on this list, which is also the lock around
     * disk-cache checks in workers.
     */
    private LinkedList<ImageTask> taskQueue;
    private ImageCache memoryCache;
    private FileCache diskCache;
    private ImageLoader2 taskExecutor;
    private ResultHandler handler;
    private ImageConfig config;
    private Context context;

    public interface OnImageLoaderListener {
        public void onProgress(String uri, int complete, int total);

        public void onLoaded(String uri, Bitmap bitmap);
    }

    /**
     * One request: the cache key, the ids sent to the server, byte counters for progress, and the
     * decoded result.
     */
    class ImageTask {
        String uri;
        int totalBytes;
        int downloadedBytes;
        Bitmap bitmap;
        String mailId;
        String fileId;
        OnImageLoaderListener listener;

        public ImageTask(String uri, String mailId, String fileId, OnImageLoaderListener listener) {
            this.uri = uri;
            this.mailId = mailId;
            this.fileId = fileId;
            this.listener = listener;
        }
    }

    /**
     * Runs on the looper of the thread that constructed the loader, normally the thread that first
     * called getInstance for that context.
     */
    class ResultHandler extends Handler {

        public static final int MSG_PROGRESS = 1;
        public static final int MSG_COMPLETE = 2;

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            ImageTask task = (ImageTask) msg.obj;
            switch (what) {
                case MSG_PROGRESS:
                    if (task != null) {
                        if (task.listener != null) {
                            task.listener.onProgress(task.uri, task.downloadedBytes, task.totalBytes);
                        }
                    }

                    break;
                case MSG_COMPLETE:
                    if (DEBUG) {
                        Log.d(TAG, "load complete");
                    }
                    if (task != null) {
                        if (DEBUG) {
                            Log.d(TAG, "load complete uri = " + task.uri);
                        }

                        if (task.bitmap != null) {
                            memoryCache.putBitmap(task.uri, task.bitmap);
                        }
                        if (task.listener != null) {
                            task.listener.onLoaded(task.uri, task.bitmap);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Each instance polls tasks until the queue is empty, so several workers may run at once; poll
     * under the lock hands each task to exactly one of them.
     */
    class DownloadTask implements Runnable {
        @Override
        public void run() {
            ImageTask task = null;
            while (true) {
                synchronized (taskQueue) {
                    if ((task = taskQueue.poll()) == null) {
                        break;
                    }
                }

                int width = config.getWidth();
                int height = config.getHeight();
                String uri = task.uri;
                File f = null;

                synchronized (taskQueue) {
                    f = diskCache.getCacheFile(uri);
                    if (DEBUG) {
                        Log.d(TAG, "task uri = " + uri + ", f = " + (f != null ? f.getAbsolutePath() : null));
                    }

                    // A file already on disk is decoded, scaled to the config's width and height,
                    // and reported without any network access.
                    if (f != null && f.exists()) {
                        if (DEBUG) {
                            Log.d(TAG, "file exists go on");
                        }
                        Bitmap bitmap = null;
                        bitmap = BitmapUtils.decodeFileScaled(f, width, height);
                        if (DEBUG) {
                            Log.d(TAG, "load bitmap = " + bitmap);
                        }
                        task.bitmap = bitmap;
                        notifyResult(ResultHandler.MSG_COMPLETE, task);
                        continue;
                    }
                }

                String token = ModelManager.getInstance(Email.instance).getAccountModel().getAccessToken();

                task.downloadedBytes = 0;
                // Placeholder total until the response's content length is read.
                task.totalBytes = Integer.MAX_VALUE;
                String fileId = task.fileId;
                String mailId = task.mailId;
                InputStream is = null;
                OutputStream os = null;
                HttpURLConnection urlConnection = null;
                boolean completed = false;

                try {
                    // The host is set on the shared config before each request, so the thumbnail
                    // URL reflects the current content host.
                    config.setUrlPrefix(ApiUrls.getContentHost());

                    String request = buildRequestUrl(config.buildThumbnailUrl(), token, mailId, fileId, width, height);

                    URL u = new URL(request);

                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());
                    // The new TLS socket factory is installed as the process-wide default for
                    // HttpsURLConnection, not only for this connection.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                    urlConnection = (HttpURLConnection) u.openConnection();
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setInstanceFollowRedirects(true);
                    int status = urlConnection.getResponseCode();
                    if (DEBUG) {
                        Log.d(TAG, "response status = " + status);
                    }
                    is = urlConnection.getInputStream();
                    // The body streams straight into the disk-cache file, so the next loadImage
                    // for this uri finds it on disk.
                    os = new FileOutputStream(f);

                    byte[] data = new byte[4096];
                    int downChunkSize = 0;
                    int byteRead = 0;
                    // getContentLength returns -1 when the length is unknown; the percentage below
                    // then stays 0.
                    task.totalBytes = urlConnection.getContentLength();
                    while ((byteRead = is.read(data, 0, data.length)) != -1) {
                        os.write(data, 0, byteRead);
                        if (task.listener != null) {
                            task.downloadedBytes += byteRead;
                            // Example: 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25. The value
                            // is only logged, and the counters are only updated when the task has
                            // a listener.
                            downChunkSize = task.totalBytes > 0 ? task.downloadedBytes * 100 / task.totalBytes : 0;

                            String percent = String.valueOf(downChunkSize);
                            if (true) {
                                Log.d(TAG, "percent = " + percent + " time is " + SystemClock.uptimeMillis());
                            }
                        }
                    }
                    is.close();
                    os.close();
                    // Set only after both streams close without error; the finally block relies on
                    // it.
                    completed = true;

                    task.bitmap = BitmapUtils.decodeFileScaled(f, width, height);
                } catch (IOException e) {
                    Log.e(TAG, "IOException = " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, "NoSuchAlgorithmException = ");
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(is);
                    closeQuietly(os);
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    // A failed or partial download deletes the file, so a truncated image is never
                    // taken for a cache hit.
                    if (!completed && f != null) {
                        f.delete();
                    }
                }

                // Reached on failure too, so the listener still receives onLoaded, with a null
                // bitmap.
                notifyResult(ResultHandler.MSG_COMPLETE, task);
            }
        }

        /**
         * 构造请求URL
         */
        private String buildRequestUrl(String urlPrefix, String token, String mailId, String fileId, int width, int height) {
            // The result has the form
            // prefix?accesstoken=<token>&data={"mailId":…,"fileId":…,"extInfo":{"width":w,"height":h}},
            // with the JSON appended as-is. A JSONException leaves the object with whatever keys
            // were already set.
            JSONObject requestObj = new JSONObject();
            JSONObject extInfoObj = new JSONObject();
            try {
                extInfoObj.put("width", width);
                extInfoObj.put("height", height);
                requestObj.put("mailId", mailId);
                requestObj.put("fileId", fileId);
                requestObj.put("extInfo", extInfoObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder(urlPrefix);
            sb.append("?");
            sb.append("accesstoken");
            sb.append("=");
            sb.append(token);
            sb.append("&");
            sb.append("data");
            sb.append("=");
            sb.append(requestObj.toString());

            String request = sb.toString();
            if (true) {
                // Only the prefix is logged here, not the full request.
                Log.d(TAG, "request url = " + urlPrefix);
            }
            return request;
        }
    }

    public void setConfig(ImageConfig config) {
        // A null argument falls back to a default ImageConfig built from this loader's context.
        if (config == null) {
            config = new ImageConfig(context);
        }

        this.config = config;
        // The cache directory is the config's getThumbnailUrl() value when non-null, otherwise
        // <external storage>/Android/data/<package>/cache.
        diskCache = new FileCache(context, (config.getThumbnailUrl() != null ? config
                .getThumbnailUrl() : Environment.getExternalStorageDirectory()
                .toString()
                + "/Android/data/"
                + context.getPackageName() + "/cache"));
    }

    private NotificationImageLoader(Context context) {
        this.context = context;
        taskQueue = new LinkedList<ImageTask>();
        memoryCache = ImageCache.getInstance(context);
        taskExecutor = ImageLoader2.getInstance(context);
        handler = new ResultHandler();
    }

    /**
     * Lookup and creation share the map's lock, so two threads asking with the same context get
     * the same loader.
     */
    public static NotificationImageLoader getInstance(Context context) {
        synchronized (instanceCache) {
            if (!instanceCache.containsKey(context)) {
                NotificationImageLoader loader = new NotificationImageLoader(context);
                instanceCache.put(context, loader);
            }
            return instanceCache.get(context);
        }
    }

    /**
     * Stops the loader before removing it; an unknown context only runs the remove.
     */
    public static void release(Context context) {
        synchronized (instanceCache) {
            NotificationImageLoader instance = instanceCache.get(context);
            if (instance != null) {
                instance.stop();
            }
            instanceCache.remove(context);
        }
    }

    public Bitmap loadImage(String uri, String mailId, String fileId, OnImageLoaderListener listener) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(uri)) {
            File f = diskCache.getCacheFile(uri);
            // Falls back to fileId as the key when the uri has no file in the disk cache, or when
            // the uri itself is empty.
            if (f == null || !f.exists()) {
                uri = fileId;
            }
        } else {
            uri = fileId;
        }
        if (!TextUtils.isEmpty(uri)) {
            String key = String.valueOf(uri);
            if (true) {
                Log.d(TAG, "key is :+++++++++++" + key);
            }
            // A memory hit returns the bitmap synchronously, and no listener call is made.
            if (memoryCache.getBitmap(key) != null) {
                if (true) {
                    Log.d(TAG, "mImageCache is :+++++++++++" + memoryCache.getBitmap(key));
                }
                bitmap = memoryCache.getBitmap(key);
            } else {
                if (true) {
                    Log.d(TAG, "add to lined list");
                }

                ImageTask task = new ImageTask(uri, mailId, fileId, listener);
                synchronized (taskQueue) {
                    taskQueue.addLast(task);
                }
                // The argument is not used: the new worker takes whatever task is next in the
                // shared queue.
                submitTask(task);
            }
        }

        return bitmap;
    }

    private void submitTask(ImageTask task) {
        taskExecutor.execute(new DownloadTask());
    }

    /**
     * Close errors are logged and ignored, so cleanup in finally cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed = " + e.getMessage());
            }
        }
    }

    /**
     * The what argument is not read: every call caches the bitmap and reports onLoaded on the
     * handler's thread.
     */
    private void notifyResult(int what, ImageTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.d(TAG, "load complete");
                }
                if (task != null) {
                    if (DEBUG) {
                        Log.d(TAG, "load complete uri = " + task.uri);
                    }

                    if (task.bitmap != null) {
                        memoryCache.putBitmap(task.uri, task.bitmap);
                    }
                    if (task.listener != null) {
                        task.listener.onLoaded(task.uri, task.bitmap);
                    }
                }
            }
        });
    }

    /**
     * Releases the shared executor and memory cache for this context and drops result posts that
     * have not run yet.
     */
    public void stop() {
        ImageLoader2.release(context);
        ImageCache.release(context);
        handler.removeCallbacksAndMessages(null);
    }
}
