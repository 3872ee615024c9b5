/*
 * Runs voice-to-text requests one at a time on a background thread and delivers the outcomes on
 * the main thread. enqueue adds a request to a shared queue and starts a TransWorker if none is
 * running. The worker polls requests in order, reads an access token and calls transcribe for each
 * one, then clears its own reference when the queue is empty so that the next enqueue starts a new
 * thread. transcribe calls the translate service, polls again while the server reports work in
 * progress, and reports through notifyResult and notifyStatus, which post to a main-looper
 * Handler.
 */
package com.alibaba.aliedu.chat.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.aliedu.push.syncapi.entity.DownloadAttachmentRequestEntity;
import com.alibaba.aliedu.push.syncapi.entity.VoiceTransResponseEntity;
import com.alibaba.aliedu.push.syncapi.parser.VoiceTransParser;
import com.alibaba.aliedu.push.syncapi.service.MailService2;
import com.alibaba.aliedu.push.syncapi.service.SyncApiManager;
import com.android.emailcommon.provider.Account;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class VoiceTransLoader {
    private Context context;
    private Handler handler;
    private LinkedList<TransRequest> pendingQueue;
    private TransWorker transWorker;
    private static VoiceTransLoader sInstance;
    private static final String TAG = "VoiceTransLoader";
    private static final boolean DEBUG = true;
    /**
     * Caps the polls for one request; with the 2 second wait after each in-progress reply, a
     * request still in progress after 10 polls has slept about 20 seconds before it fails.
     */
    private static final int MAX_RETRY_COUNT = 10;


    private VoiceTransLoader(Context context) {
        this.context = context;
        pendingQueue = new LinkedList<>();
        // Bound to the main looper, so listener callbacks run on the UI thread whichever thread
        // posts them.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked creation; the context passed on the first call is the one kept.
     */
    public static VoiceTransLoader getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VoiceTransLoader.class) {
                if (sInstance == null) {
                    sInstance = new VoiceTransLoader(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Enqueue a transcript task
     * @param mailId mail id
     * @param fileId voice file id
     * @param attachTag in which tag
     * @param listener trans listener
     */
    public void enqueue(String mailId, String fileId, String attachTag, OnTransListener listener) {
        DownloadAttachmentRequestEntity attachmentRequestEntity = new DownloadAttachmentRequestEntity(
                mailId, fileId, attachTag);
        TransRequest transRequest = new TransRequest(attachmentRequestEntity, listener);
        // Adding and the worker check share one lock with the worker's empty-queue check, so a
        // request added just as the worker finds the queue empty is either polled by that worker
        // or starts a new one.
        synchronized (pendingQueue) {
            pendingQueue.add(transRequest);
            if (transWorker == null) {
                transWorker = new TransWorker();
                transWorker.start();
            }
        }
    }

    /**
     * Clears the reference without taking the queue lock, so a later enqueue starts a new worker.
     */
    public void cancel() {
        if (transWorker != null) {
            transWorker.interrupt();
            transWorker = null;
        }
    }

    /**
     * Holder of the trans request entity and listener
     */
    class TransRequest {
        DownloadAttachmentRequestEntity request;
        OnTransListener listener;

        public TransRequest(DownloadAttachmentRequestEntity request, OnTransListener listener) {
            this.request = request;
            this.listener = listener;
        }
    }

    /**
     * Worker thread that drains the pending queue
     */
    class TransWorker extends Thread {

        @Override
        public void run() {
            while (true) {
                TransRequest transRequest;
                synchronized (pendingQueue) {
                    // poll takes the oldest request, so requests are handled first in, first out,
                    // and each one finishes before the next starts.
                    transRequest = pendingQueue.poll();
                    if (transRequest == null) {
                        transWorker = null;
                        return;
                    }
                }
                Log.d(TAG, "thread id = " + Thread.currentThread().getId());
                // A fresh access token is read for each request, and transcribe sends it as
                // accountKey.
                final String accountKey = Account.getAccessToken(context.getApplicationContext());
                transcribe(accountKey, transRequest);
            }
        }
    }

    public interface OnTransListener {
        public static final int STATUS_FAILED = 0;
        public static final int STATUS_SUCCESS = 1;
        void onStatus(String mailId, String voiceFileId, int status);
        void onResult(String mailId, String voiceFileId, String result);
    }

    /**
     * The status is posted rather than delivered directly, so it reaches the listener later on the
     * main thread; nothing is posted when the listener is null.
     */
    private void notifyStatus(final TransRequest transRequest, final int status) {
        if (transRequest.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "status = " + status);
                    transRequest.listener.onStatus(transRequest.request.mailId,
                            transRequest.request.fileId, status);
                }
            });
        }
    }

    private void notifyResult(final TransRequest transRequest, final String result) {
        if (transRequest.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    transRequest.listener.onResult(transRequest.request.mailId,
                            transRequest.request.fileId, result);
                }
            });
        }
    }

    private void transcribe(String accountKey, TransRequest transRequest) {
        MailService2 mailService2 = SyncApiManager.getInstance().getMailService();
        int retryCount = 0;
        HttpResponse httpResponse = null;
        try {
            // Only the in-progress reply loops back; every other path leaves after one attempt,
            // through its own return or the return after the inner try.
            while (retryCount < MAX_RETRY_COUNT) {
                try {
                    VoiceTransResponseEntity responseEntity = mailService2.translateVoice(
                            accountKey, transRequest.request
                    );
                    retryCount++;

                    // Status 1 is the only status whose body is read; status 6 fails and returns
                    // at once, and any other status fails and then leaves through the return after
                    // the inner try.
                    if (responseEntity.status == 1) {
                        httpResponse = responseEntity.response;
                        String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        VoiceTransParser transParser = new VoiceTransParser();
                        transParser.parser(json);
                        if (DEBUG) {
                            Log.d(TAG, "resultCode = " + transParser.resultCode);
                        }
                        // Transcription still in progress on the server: wait and poll again
                        if (transParser.resultCode == 1350) {
                            // Releases the response before sleeping, so the connection is not held
                            // during the wait.
                            consumeResponse(httpResponse);
                            try {
                                Thread thread = Thread.currentThread();
                                thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        } else {
                            if (DEBUG) {
                                Log.d(TAG, "json = " + json);
                                Log.d(TAG, "RET = " + transParser.data.asr_ret);
                            }
                            // The result is posted before the success status, and the handler runs
                            // posts in order, so the listener sees the text first.
                            notifyResult(transRequest, transParser.data.asr_ret);
                            notifyStatus(transRequest, OnTransListener.STATUS_SUCCESS);
                            return;
                        }
                    } else if (responseEntity.status == 6){
                        notifyStatus(transRequest, OnTransListener.STATUS_FAILED);
                        return;
                    } else {
                        notifyStatus(transRequest, OnTransListener.STATUS_FAILED);
                    }
                } catch (IOException e) {
                    // A network error fails the request at once with no further polls.
                    e.printStackTrace();
                    notifyStatus(transRequest, OnTransListener.STATUS_FAILED);
                    return;
                } finally {
                    // Runs on every exit from the inner try, including continue and return, so the
                    // response is released on each path.
                    consumeResponse(httpResponse);
                }
                return;
            }
            // Reached only after 10 in-progress replies in a row.
            if (retryCount >= MAX_RETRY_COUNT) {
                //Over max retry count, failed
                notifyStatus(transRequest, OnTransListener.STATUS_FAILED);
            }
        } catch (Exception e) {
            // Catches any other exception, such as a runtime error while parsing, and reports
            // failure so the listener still gets a status.
            notifyStatus(transRequest, OnTransListener.STATUS_FAILED);
        }
    }

    /**
     * Releases the response body so the HTTP connection can be reused; a null response or entity
     * is skipped, and a failure while releasing is ignored.
     */
    private void consumeResponse(HttpResponse httpResponse) {
        if (httpResponse != null && httpResponse.getEntity() != null) {
            try {
                httpResponse.getEntity().consumeContent();
            } catch (IOException ignore) {}
        }

    }
}
