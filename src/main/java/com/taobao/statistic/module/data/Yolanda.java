/*
 * Background service that uploads stored statistics records for one resource identifier per start
 * request. handleIntent checks the start intent and takes a lock in a static table shared by all
 * instances; the lock is keyed by resource identifier and honoured for at most three minutes. It
 * then starts a daemon UploadThread, which asks UploadManager for packages and posts each through
 * RequestEncoder. On a success reply the thread releases the package and drops its keys from the
 * store that tracks uploads in progress, and it stops after a minute or a few failed retries. On
 * exit it clears that store, resets a status flag, removes its lock through the
 * UploadFinishListener callback and stops the service.
 */
package com.taobao.statistic.module.data;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.taobao.statistic.core.TraceLog;
import com.taobao.statistic.core.UploadOptions;
import com.taobao.statistic.core.UploadStore;
import com.taobao.statistic.core.store.KeyValueStoreAlias;
import com.taobao.statistic.module.upload.UploadManager;
import com.taobao.statistic.net.response.ResultChecker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.usertrack.android.utils.StringUtils;

public class Yolanda extends Service implements
        UploadFinishListener {
    /**
     * Returned from onStartCommand; its value 1 equals the platform's sticky code, which asks the
     * system to recreate the service if it is killed while started.
     */
    private final int START_STICKY = 0x01;
    private UploadThread uploadThread = null;
    private boolean logEnabled = false;
    private String logTag = "TBSEngine:";

    /**
     * Static so locks outlive each service instance; maps "Lock_" plus the resource identifier to
     * a lock stamped with the time it was taken.
     */
    private static Hashtable<String, UploadLock> uploadLocks = new Hashtable<String, UploadLock>();
    /**
     * Key of the most recently started thread. A later start intent overwrites it, so each thread
     * also keeps its own copy.
     */
    private String uploadLockKey = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    private void finishUpload() {
        if (logEnabled) {
            Log.i("BackgroundUpload", logTag + "StopSelf");
        }
        stopSelf();
    }

    /**
     * Reloads the uploading store so its current contents are read. Empty keys are skipped, and a
     * null store or map yields an empty list rather than null.
     */
    public static ArrayList<String> getUploadingKeys(UploadStore store) {
        ArrayList<String> rets = new ArrayList<String>();
        KeyValueStoreAlias keyValueStore = null;
        if (store != null) {
            keyValueStore = store.getUploadingStore();
            if (keyValueStore != null) {
                keyValueStore.reload();
                @SuppressWarnings("unchecked")
                HashMap<String, Long> all = (HashMap<String, Long>) keyValueStore.getAll();
                if (all != null) {
                    Set<Map.Entry<String, Long>> et = all.entrySet();
                    if (et != null) {
                        String key = null;
                        for (Map.Entry<String, Long> e : et) {
                            key = e.getKey();
                            if (!StringUtils.isEmpty(key)) {
                                rets.add(key);
                            }
                        }
                    }
                }
            }
        }
        return rets;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @SuppressLint("Override")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_STICKY;
    }

    /**
     * 处理请求对象
     */
    void handleIntent(Intent intent) {
        if (intent != null) {
            String url = null;
            boolean delay = false;
            // Both extras are required. An intent without them, or a null intent, only falls
            // through to the stop check at the end.
            if (intent.hasExtra("url")&&intent.hasExtra("resourceIdentifier")) {
                boolean lockable = false;
                if(intent.hasExtra("logSwitch")){
                    logEnabled = intent.getBooleanExtra("logSwitch", false);
                }
                if(intent.hasExtra("isDev")){
                    boolean isDev = intent.getBooleanExtra("isDev", false);
                    // Dev mode can only be switched on here, never off.
                    if(isDev){
                        TraceLog.setDevMode(true);
                    }
                }
                // The mere presence of the delay extra enables delayed upload; its value is not
                // read.
                if(intent.hasExtra("delay")){
                    delay = true;
                }
                //1.获取上传URL,资源标识. 
                url = intent.getStringExtra("url");
                String resourceIdentifier = intent.getStringExtra("resourceIdentifier");

                if(!StringUtils.isEmpty(resourceIdentifier)){
                    logTag = String.format("TBSEngine(%s):", resourceIdentifier);
                }

                if(logEnabled){
                    Log.i("BackgroundUpload", logTag + "ResourceIdentifier-->" + resourceIdentifier);
                }
                
                //2.加锁最长持续时间3分钟.同一个资源标识的后台上传加锁. 

                if (!StringUtils.isEmpty(url)) {
                    lockable = true;
                    String key = "Lock_" + resourceIdentifier;
                    // Check and insert happen under one lock on the table, so two starts for the
                    // same resource cannot both succeed.
                    synchronized (uploadLocks) {
                        if (uploadLocks.containsKey(key)) {
                            UploadLock uploadLock = uploadLocks.get(key);
                            if (uploadLock != null) {
                                long now = System.currentTimeMillis();
                                // A lock younger than 3 minutes (180000 ms) blocks the request,
                                // and an older one is dropped. Example: for a lock taken at t, a
                                // request at t+100 s is refused, while at t+200 s the old lock is
                                // removed and a new one taken.
                                if(now - uploadLock.getTimestamp() < 3*60*1000){
                                    lockable = false;
                                }else if(now - uploadLock.getTimestamp() >= 3*60*1000){
                                    uploadLocks.remove(key);
                                }
                            }
                        }
                        if(lockable){
                            if(logEnabled){
                                Log.i("BackgroundUpload", logTag + "StartUploadThread");
                            }
                            //设置当前需要关闭时需要删除的锁
                            this.uploadLockKey = key;
                            UploadLock lock = new UploadLock("",System.currentTimeMillis());
                            uploadLocks.put(key, lock);
                            uploadThread = new UploadThread(url, resourceIdentifier, delay);
                            uploadThread.setListener(this);
                            uploadThread.setDaemon(true);
                            uploadThread.start();
                            // Returns early so the service is not stopped while the new thread
                            // runs.
                            return;
                        }else{
                            if(logEnabled){
                                Log.i("BackgroundUpload", logTag +
                                        "Within three minutes,you can not start the background service multiple times for the same resource identification upload.");
                            }
                        }
                    }
                }
            }
        }
        // Stops the service unless an upload thread is still running, e.g. when this request was
        // refused but an earlier one is in progress.
        if (uploadThread == null || !uploadThread.isAlive()) {
            finishUpload();
        }
    }


    /**
     * 上传线程
     */
    private class UploadThread extends Thread {
        /**
         * Doubles after each failed attempt, giving sleeps of 1, 2 and 4 s; after the third the
         * delay is above 2000 and the loop gives up.
         */
        private int retryDelay = 1000;
        private String url = "";
        private UploadManager uploader = null;
        private UploadStore store = null;
        private UploadFinishListener listener = null;
        private String lockKey = uploadLockKey;

        public void setListener(UploadFinishListener listener){
            this.listener = listener;
        }
        public UploadThread(String url, String resourceIdentifier, boolean delay) {
            this.url = url;
            // The store lives under .UTSystemConfig/<package name>; without the delay extra,
            // options stay null.
            String subDir = ".UTSystemConfig" + File.separator + getPackageName();
            store = new UploadStore(Yolanda.this, resourceIdentifier, subDir);
            UploadOptions options = null;
            if (delay) {
                options = new UploadOptions();
                options.setDelay(true);
            }
            uploader = new UploadManager(store, options);
        }


        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            UploadManager.UploadPackage pack = null;
            KeyValueStoreAlias keyValueStore = store.getUploadingStore();
            // Runs for at most 60 s from thread start, checked before each attempt, so one slow
            // request can overrun it.
            while (System.currentTimeMillis() - startTime <= 60*1000) {
                if (uploader != null) {
                    if (pack == null) {
                        // A new package is fetched only after the previous one succeeded, together
                        // with the keys currently recorded as uploading. On failure the same pack
                        // is retried after the sleep.
                        pack = uploader.nextPackage(true,getUploadingKeys(store));
                    }
                    if (pack != null) {
                        byte[] fIR = pack.getData();
                        if (fIR != null && fIR.length > 0) {


                            if (logEnabled) {
                                Log.i("BackgroundUpload", logTag + "UploadSize-->" + fIR.length);
                                if(pack != null && pack.getKeys() != null){
                                    for(String u : pack.getKeys()){
                                        TraceLog.log(2 , "BackgroundUpload" ,"Upload:" + u);
                                    }
                                }
                            }
                            Map<String, Object> ups = new HashMap<String, Object>();
                            ups.put("resources", fIR);
                            byte[] rets = RequestEncoder.sendRequest(2, url, ups);

                            if (rets != null && rets.length > 0) {
                                String returnStr = null;
                                try {
                                    returnStr = new String(rets, 0, rets.length, "UTF-8");
                                    if(logEnabled){
                                        Log.i("BackgroundUpload", logTag + returnStr);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // Success path: release the package, remove its keys from the
                                // uploading store, and loop straight on without sleeping;
                                // retryDelay is not reset.
                                if (ResultChecker.isSuccess(returnStr)) {

                                    List<String> keys = pack.getKeys();
                                    uploader.releasePackage(pack);
                                    if (logEnabled) {
                                        Log.i("BackgroundUpload", logTag + "ReleaseRecordPackage");
                                    }
                                    pack = null;
                                    if (keyValueStore != null && keys != null && keys.size() > 0) {
                                        keyValueStore.reload();
                                        for (String k : keys) {
                                            keyValueStore.remove(k);
                                        }
                                        keyValueStore.commit();
                                    }
                                    continue;
                                }
                            }
                        }
                    } else {
                        // No package left means everything is sent, so the loop ends.
                        break;
                    }
                } else {
                    break;
                }
                // Reached on any failure: empty data, no reply, or a reply that is not a success.
                try {
                    sleep(retryDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (retryDelay > 2000) {
                    break;
                }
                retryDelay *= 2;
            }

            // Cleanup runs however the loop ended: the uploading store is emptied, ISYRunning is
            // set to 0 and the store is released.
            if (keyValueStore != null) {
                keyValueStore.clear();
                keyValueStore.commit();
            }
            keyValueStore = store.getStatusStore();
            if (keyValueStore != null) {
                keyValueStore.putLong("ISYRunning", 0l);
                keyValueStore.commit();
                TraceLog.log(2, "BackgroundUpload", "set ISYRunning=0l");
            }
            store.release();
            store = null;
            if(this.listener != null){
                // Restores this thread's own key before the callback, because removeUploadLock
                // reads the shared field, which a later start may have changed. Holding
                // uploadLocks stops a new start from changing it in between.
                synchronized (uploadLocks) {
                    uploadLockKey = lockKey;
                    this.listener.removeUploadLock();
                }
            }
            // Stops the service when this is the latest thread, or when the latest one has already
            // finished.
            if (uploadThread == this || !uploadThread.isAlive()) {
                finishUpload();
            }
        }
    }

    @Override
    public void removeUploadLock() {
        if(!StringUtils.isEmpty(uploadLockKey)){
            if(uploadLocks.containsKey(uploadLockKey)){
                uploadLocks.remove(uploadLockKey);
                if(logEnabled){
                    Log.i("BackgroundUpload" ,logTag + "Remove Background Upload Lock:" + uploadLockKey);
                }
            }
        }
    }
}
