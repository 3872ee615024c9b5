package com.alibaba.aliedu.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentResponseEntity;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.android.emailcommon.provider.Account;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide loader that queues attachment downloads and runs them one at a time on a single
 * worker thread. Listener callbacks are delivered on the main thread.
 */
public class AttachmentLoader {
    private static final int BUFFER_SIZE = 4 * 1024;
    
    private static final String TAG = "AttachmentLoader";
    private static final boolean VERBOSE = true;

    private Context context;

    final class DownloadTask {
        DownloadAttachmentRequestEntity request;
        DownloadProgressListener listener;

        public DownloadTask(DownloadAttachmentRequestEntity request, DownloadProgressListener listener) {
            this.request = request;
            this.listener = listener;
        }
    }

    public interface DownloadProgressListener {
        void onProgress(String mailId, String attachId, int progress);

        void onStatusChange(String mailId, String attachId, int status);

        public static final int STATUS_SUCCESS = 1;
        public static final int STATUS_FAILED = 0;

    }

    private static volatile AttachmentLoader instance = null;

    private LinkedList<DownloadTask> queue = null;

    private Handler handler;

    private AttachmentLoader(Context context) {
        this.context = context;
        queue = new LinkedList<AttachmentLoader.DownloadTask>();
        // Bound to the main looper, so listeners run on the UI thread whichever thread reports.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only the context passed on the first call is kept. Later callers share that instance.
     */
    public static AttachmentLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (AttachmentLoader.class) {
                if (instance == null) {
                    instance = new AttachmentLoader(context);
                }
            }
        }
        return instance;
    }

    public void download(String mailId, String attachId, String fileName, DownloadProgressListener listener) {
        DownloadAttachmentRequestEntity requestEntity = new DownloadAttachmentRequestEntity(mailId, attachId,
                fileName);
        DownloadTask task = new DownloadTask(requestEntity, listener);

        // The enqueue and the null check share the worker's lock. A task added while the worker is
        // exiting therefore starts a new thread instead of waiting forever in the queue.
        synchronized (queue) {
            queue.add(task);
            if (downloadThread == null) {
                downloadThread = new DownloadThread();
                downloadThread.start();
            }
            // Reports 0% at once, so the listener sees the download before the worker reaches it.
            reportProgress(task, 0);
        }
    }

    private void reportProgress(final DownloadTask task, final int progress) {
        if (task.listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (VERBOSE) {
                        Log.d(TAG, "progress = " + progress);
                    }
                    task.listener.onProgress(task.request.mailId, task.request.fileId, progress);
                }
            });
        }
    }

    private void reportStatus(final DownloadTask task, final int status) {
        if (task.listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (VERBOSE) {
                        Log.d(TAG, "status = " + status);
                    }
                    task.listener.onStatusChange(task.request.mailId, task.request.fileId, status);
                }
            });
        }
    }

    /**
     * Drains the queue in FIFO order, since tasks are added at the tail and polled from the head.
     * It exits when the queue is empty.
     */
    class DownloadThread extends Thread {
        @Override
        public void run() {
            while (true) {
                DownloadTask task;
                synchronized (queue) {
                    task = queue.poll();
                    if (task == null) {
                        // Cleared under the lock, so the next download() call knows to start a
                        // fresh thread.
                        downloadThread = null;
                        return;
                    }
                }

                if (VERBOSE) {
                    Log.d(TAG, "thread id = " + Thread.currentThread().getId());
                }
                
                String accessToken = Account.getAccessToken(context.getApplicationContext());

                MailService2 mailService = SyncApiManager.getInstance().getMailService();
                HttpResponse httpResponse = null;
                try {
                    DownloadAttachmentResponseEntity response = mailService.downloadAttachment(
                            accessToken, task.request);
                    // Only status 1 leads to writing a file. Every other status is reported as
                    // STATUS_FAILED.
                    if (response.status == 1) {
                        httpResponse = response.response;

                        InputStream inputStream = httpResponse.getEntity().getContent();
                        OutputStream outputStream = null;
                        try {
                            // to file
                            File file = new File(FileStorage.getFileDir(context), String.valueOf("("
                                    + task.request.fileId.hashCode() + ")")
                                    + task.request.fileName);
                            // The file name is "(" + fileId.hashCode() + ")" + fileName. A hash of
                            // 12345 with "a.pdf" gives "(12345)a.pdf", so equal names from
                            // different attachments get different paths. The canonical check
                            // rejects names that resolve outside the files directory, for example
                            // through "..". Such a name is reported as STATUS_FAILED.
                            if (!isInsideDirectory(new File(FileStorage.getFileDir(context), "."), file)) {
                                throw new FileNotFoundException(file.getPath());
                            }
                            outputStream = new BufferedOutputStream(new FileOutputStream(file));

                            // getContentLength() returns -1 when the length is unknown. The body
                            // is copied whatever the length; for zero or unknown lengths only the
                            // final progress is reported.
                            int length = (int) httpResponse.getEntity().getContentLength();
                            if (copyStream(inputStream, outputStream, length, task)) {
                                reportStatus(task, DownloadProgressListener.STATUS_SUCCESS);
                            }

                        } catch (FileNotFoundException e) {
                            reportStatus(task, DownloadProgressListener.STATUS_FAILED);
                        } catch (IOException e) {
                            // Logged here, then rethrown to the outer catch, which reports the
                            // failure, and the loop continues with the next task.
                            e.printStackTrace();
                            throw e;
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (httpResponse != null && httpResponse.getEntity() != null) {
                                try {
                                    httpResponse.getEntity().consumeContent();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else if (response.status == 6) {
                        reportStatus(task, DownloadProgressListener.STATUS_FAILED);
                    } else {
                        reportStatus(task, DownloadProgressListener.STATUS_FAILED);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    reportStatus(task, DownloadProgressListener.STATUS_FAILED);
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * keeps "/x/files2/a" from matching base "/x/files".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Copies in 4 KB chunks and reports a percentage after each chunk. The result is always true:
     * failures surface only as IOException.
     */
    public boolean copyStream(InputStream source, OutputStream dest, int contentSize, final DownloadTask task)
            throws IOException {
        int progressRead = 0;
        final byte[] b = new byte[BUFFER_SIZE];
        int read;
        while ((read = source.read(b, 0, BUFFER_SIZE)) >= 0) {
            progressRead += read;
            dest.write(b, 0, read);
            if (contentSize > 0) {
                // Computed in long so large files don't overflow int. At 30,000,000 bytes, times
                // 100 exceeds 2,147,483,647. Example: 2048 of 8192 bytes gives 25.
                reportProgress(task, (int) (progressRead * 100L / contentSize));
            }
        }
        // If the server sends more than it announced, progress can exceed 100. That case is only
        // logged.
        if (progressRead > contentSize) {
            Log.d(TAG, "Read more than expected");
        }
        reportProgress(task, 100);
        return true;
    }

    /**
     * 获取下载链接
     */
    private String buildDownloadUrl(String endPoint, String mailId, String fileId, String originName,
            String accessToken) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("mailId", mailId);
            jo.put("fileId", fileId);
            jo.put("originalFileName", originName);
            jo.put("presentMethod", "inline");
        } catch (JSONException e) {
        }

        StringBuilder url = new StringBuilder(endPoint);
        url.append("?");
        url.append("accesstoken").append("=").append(accessToken);
        url.append("&");
        url.append("data").append("=").append(jo.toString());
        return url.toString();
    }

    private DownloadThread downloadThread;

    /**
     * Allows all SSL sites, even if the certificates don't match.
     */
    private static class TrustAllManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {

        }

        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {

        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Allows all hostnames, even if the names don't match.
     */
    public class ApproveAllHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            // Log all approved hostnames
            Log.i("RestUtilImpl", "Approving certificate for " + hostname);
            return true;
        }
    }
}
