/*
 * Runnable that fetches one URL with a blocking HttpConnector call on whatever thread runs it,
 * then passes the body, the headers, the caller's integer token and the caller's object to the
 * listener.
 */
package android.taobao.windvane.packageapp;

import android.taobao.windvane.connect.HttpConnector;
import android.taobao.windvane.connect.HttpResponse;
import android.taobao.windvane.util.TaoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件下载器
 * 
 *
 */
public class FileDownloader implements Runnable {
    
    private static final String TAG = "PackageApp-FileDownloader";
	private DownLoadListener listener;// 回调
    private String url;
    private int token;
    private Object obj;

    public FileDownloader(String u, DownLoadListener dln, int i, Object o) {
        listener = dln;
        token = i;
        url = u;
        obj = o;
    }

   
    @Override
    public void run() {
        if (TaoLog.getLogStatus()) {
            TaoLog.d(TAG, "url=" + url + ";token" + token);
        }
        
        HttpResponse response = new HttpResponse();
        HttpConnector conn = new HttpConnector();
        response = conn.syncConnect(url);
        byte[] responseData = null;
        Map<String, String> headersData = new HashMap<String, String>();
        // A null or unsuccessful response still triggers the callback, with null data and an empty
        // header map, so the listener must check the data itself.
        if (response != null && response.isSuccess()) {

            headersData = response.getHeaders();
            responseData = response.getData();
        }
        synchronized (this) {
            if (listener != null) {
                listener.callback(url, responseData, headersData, token, obj);
            }
        }
        // The listener is dropped after the callback, so running the same instance again repeats
        // the request but reports nothing.
        listener = null;

    }

}
