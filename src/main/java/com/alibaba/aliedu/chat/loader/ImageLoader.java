/*
 * Loads chat image thumbnails into ChatImageView widgets, trying a memory cache, then a disk
 * cache, then an HTTP download. A per-Context loader comes from getInstance; it needs setConfig
 * (or the rebuild inside displayImageWithFallback) before loading, because the file cache and
 * sizes come from the config, and release ends it. The display methods look up the memory cache by
 * a hashed key and, on a miss, queue a LoadRunnable on the shared TaskExecutor. On that worker
 * thread loadBitmap reads or downloads the file, wraps the bitmap in a chat bubble and stores it
 * in memory. Results and progress go back to the main thread through UiHandler, and a shared set
 * of attachment ids stops the same attachment from downloading twice at once.
 */
package com.alibaba.aliedu.chat.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.alibaba.aliedu.TaskExecutor;
import com.alibaba.aliedu.chat.FileCache;
import com.alibaba.aliedu.chat.ImageCache;
import com.alibaba.aliedu.chat.config.ImageConfig;
import com.alibaba.aliedu.chat.send.SendType;
import com.alibaba.aliedu.chat.send.status.SendStatusRegistry;
import com.alibaba.aliedu.chat.send.status.ISendStatus;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.chat.view.ChatImageView;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;
import com.alibaba.aliedu.util.BitmapUtils;
import com.android.emailcommon.provider.Account;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * web image:
 *               local image    --  MemoryCache   --  FileCache   --  net image
 *                                                       |
 *                                                   saved in phone or pad
 */

public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * One loader per Context. Each loader holds its Context, so the entry stays until release()
     * removes it; ChatActivity, the only caller, releases in onDestroy.
     */
    private static WeakHashMap<Context, ImageLoader> instances = new WeakHashMap<Context, ImageLoader>();

    private Context context;

    private ImageConfig config;

    /**
     * Disk cache, assigned only by setConfig or by the rebuild in displayImageWithFallback; it is
     * null until one of them runs.
     */
    private FileCache fileCache;

    /**
     * Every read and write here keys this cache by String.valueOf(key.hashCode()), not by the raw
     * key.
     */
    private ImageCache memoryCache;

    /**
     * Bound to the main looper so handleMessage can update views, although messages are sent from
     * worker threads.
     */
    private UiHandler handler = new UiHandler(Looper.getMainLooper());

    /**
     * Attachment ids whose download is running; worker threads change it, so every access
     * synchronizes on the set itself.
     */
    private Set<String> loadingAttachmentIds = new HashSet<String>();

    /**
     * Leaves config and fileCache unset; setConfig has to fill them before a load can run.
     */
    private ImageLoader(Context context) {
        this.context = context;
        memoryCache = ImageCache.getInstance(context);
    }

    public String getCachePath() {
        return fileCache.getCachePath();
    }

    /**
     * The check and the insert happen under the map lock, so two threads asking for the same
     * Context get the same loader.
     */
    public static ImageLoader getInstance(Context context) {
        synchronized (instances) {
            if (!instances.containsKey(context)) {
                ImageLoader instance = new ImageLoader(context);
                instances.put(context, instance);
            }
            return instances.get(context);
        }
    }

    /**
     * A null config becomes a default ImageConfig. The disk directory is the config's thumbnail
     * url when set, otherwise <external storage>/Android/data/<package>/cache. Calling this again
     * replaces the file cache.
     */
    public void setConfig(ImageConfig config) {
        this.config = config == null ? new ImageConfig(context) : config;
        fileCache = this.config.getThumbnailUrl() != null ? new FileCache(context,
                this.config.getThumbnailUrl())
                : new FileCache(
                        context,
                        Environment.getExternalStorageDirectory().toString()
                                + "/Android/data/" + context.getPackageName()
                                + "/cache");
    }

    /**
     * Fetches the shared ImageCache again if the field is null.
     */
    public ImageCache getMemoryCache() {
        if (memoryCache == null) {
            memoryCache = ImageCache.getInstance(context);
        }
        return memoryCache;
    }

    /**
     * Destroys the loader if there is one, and removes the map entry in every case.
     */
    public static void release(Context context) {
        synchronized (instances) {
            ImageLoader instance = instances.get(context);
            if (instance != null) {
                instance.destroy();
            }
            instances.remove(context);
        }
    }

    /**
     * Releases the image cache for this Context and drops load and progress messages already
     * queued on the main thread.
     */
    public void destroy() {
        ImageCache.release(context);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The view's tag must be its ShortMessage, because LoadRequest and LoadRunnable compare
     * against it. On a hit the bitmap is shown with the mask off. On a miss a load is queued, and
     * the view is masked and sized from its tag. Example: key "abc" is looked up as "96354", its
     * hashCode.
     */
    public void displayImage(String cacheKey, ChatImageView view, OnImageLoaderListener listener) {
        ShortMessage message = (ShortMessage)view.getTag();

        String key = String.valueOf(cacheKey.hashCode());
        Bitmap bitmap = memoryCache.getBitmap(key);
        if (bitmap != null) {
            view.setMaskEnabled(false);
            view.setImageBitmap(bitmap);
        } else {
            enqueueLoad(cacheKey, view, listener);
            view.setMaskEnabled(true);
            view.updateSizeFromTag();
        }
    }

    /**
     * Prefers fileCacheKey only when its file already exists on disk, and falls back to cacheKey
     * otherwise or when fileCacheKey is empty. If the chosen key ends up empty or null, the view
     * is left untouched.
     */
    public void displayImageWithFallback(String fileCacheKey, String cacheKey,
            ChatImageView view, OnImageLoaderListener listener) {
        ShortMessage message = (ShortMessage) view.getTag();


        if (!TextUtils.isEmpty(fileCacheKey)) {
            File cacheFile = null;
            // When getCacheFile throws NullPointerException, the config and file cache are rebuilt
            // from the application context, with the small-image directory and the content host.
            try{
                cacheFile = fileCache.getCacheFile(fileCacheKey);
            }catch(NullPointerException ex){
                // file cache not set up yet, rebuild it from the application context
                Context c = context.getApplicationContext();
                ImageConfig config = new ImageConfig(c);
                config.setThumbnailUrl(FileStorage.getSmallDir(c));
                config.setUrlPrefix(ApiUrls.getContentHost());
                this.config = config;
                fileCache = new FileCache(c,
                        this.config.getThumbnailUrl() != null ? this.config.getThumbnailUrl()
                                : Environment.getExternalStorageDirectory().toString()
                                        + "/Android/data/" + c.getPackageName()
                                        + "/cache");
                cacheFile = fileCache.getCacheFile(fileCacheKey);
            }

            // An existing file keeps fileCacheKey, and a missing or null file switches to
            // cacheKey. An exception here sets the key to null, so nothing is displayed.
            try {
                if (cacheFile != null && cacheFile.exists()) {

                } else {
                    fileCacheKey = cacheKey;
                }
            } catch (Exception e) {
                fileCacheKey = null;
            }
        } else {
            fileCacheKey = cacheKey;
        }

        if (!TextUtils.isEmpty(fileCacheKey)) {
            String key = String.valueOf(fileCacheKey.hashCode());
            Bitmap bitmap = memoryCache.getBitmap(key);
            if (bitmap != null) {
                // On a memory hit, a message with status 2 whose image upload progress is below
                // 100 is redrawn with the outgoing-bubble overlay. Example: progress 40 gives
                // uploadRunning true; progress 100 shows the cached bitmap as is.
                ISendStatus sendStatusReg = SendStatusRegistry.getStatus(SendType.IMAGE);
                int uploadProgress = sendStatusReg.getProgress(message.mServerId);
                Log.d(TAG, "ImageLoader progress = " + uploadProgress);
                boolean uploadRunning = !(uploadProgress >= 100);
                if (2 == message.mMessageStatus && uploadRunning) {
                    bitmap = BitmapUtils.applyOutgoingBubble(context, bitmap, bitmap.getWidth(), bitmap.getHeight());
                }

                view.setMaskEnabled(false);
                view.setImageBitmap(bitmap);
            } else {
                enqueueLoad(fileCacheKey, view, listener);
                view.setMaskEnabled(true);
                view.updateSizeFromTag();
            }
        }
    }

    /**
     * Runs the load on the TaskExecutor pool, so how many loads run at once depends on that pool's
     * size.
     */
    private void enqueueLoad(String cacheKey, ChatImageView view, OnImageLoaderListener listener) {
        LoadRequest request = new LoadRequest(cacheKey, view, listener);
        TaskExecutor.getInstance(context).execute(new LoadRunnable(request));
    }

    /**
     * Runs on a pool thread. A result is posted only if the view's tag is still the message
     * captured in the request, so a recycled view showing another message is not overwritten. The
     * bitmap has already gone into the memory cache either way.
     */
    class LoadRunnable implements Runnable {
        private LoadRequest request;

        public LoadRunnable(LoadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            Bitmap bitmap = loadBitmap(request);
            request.bitmap = bitmap;

            if (request.message == request.view.getTag()) {
                Message msg = handler.obtainMessage();
                msg.what = UiHandler.MSG_BITMAP_LOADED;
                msg.obj = request;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Order: disk hit, then the in-flight and limit checks, then download into the cache file,
     * decode, resize, bubble and memory store. Returns null when the attachment is already
     * loading, when the limit is reached or when every step fails. Requires the message to have at
     * least one attachment.
     */
    private Bitmap loadBitmap(LoadRequest request) {
        String cacheKey = request.key;
        ShortMessage message = request.message;
        ShortMessageAttachment attachment = message.mAttachments.get(0);

        // image cached on disk, use it
        File cacheFile = fileCache.getCacheFile(cacheKey);
        Bitmap bitmap = null;
        // minSize is half of maxSize with integer division, e.g. 401 gives 200. Both are sent to
        // the server in extInfo.
        int maxSize = config.getMaxSize();
        int minSize = maxSize / 2;

        // A disk hit is decoded sampled to fit maxSize by maxSize. Bit 1 of mOwner picks the
        // outgoing or incoming bubble, and the result is cached under the hashed key.
        if (cacheFile != null && cacheFile.exists()) {
            bitmap = BitmapUtils.decodeSampledFile(
                    cacheFile.getAbsolutePath(), maxSize, maxSize);
            if (bitmap != null) {
                if ((message.mOwner & 1) != 0) {
                    bitmap = BitmapUtils.makeOutgoingBubble(context, bitmap);
                } else {
                    bitmap = BitmapUtils.makeIncomingBubble(context, bitmap);
                }
                String tmpCacheKey = String.valueOf(cacheKey.hashCode());
                memoryCache.putBitmap(tmpCacheKey, bitmap);
                return bitmap;
            }
        }

        String attachmentId = attachment.mAttachmentId;

        // Refuses to start a download while the same attachment id is in flight, or while
        // in-flight downloads number pool size minus one. Example: with a pool of 5, a fifth
        // download returns null. A null result leaves the view masked until it is displayed again.
        synchronized (loadingAttachmentIds) {
            if (loadingAttachmentIds.contains(attachmentId)) {
                return null;
            }
            // 首页加载的size最多是pool的size减减1
            else if(loadingAttachmentIds.size() >= TaskExecutor.getInstance(context).getPoolSize() - 1){
                return null;
            }
            else{
                loadingAttachmentIds.add(attachmentId);
            }
        }

        String mailId = message.mServerId;
        String access_token = Account.getAccessToken(context.getApplicationContext());

        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;
        boolean written = false;
        // Streams the body in 4 KB chunks straight into the cache file, with 30-second connect and
        // read timeouts. totalBytes is -1 when the server sends no length.
        try {
            String downloadUrl = buildDownloadUrl(config.buildThumbnailUrl(),
                    access_token, mailId, attachmentId, maxSize, minSize);
            URL url = new URL(downloadUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setInstanceFollowRedirects(true);

            is = urlConnection.getInputStream();
            os = new FileOutputStream(cacheFile);

            byte[] buf = new byte[4096];
            int n = -1;
            request.totalBytes = urlConnection.getContentLength();
            while ((n = is.read(buf, 0, buf.length)) != -1) {
                os.write(buf, 0, n);
                request.downloadedBytes += n;

                // Each chunk read posts a progress message with the running byte count.
                if (request.listener != null) {
                    postMessage(UiHandler.MSG_PROGRESS, request);
                }
            }
            is.close();
            os.close();
            // Set only after both streams close successfully, so the finally block deletes the
            // file after any failure that happened once the file was opened.
            written = true;

            // Decodes the whole file at full resolution, then passes it to downscaleAndCache with
            // maxSize.
            bitmap = decodeBitmap(cacheFile);
            bitmap = downscaleAndCache(bitmap, cacheFile.getAbsolutePath(), maxSize);
            Uri.fromFile(cacheFile).toString();
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "SocketTimeoutException exception = " + e.getMessage());
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "ConnectTimeoutException exception = " + e.getMessage());
        } catch (ConnectException e) {
            Log.e(TAG, "ConnectException exception = " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException exception = " + e.getMessage());
        } finally {
            closeQuietly(is);
            closeQuietly(os);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // A partly written file is removed so it is not taken as a disk hit later.
            if (os != null && !written) {
                cacheFile.delete();
            }
        }

        // Same bubble choice and memory-cache key as on a disk hit.
        if (bitmap != null) {
            if ((message.mOwner & 1) != 0) {
                bitmap = BitmapUtils.makeOutgoingBubble(context, bitmap);
            } else {
                bitmap = BitmapUtils.makeIncomingBubble(context, bitmap);
            }
            String tmpCacheKey = String.valueOf(cacheKey.hashCode());
            memoryCache.putBitmap(tmpCacheKey, bitmap);
        }

        // Removing the id lets a later display of the same attachment try the download again.
        synchronized (loadingAttachmentIds) {
            loadingAttachmentIds.remove(attachmentId);
            loadingAttachmentIds.size();
        }
        return bitmap;
    }

    /**
     * Close failures are swallowed, so cleanup in finally never replaces the original exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Does nothing when the request has no listener, which is why the MSG_PROGRESS case in
     * UiHandler can call the listener without a null check.
     */
    private void postMessage(int what, LoadRequest obj) {
        if (obj.listener != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns the input unchanged when it is null or when either side already reaches size.
     * Otherwise the longer side is scaled to size, the aspect ratio is kept with truncating
     * division, and the cache file is overwritten with the result. Example: 200x100 with size 400
     * becomes 400x200. An OutOfMemoryError returns null.
     */
    private Bitmap downscaleAndCache(Bitmap bitmap, String cachePath, int size) {
        if (bitmap == null || (bitmap.getWidth() >= size || bitmap.getHeight() >= size)) {
            return bitmap;
        }

        int destW = bitmap.getWidth();
        int destH = bitmap.getHeight();

        if (destW > destH) {
            destH = destH * size / destW;
            destW = size;
        } else {
            destW = destW * size / destH;
            destH = size;
        }

        Bitmap tmpBitmap = null;
        try {
            tmpBitmap = BitmapUtils.scaleBitmap(bitmap, destW, destH);
            if (tmpBitmap != null) {
                BitmapUtils.saveBitmap(cachePath, tmpBitmap);
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "create cache bitmap out of memory!!!");
            tmpBitmap = null;
        }
        return tmpBitmap;
    }

    /**
     * Returns null when the file is null or missing, or when BitmapFactory cannot decode it.
     */
    private Bitmap decodeBitmap(File file) {
        Bitmap bitmap = null;
        if (file != null && file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return bitmap;
    }

    /**
     * A JSONException is printed and the partly filled object is still sent. The access token is
     * appended without encoding, and only the JSON data is URL-encoded.
     */
    private String buildDownloadUrl(String url, String access_token, String mailId,
                                    String attachmentId, int maxSize, int minSize) {
        JSONObject obj = new JSONObject();
        JSONObject extInfo = new JSONObject();

        try {
            extInfo.put("minSize", minSize);
            extInfo.put("maxSize", maxSize);

            obj.put("mailId", mailId);
            obj.put("fileId", attachmentId);
            obj.put("extInfo", extInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuilder fullUrl = new StringBuilder(url);
        // The query is accesstoken=<token>&data=<JSON with mailId, fileId and extInfo sizes>, the
        // JSON URL-encoded as AudioLoader does.
        String data = obj.toString();
        try {
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fullUrl.append("?")
                .append("accesstoken")
                .append("=")
                .append(access_token)
                .append("&")
                .append("data")
                .append("=")
                .append(data);

        return fullUrl.toString();
    }

    /**
     * AsyncTask form of the same load: doInBackground returns null when the view now shows another
     * message, and onPostExecute then shows nothing.
     */
    class LoadTask<Params, Progress, Result> extends
            AsyncTask<LoadRequest, Integer, Result> {
        @Override
        protected Result doInBackground(LoadRequest... params) {
            LoadRequest request = params[0];
            Bitmap bitmap = loadBitmap(request);
            if (request.message != request.view.getTag()) {
                return null;
            }

            request.bitmap = bitmap;
            // Unchecked cast; Result must be LoadRequest, or the cast in onPostExecute fails.
            return (Result) request;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            LoadRequest request = (LoadRequest) result;
            if (request == null || request.bitmap == null) {
                return;
            }

            request.view.setMaskEnabled(false);
            request.view.setImageBitmap(request.bitmap);
        }
    }

    /**
     * Captures the view's tag when created, so later checks can tell whether the view was reused.
     * downloadedBytes is written on the worker and read on the main thread.
     */
    private class LoadRequest {
        public String key;
        public ShortMessage message;
        public ChatImageView view;
        public OnImageLoaderListener listener;
        public Bitmap bitmap;
        public int totalBytes;
        public int downloadedBytes;

        public LoadRequest(String url, ChatImageView view,
                OnImageLoaderListener listener) {
            this.key = url;
            this.view = view;
            this.listener = listener;
            this.message = (ShortMessage) view.getTag();
        }
    }

    /**
     * onProgress receives the bytes downloaded so far and the total from the response, which is -1
     * when unknown.
     */
    public interface OnImageLoaderListener {
        public void onLoaded(ImageView imageView, Bitmap bitmap);

        public void onProgress(ImageView imageView, int downloadedBytes,
                int totalBytes);
    }

    class UiHandler extends Handler {

        public static final int MSG_BITMAP_LOADED = 1;

        public static final int MSG_PROGRESS = 2;

        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            LoadRequest request = (LoadRequest) msg.obj;
            switch (what) {
            // A null bitmap leaves the view masked.
            case MSG_BITMAP_LOADED:
                if (request != null && request.bitmap != null) {
                    request.view.setMaskEnabled(false);
                    request.view.setImageBitmap(request.bitmap);
                }
                break;
            // Relies on postMessage sending this only when the request has a listener.
            case MSG_PROGRESS:
                if (request != null) {
                    request.listener.onProgress(request.view,
                            request.downloadedBytes, request.totalBytes);
                }
                break;
            default:

            }
        }
    }

}
