/*
 * Downloads chat audio attachments into the app's audio directory and reports the local path on
 * the main thread. load wraps its arguments in an AudioRequest and submits a DownloadTask to the
 * shared AudioExecutor pool. The task reuses a finished file if one exists; otherwise it either
 * skips the request or downloads over HTTP into a .awd temp file and renames it when the copy is
 * complete. Results go as MSG_FILE_READY messages to MainThreadHandler, which calls the request's
 * listener. setConfig must come before any download, because buildUrl reads the base URL from
 * config.
 */
package com.alibaba.aliedu.chat.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.aliedu.chat.config.ChatTextHolder;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.modle.ModelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioLoader {

    private static AudioLoader instance = null;
    private Context context;
    /**
     * Ids of files being downloaded. Both sets are only touched inside synchronized
     * (activeFileIds), which acts as the lock for the pair.
     */
    private HashSet<String> activeFileIds;
    /**
     * AudioRequest does not override equals or hashCode, so this set holds requests by identity,
     * and remove(request) drops exactly the object that was added.
     */
    private HashSet<AudioRequest> activeRequests;
    private static final String TAG = "AudioLoader";
    private static final boolean DEBUG = true;
    private ChatTextHolder config;

    private AudioLoader(Context context){
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        activeFileIds = new HashSet<>();
        activeRequests = new HashSet<>();
    }

    /**
     * Lazily creates the single loader; later calls ignore their context argument.
     */
    public static AudioLoader getInstance(Context context){
        if(instance == null){
            instance = new AudioLoader(context);
        }
        return  instance;
    }

    public void setConfig(ChatTextHolder holder){
        this.config = holder;
    }

    /**
     * Builds the GET URL from three parts: the base text from config, the account access token as
     * accesstoken, and a JSON object with mailId, fileId and originalFileName. The JSON is
     * URL-encoded as UTF-8 into the data parameter, so braces, quotes and colons arrive
     * percent-escaped. On a JSON or encoding exception, the stack trace is printed and the partly
     * filled or unencoded text is used.
     */
    private String buildUrl(String mailId, String fileId, String fileName) {
        StringBuilder sb = new StringBuilder();
        String token = ModelManager.getInstance(context).getAccountModel().getAccessToken();
        sb.append(config.getText())
                .append("?accesstoken=")
                .append(token);
        JSONObject params = new JSONObject();
        try {
            params.put("mailId", mailId);
            params.put("fileId", fileId);
            params.put("originalFileName", fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = params.toString();
        try {
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("&data=").append(data);
        return sb.toString();
    }

    /**
     * Posts the request to the main-thread handler. A request without a listener sends nothing.
     */
    private void sendResult(int what, AudioRequest request){
        if(request.listener != null){
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = request;
            handler.sendMessage(msg);
        }
    }

    /**
     * Each call queues a new task, even for a file already requested. Duplicates are sorted out
     * inside DownloadTask.run.
     */
    public void load(String mailId, String fileId, String fileName, OnAudioLoadListener listener){
        AudioRequest request = new AudioRequest(mailId, fileId, fileName, listener);
        DownloadTask task = new DownloadTask(request);
        AudioExecutor.getInstance().execute(task);
    }

    /**
     * Drops undelivered ready messages and stops the pool with shutdownNow, which interrupts
     * running downloads. Because AudioExecutor clears its instance, the next load builds a fresh
     * pool, while this loader singleton stays.
     */
    public void release(){
        handler.removeCallbacksAndMessages(null);
        AudioExecutor.getInstance().shutdown();
    }

    /**
     * Bound to the main looper, so listeners are called on the UI thread whichever pool thread
     * finished the download.
     */
    private MainThreadHandler handler = new MainThreadHandler(Looper.getMainLooper());

    public interface OnAudioLoadListener{
        public void onAudioLoaded(String path);
    }

    private class DownloadTask implements Runnable{

        private AudioRequest request;

        public DownloadTask(AudioRequest request){
            this.request = request;
        }

        @Override
        public void run() {
            String audioDir = FileStorage.getAudioDir(context);
            FileStorage.createAudioDir(context);
            // Files are named after the decimal hash of fileId: a hash of -12345 gives the file
            // -12345 in the audio directory. MainThreadHandler rebuilds the same path, so both
            // places must change together.
            String temp = String.valueOf(request.fileId.hashCode());
            File target = new File(audioDir, temp);
            // A file under the final name only appears through the rename below, so finding it
            // means an earlier download completed and no network access is needed.
            if(target.exists()){
                // 文件存在
                sendResult(MainThreadHandler.MSG_FILE_READY, request);
            }else{
                String mailId = request.mailId;
                String fileId = request.fileId;
                String fileName = request.fileName;
                synchronized (activeFileIds){
                    // HACK: 空闲线程不足且没有 listener 时, 直接取消下载
                    int available =  AudioExecutor.getInstance().getPoolSize() - activeFileIds.size();
                    if(available <= 1 && request.listener == null){
                        return;
                    }
                    // A matching request that is still downloading with a listener will deliver
                    // the file. This one then returns without registering itself and without any
                    // callback of its own.
                    for(AudioRequest ar : activeRequests){
                        if(ar.matches(request) && ar.listener != null){
                            // HACK: 还有 listener 在持有的情况下不在进行下载
                            return;
                        }
                    }
                    // Registered only after both checks, so the early returns above need no
                    // cleanup. From here on, the finally block below removes both entries.
                    activeRequests.add(request);
                    activeFileIds.add(fileId);
                }
                // Data is written under a .awd name, so the final name never points at a partial
                // download.
                File temp_file = new File(audioDir, temp + ".awd");

                if(temp_file.exists()){
                    if(request.listener == null){
                        // 已经存了一个不完整的文件, 还没有 Listener 了, 可以取消下载
                        synchronized (activeFileIds){
                            activeRequests.remove(request);
                            activeFileIds.remove(fileId);
                        }
                        return;
                    }else{
                        // With a listener waiting, a leftover partial file is discarded and the
                        // download starts again from zero.
                        temp_file.delete();
                    }
                }
                try {
                    String url = buildUrl(mailId, fileId, fileName);
                    URL u = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) u.openConnection();
                    con.setConnectTimeout(30 * 1000);
                    con.setReadTimeout(30 * 1000);
                    con.setInstanceFollowRedirects(true);
                    // Only a 200 response is read. Any other code falls through with no result
                    // sent, and the finally block still clears the active entries.
                    int responseCode = con.getResponseCode();
                    if(DEBUG)
                        Log.d(TAG, "response code = " + con.getResponseCode());
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        InputStream inputStream = con.getInputStream();
                        OutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(temp_file);
                            byte[] buffer = new byte[1024];
                            int len;
                            // Copies in 1 KB chunks until read returns -1, flushing after each
                            // write.
                            while (-1 != (len = inputStream.read(buffer, 0, buffer.length))) {
                                outputStream.write(buffer, 0, len);
                                outputStream.flush();
                            }
                            // The rename runs only after the whole body is copied, so the final
                            // file appears either complete or not at all. The listener is told
                            // afterwards.
                            temp_file.renameTo(new File(audioDir, temp));
                            sendResult(MainThreadHandler.MSG_FILE_READY, request);
                        } finally {
                            // Closes the input, then the output, then disconnects, each in its own
                            // finally, so a failing close does not skip the next step.
                            try {
                                inputStream.close();
                            } finally {
                                try {
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                } finally {
                                    con.disconnect();
                                }
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // Network failures are only logged. The listener is never called, so a failed
                    // download gives the caller no result.
                    if(DEBUG)
                        Log.e(TAG, "SocketTimeoutException exception = " + e.getMessage());
                } catch (ConnectTimeoutException e) {
                    if(DEBUG)
                        Log.e(TAG, "ConnectTimeoutException exception = " + e.getMessage());
                } catch(ConnectException e){
                    if(DEBUG)
                        Log.e(TAG, "ConnectException exception = " + e.getMessage());
                }catch (IOException e) {
                    if(DEBUG)
                        Log.e(TAG, "IOException exception = " + e.getMessage());
                } finally {
                    // Runs on success, on failure and on a non-200 response alike, freeing the
                    // slot counted by the capacity check.
                    synchronized (activeFileIds){
                        activeRequests.remove(request);
                        activeFileIds.remove(fileId);
                    }
                }
            }
        }
    }

    /**
     * One load call: the three strings that identify the file on the server, plus an optional
     * listener.
     */
    private class AudioRequest{
        public AudioRequest(String mailId, String fileId, String fileName, OnAudioLoadListener listener){
            this.mailId = mailId;
            this.fileId = fileId;
            this.fileName = fileName;
            this.listener = listener;
        }

        private String mailId;
        private String fileId;
        private String fileName;
        private OnAudioLoadListener listener;

        /**
         * Two requests match when all three strings are equal; the listener is not compared.
         */
        public boolean matches(AudioRequest request){
            return mailId.equals(request.mailId)
                    && fileId.equals(request.fileId)
                    && fileName.equals(request.fileName);
        }

        public void setListener(OnAudioLoadListener listener){
            this.listener = listener;
        }
    }

    /**
     * Runs on the main looper and turns MSG_FILE_READY into a listener call with the local file
     * path.
     */
    class MainThreadHandler extends Handler{
        public static final int MSG_FILE_READY = 0X0001;

        public MainThreadHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            AudioRequest request = (AudioRequest) msg.obj;
            switch (what){
                case MSG_FILE_READY:
                    // Checked again here, although sendResult filters at send time. The path is
                    // rebuilt from fileId's hash exactly as DownloadTask names the file.
                    if(request.listener != null){
                        String fileId = request.fileId;
                        String filePath = FileStorage.getAudioDir(context) + File.separator
                                + String.valueOf(fileId.hashCode());
                        request.listener.onAudioLoaded(filePath);
                    }
                    break;
            }
        }
    }

    /**
     * Process-wide fixed thread pool for audio downloads, created lazily.
     */
    public static class AudioExecutor{
        private int poolSize = 5;
        private static int cpuCount = Runtime.getRuntime().availableProcessors();
        private ExecutorService executor;
        private static AudioExecutor instance;

        private AudioExecutor(){
            // The initial 5 is overwritten: the pool gets the processor count plus two threads, so
            // 8 on a 6-core device.
            poolSize = cpuCount + 2;
            executor = Executors.newFixedThreadPool(poolSize);
        }

        public static AudioExecutor getInstance(){
            if(instance == null){
                instance = new AudioExecutor();
            }
            return instance;
        }

        public void execute(Runnable task){
            executor.submit(task);
        }

        /**
         * Interrupts running tasks and clears the singleton, so getInstance creates a new pool
         * afterwards.
         */
        public void shutdown(){
            executor.shutdownNow();
            instance = null;
        }

        /**
         * Read by the capacity check in DownloadTask to estimate idle threads.
         */
        public int getPoolSize(){
            return poolSize;
        }
    }
}
