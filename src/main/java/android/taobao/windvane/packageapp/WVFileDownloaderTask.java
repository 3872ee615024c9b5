/*
 * AsyncTask form of the same download: doInBackground fetches the URL synchronously on the task's
 * worker thread and passes body, headers, token and the caller's object to the listener, returning
 * null as the task result. The static helper returns AsyncTask's serial executor on API 11 and
 * later, and on older versions reads AsyncTask's private static sExecutor field by reflection.
 */
package android.taobao.windvane.packageapp;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.taobao.windvane.connect.HttpConnector;
import android.taobao.windvane.connect.HttpResponse;
import android.taobao.windvane.util.TaoLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * 文件下载器
 * 
 *
 */
public class WVFileDownloaderTask extends AsyncTask<Object, Object, Object> {
    
    private static final String TAG = "PackageApp-FileDownloader";
	private DownLoadListener listener;// 回调
    private String url;
    private int token;
    private Object obj;

    WVFileDownloaderTask(String u, DownLoadListener dln, int i, Object o) {
        listener = dln;
        token = i;
        url = u;
        obj = o;
    }

   
    @Override
    protected Object doInBackground(Object... params) {
        if (TaoLog.getLogStatus()) {
            TaoLog.d(TAG, "url=" + url + ";token" + token);
        }
        
        HttpResponse response = new HttpResponse();
        HttpConnector conn = new HttpConnector();
        response = conn.syncConnect(url);
        byte[] responseData = null;
        Map<String, String> headersData = new HashMap<String, String>();
        // When the response is null or not successful, the listener gets null data and an empty
        // header map rather than no callback.
        if (response != null && response.isSuccess()) {

            headersData = response.getHeaders();
            responseData = response.getData();
        }
        synchronized (this) {
            if (listener != null) {
                listener.callback(url, responseData, headersData, token, obj);
            }
        }
        // The listener is cleared after the first callback, so a second doInBackground on the same
        // object would fetch again without reporting.
        listener = null;
        return null;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static Executor getDefaultAsyncTaskExecutor() {
        Executor exe = null;
        // SERIAL_EXECUTOR exists only from API 11, which is why the method carries @TargetApi and
        // checks the version before touching it.
        if(Build.VERSION.SDK_INT >= 11) {
            exe = AsyncTask.SERIAL_EXECUTOR;
        } else {
            try {
                // On older versions the executor lives in a private static field, so it is read
                // with setAccessible and get(null).
                Field sExecutorField = AsyncTask.class.getDeclaredField("sExecutor");
                sExecutorField.setAccessible(true);
                exe = (Executor)sExecutorField.get(null);
            } catch (Exception e) {
                 
            } 
        }
        
        // Any reflection failure is swallowed and leaves the result null, so callers must handle a
        // null executor.
        return exe;
    }
}
