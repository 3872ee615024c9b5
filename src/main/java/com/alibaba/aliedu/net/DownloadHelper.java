/*
 * Wraps the system DownloadManager to enqueue one file download and to read back status, sizes,
 * progress, reason and source URI for a download id. The constructor registers a content observer
 * on the downloads table and a receiver for the completion broadcast, and both forward to the
 * given DownloadStatusListener, so callers should call unregisterListeners when finished. Each
 * instance reader runs a DownloadManager query filtered by one id and returns a default such as -1
 * when no row comes back. The static ByUri methods first scan all downloads for a matching source
 * URI to get the id.
 */
package com.alibaba.aliedu.net;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * 下载助手
 */
public class DownloadHelper{
	/**
	 * The {@code content://} style URI for the internal table of downloads.
	 */
	public static final Uri MY_DOWNLOADS_URI = Uri
			.parse("content://downloads/my_downloads");
	
	/**
	 * Returned by enqueueDownload when nothing is enqueued; it differs from the -1 that
	 * findIdByUri returns for "not found".
	 */
	public static final int NO_ID = -1000;
	
	private Context context;
	private String url;
	/**
	 * Only checked for emptiness in enqueueDownload; the file itself is always placed in the
	 * public Downloads directory.
	 */
	private String saveDir;
	private String fileName;
	private boolean notifyEnabled;
	/**
	 * 下载任务的描述，在系统下载列下会显示这个内容
	 */
	private String title;
	
	private DownloadStatusListener listener;
	
	private DownloadChangeObserver changeObserver;
	private DownloadCompleteReceiver completeReceiver;
	private DownloadManager downloadManager;
	
	public DownloadHelper(Context context, String url, String saveDir,
			String fileName, boolean notify, String title, DownloadStatusListener listener) {
		super();
		this.context = context;
		this.url = url;
		this.saveDir = saveDir;
		this.fileName = fileName;
		this.notifyEnabled = notify;
		this.listener = listener;
		this.title = title;
		
		// With a null Handler, onChange runs on whichever thread delivers the notification instead
		// of being posted to a looper.
		this.changeObserver = new DownloadChangeObserver(null);
		this.completeReceiver = new DownloadCompleteReceiver();
		
		// Registration happens during construction, so every instance stays registered with the
		// context until unregisterListeners is called.
		registerListeners();
	}
	
	private void registerListeners(){
		// Every instance reader uses this field, so it must be set here, before the constructor
		// returns.
		downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		// Listen status change
		context.getContentResolver().registerContentObserver(this.MY_DOWNLOADS_URI, true, this.changeObserver);
		// The completion broadcast is sent for every finished download, and the receiver does not
		// check the id it carries.
		context.registerReceiver(this.completeReceiver, new IntentFilter(
						DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	public long enqueueDownload(){
		long downloadId = NO_ID;
		// Returns NO_ID without contacting the manager when either value is null or empty.
		if(TextUtils.isEmpty(this.saveDir) || TextUtils.isEmpty(this.fileName)){
			return downloadId;
		}
		String tempURL = this.url;
		Request request = new Request(Uri.parse(this.url));
		request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS, this.fileName);
		request.setAllowedNetworkTypes(Request.NETWORK_MOBILE
				| Request.NETWORK_WIFI);
		// The MIME type comes from the URL's extension; for example, a URL ending in ".apk" gives
		// "apk", which MimeTypeMap looks up, and an unknown extension gives null.
		request.setMimeType(MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(
						MimeTypeMap.getFileExtensionFromUrl(tempURL)));
		
		request.setTitle(title);
		
		// The returned id is the handle that the instance readers and removeDownload take.
		downloadId = this.downloadManager.enqueue(request);
		
		return downloadId;
	}
	
	public void removeDownload(long id) {
		downloadManager.remove(id);
	}
	
	/**
	 * Each field is set to null once it is unregistered, so a second call does nothing. Any
	 * exception from unregisterReceiver is caught and dropped.
	 */
	public void unregisterListeners(){
		if (changeObserver != null) {
			context.getContentResolver().unregisterContentObserver(
					changeObserver);
			changeObserver = null;
		}
		try {
			if (completeReceiver != null) {
				context.unregisterReceiver(completeReceiver);
				completeReceiver = null;
			}
		} catch (Exception e) {
		}
	}
	
	public int getStatus(long downloadId) {
		// Stays -1 when the query finds no row; otherwise it holds one of the DownloadManager
		// STATUS_ constants.
		int status = -1;
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if(cursor != null){
				if (cursor.moveToFirst()) {
					status = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}

	/**
	 * Returns -1 both when no row exists and when the manager does not yet know the size.
	 */
	public int getTotalSize(long downloadId) {
		int size = -1;
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if(cursor != null){
				if (cursor.moveToFirst()) {
					size = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return size;
	}

	public int getProgress(long downloadId) {
		int progress = 0;
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if(cursor != null){
				if (cursor.moveToFirst()) {
					long totalSize = cursor.getLong(cursor
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					long bytesSoFar = cursor.getLong(cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					// Worked through: 2,500 of 10,000 bytes gives 250,000 / 10,000 = 25. The
					// multiplication is done in long, and an unknown (-1) or zero total gives 0
					// rather than dividing.
					progress = totalSize > 0 ? (int) ((bytesSoFar * 100) / totalSize) : 0;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return progress;
	}

	
	/**
	 * Reads COLUMN_REASON for the id and returns -1 when no row exists.
	 */
	public int getReason(long downloadId) {
		int reason = -1;
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if(cursor != null){
				if (cursor.moveToFirst()) {
					reason = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_REASON));
					cursor.close();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return reason;
	}

	/**
	 * Same value as getStatus, read through the shared queryInt helper.
	 */
	public int getStatusField(long downloadId) {
		return queryInt(downloadId, DownloadManager.COLUMN_STATUS);
	}

	/**
	 * Keeps the first two entries of getProgressInfo: bytes downloaded so far, then total bytes.
	 */
	public int[] getBytesAndTotal(long downloadId) {
		int[] info = getProgressInfo(downloadId);
		return new int[] { info[0], info[1] };
	}

	public int[] getProgressInfo(long downloadId) {
		// Defaults are -1 bytes, -1 total and 0 status, and they are returned unchanged when no
		// row matches.
		int[] info = { -1, -1, 0 };
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(downloadId);
		Cursor c = null;
		try {
			c = downloadManager.query(query);
			if (c != null) {
				if (c.moveToFirst()) {
					// getColumnIndexOrThrow throws IllegalArgumentException if the column is
					// absent, while the status read below uses plain getColumnIndex.
					info[0] = c.getInt(c
							.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					info[1] = c.getInt(c
							.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					info[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return info;
	}

	public String getUri(long downloadId) {
		return queryString(downloadId, DownloadManager.COLUMN_URI);
	}

	/**
	 * This, getErrorReason and getFailReason all return COLUMN_REASON. Its meaning depends on the
	 * status: it is an error code for a failed download and a pause reason for a paused one.
	 */
	public int getReasonCode(long downloadId) {
		return queryInt(downloadId, DownloadManager.COLUMN_REASON);
	}

	public int getErrorReason(long downloadId) {
		return queryInt(downloadId, DownloadManager.COLUMN_REASON);
	}

	public int getFailReason(long downloadId) {
		return queryInt(downloadId, DownloadManager.COLUMN_REASON);
	}

	/**
	 * Returns null when no row matches the id.
	 */
	private String queryString(long downloadId, String column) {
		String result = null;
		Cursor cursor = null;
	
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		try {
			cursor = downloadManager.query(query);
			if(cursor != null){
				if (cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(column));
				}
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Shared by getStatusField and the reason getters; returns -1 when no row matches.
	 */
	private int queryInt(long downloadId, String column){
		DownloadManager.Query query = null;
		query = new DownloadManager.Query().setFilterById(downloadId);

		Cursor cursor = null;
		int status = -1;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					status = cursor.getInt(cursor.getColumnIndex(column));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}

	private class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// With no listener, change notifications are ignored.
			if(listener != null){
				listener.onContentChanged(DownloadHelper.this);
			}
		}
	}

	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires for any download's completion broadcast, as long as a listener was given.
			if(listener != null){
				listener.onDownloadComplete();
			}
		}
	}
    
	/**
	 * 下载状态监听器
	 */
	public interface DownloadStatusListener {

		/**
		 * Called with no id, so the listener must query to learn which download finished.
		 */
		void onDownloadComplete();

		/**
		 * Receives this helper so the listener can call its readers with a known id.
		 */
		void onContentChanged(DownloadHelper downloadHelper);
	}
	

	/**
	 * Scans every download the manager returns, in cursor order, and returns the id of the first
	 * whose COLUMN_URI equals uri. It returns -1 when nothing matches, when uri is null, or when
	 * any exception is printed and swallowed.
	 */
	public static long findIdByUri(Context context, String uri) {
		DownloadManager.Query querySetting = new DownloadManager.Query();

		Cursor cursor = null;
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = -1;
		try {
			cursor = downloadManager.query(querySetting);
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// 下载文件的原始地址
				String tempUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
				if (uri != null && tempUri.equals(uri)) {
					id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));// 返回下载文件的id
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

	/**
	 * Reuses findIdByUri, then reads COLUMN_STATUS for that id; the result stays -1 if the query
	 * returns no row.
	 */
	public static int getStatusByUri(Context context, String uri) {
		long id = findIdByUri(context, uri);

		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);

		Cursor cursor = null;
		int status = -1;

		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				status = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}

	/**
	 * Uses the same percentage formula as getProgress, applied to the id found by URI; the result
	 * is 0 when no row or no known total exists.
	 */
	public static int getProgressByUri(Context context, String uri) {
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		
		DownloadManager.Query query = new DownloadManager.Query();
		
		long downloadId = findIdByUri(context, uri);
		query.setFilterById(downloadId);

		Cursor cursor = null;
		int progress = 0;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					long totalSize = cursor
							.getLong(cursor
									.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					long bytesSoFar = cursor
							.getLong(cursor
									.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					progress = totalSize > 0 ? (int) ((bytesSoFar * 100) / totalSize) : 0;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return progress;
	}

	/**
	 * Removes only the first download with this URI, and does nothing when findIdByUri returns -1.
	 */
	public static void removeByUri(Context context, String uri) {
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = findIdByUri(context, uri);
		if (id != -1) {
			downloadManager.remove(id);
		}
	}
}
