/*
 * A stand-in for BitmapRetriever of the outside image-loader library (com.novoda.imageloader), a
 * modified fork no registry serves; the first commit carries a few of its files in src/main/java.
 * Written from how this app calls it.
 */
package com.novoda.imageloader.core.loader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.model.PhotoGetModel;
import com.loopj.android.http.AsyncHttpClient;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.OnBitmapLoadedListener;
import com.novoda.imageloader.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets one image, on the calling (background) thread: from its cache file when there is one,
 * otherwise from where the url and key point:
 * - a local path (or file:// url) in the key or the url: the file itself;
 * - an http(s) url in the key, or in the url when the key is empty or the same: that url;
 * - a JSON request in the url (the key being empty or the same): the app's thumbnail service,
 *   with the JSON as its data;
 * - anything else in the key (an account's email) with a host as the url: that host's avatar
 *   service, {host}/v1/avatar, asking for the account's avatar at the width.
 * App requests carry the access token. A downloaded image is saved, at the asked size, to the
 * cache file. Null when there is no image; the not-found resource, when given, stands in for it.
 */
public class BitmapRetriever {

    private static final int TIMEOUT_MS = 15000;

    private final String url;
    private final String key;
    private final File imageFile;
    private final int width;
    private final int height;
    private final int notFoundResourceId;
    private final boolean sample;
    private final boolean isScale;
    private final LoaderSettings loaderSettings;
    private final ImageReloadListener reloadListener;
    private OnBitmapLoadedListener onBitmapLoadedListener;
    private boolean saveLocalThumbnail;

    /**
     * sample decodes at a power-of-two fraction no smaller than the size; isScale then scales the
     * result to exactly width x height (cropping what overhangs). reloadListener, when given, is
     * told of an image that had to be downloaded.
     */
    public BitmapRetriever(String url, String key, File imageFile, int width, int height,
            int notFoundResourceId, boolean sample, boolean isScale, LoaderSettings loaderSettings,
            ImageReloadListener reloadListener) {
        this.url = url;
        this.key = key;
        this.imageFile = imageFile;
        this.width = width;
        this.height = height;
        this.notFoundResourceId = notFoundResourceId;
        this.sample = sample;
        this.isScale = isScale;
        this.loaderSettings = loaderSettings;
        this.reloadListener = reloadListener;
    }

    /**
     * Told of the result at the end of getBitmap, on the same thread.
     */
    public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
        this.onBitmapLoadedListener = listener;
    }

    /**
     * Also writes an image read from a local file to the cache file, so the next read decodes the
     * small copy.
     */
    public void setSaveLocalThumbnail(boolean saveLocalThumbnail) {
        this.saveLocalThumbnail = saveLocalThumbnail;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        try {
            bitmap = retrieve();
        } catch (Throwable t) {
            Log.warning("load " + url + " / " + key + " failed: " + t);
        }
        if (bitmap == null && notFoundResourceId != 0) {
            bitmap = BitmapFactory.decodeResource(loaderSettings.getContext().getResources(),
                    notFoundResourceId);
        }
        if (onBitmapLoadedListener != null) {
            onBitmapLoadedListener.onBitmapLoaded(bitmap);
        }
        return bitmap;
    }

    private Bitmap retrieve() throws IOException {
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
            Bitmap cached = decode(imageFile);
            if (cached != null) {
                return cached;
            }
        }
        File local = localFile(key);
        if (local == null) {
            local = localFile(url);
        }
        if (local != null) {
            Bitmap bitmap = shape(decode(local));
            if (bitmap != null && saveLocalThumbnail) {
                save(bitmap);
            }
            return bitmap;
        }
        String requestUrl = requestUrl();
        if (requestUrl == null) {
            return null;
        }
        byte[] bytes = download(requestUrl);
        if (bytes == null) {
            return null;
        }
        Bitmap bitmap = shape(sample ? loaderSettings.getBitmapUtil().decodeBytes(bytes, width, height)
                : BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        if (bitmap != null) {
            save(bitmap);
            if (reloadListener != null) {
                reloadListener.reload(bitmap);
            }
        }
        return bitmap;
    }

    private Bitmap decode(File file) {
        if (sample) {
            return loaderSettings.getBitmapUtil().decodeFile(file, width, height);
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private Bitmap shape(Bitmap bitmap) {
        if (bitmap != null && isScale) {
            return loaderSettings.getBitmapUtil().scaleBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    private void save(Bitmap bitmap) {
        if (imageFile != null && loaderSettings.getFileManager() != null) {
            loaderSettings.getFileManager().saveBitmap(imageFile.getAbsolutePath(), bitmap, width, height);
        }
    }

    private static File localFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        if (!path.startsWith("/")) {
            return null;
        }
        File file = new File(path);
        return file.exists() ? file : null;
    }

    private static boolean isHttp(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    private String requestUrl() {
        boolean sameKey = TextUtils.isEmpty(key) || key.equals(url);
        if (isHttp(key)) {
            return key;
        }
        if (sameKey) {
            if (isHttp(url)) {
                return url;
            }
            if (url != null && url.trim().startsWith("{")) {
                return AsyncHttpClient.getUrlWithQueryString(ApiUrls.getThumbnailMediumUrl(),
                        ContactHttpHelper.newTokenDataParams(url));
            }
            return null;
        }
        if (!isHttp(url)) {
            return null;
        }
        String data = new PhotoGetModel(key, null, width).ToJson();
        return AsyncHttpClient.getUrlWithQueryString(url + "/v1/avatar",
                ContactHttpHelper.newTokenDataParams(data));
    }

    /**
     * The body of a 200 reply; null for any other status or a failed connection.
     */
    private static byte[] download(String requestUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
