package com.alibaba.aliedu.activity.groupspace;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFile;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.push.syncapi.entity.ResultInfo;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileRequestItem;
import com.android.emailcommon.utility.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Unbound service that waits for ACTION_UPLOAD broadcasts carrying ITEM_ID. It loads that pending
 * album message, uploads files that lack a file id, applies the album update, and broadcasts type
 * 3 with the outcome.
 */
public class AlbumUploadService extends Service {
	
	public static final String ACTION_UPLOAD = "com.alibaba.aliedu.album.upload.action";
	public static final String ACTION_DELETE = "com.alibaba.aliedu.album.delete.action";
	
	private static final int MSG_UPLOAD_RESULT = 100;

    /**
     * -1 is the default when a broadcast carries no ITEM_ID. Each load takes the value it was
     * started with.
     */
    private long itemId = -1L;

    /**
     * Id of the item whose uploads are under way, and whether its result is still to be sent.
     * Both are guarded by uploadListener.
     */
    private long uploadItemId = -1L;
    private boolean uploading;

    private AlbumRequestItem albumRequest;

    private HashMap<String, FileRequestItem> requestItems = new HashMap<String, FileRequestItem>();

    private HashMap<String, String> pendingPaths = new HashMap<String, String>();
    private HashMap<String, Integer> itemIndexes = new HashMap<String, Integer>();

    private AlbumDataModel albumController;
    private ContactController contactController;

    private LoadUploadTask loadTask;
    
    private AlbumMessage albumMessage;

    private BroadcastReceiver uploadReceiver;

    /**
     * Created with the service on the main thread, so results posted from worker threads are
     * broadcast from there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPLOAD_RESULT) {
            	// obj holds the Boolean boxed in sendUploadResult.
            	boolean success = (Boolean) msg.obj;
                Intent upload = new Intent("com.alibaba.aliedu.groupspace_receiver");
                upload.putExtra("type", 3);
                upload.putExtra("ITEM_ID", msg.getData().getLong("ITEM_ID", -1L));
                upload.putExtra("upload_success", success);
                sendBroadcast(upload);
            }
        }
    };

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        albumController = AlbumDataModel.getInstance(this);
        contactController = ContactController.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPLOAD);
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    itemId = intent.getLongExtra("ITEM_ID", -1l);
                }
                // Every broadcast starts a load of its own item; a load waits in doInBackground
                // until the item before it has reported.
                loadTask = new LoadUploadTask();
                if (Build.VERSION.SDK_INT <= 12) {
                    loadTask.execute();
                } else {
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
        registerReceiver(uploadReceiver, filter);
	}
	
	ServiceAttachListener uploadListener = new ServiceAttachListener();
	/**
	 * The uploads report on the HTTP client's own threads, two files at once: one at a time, so
	 * only the last of them sees nothing pending and starts the album update.
	 */
	class ServiceAttachListener extends ContactControllerCallback {
        @Override
        public synchronized void uploadAttachComplete(final boolean success, final String localPath, final String attachFileId) {
            super.uploadAttachComplete(success, localPath, attachFileId);
            // Results for an item that has already reported are ignored.
            if (!uploading || !pendingPaths.containsKey(localPath)) {
                return;
            }
        	if (success) {
        		FileRequestItem item = requestItems.get(localPath);
        		if (item != null) {
        			item.setFileId(attachFileId);
        			requestItems.put(localPath, item);
        		}
        		if (pendingPaths.containsKey(localPath)) {
        			pendingPaths.remove(localPath);
        		}
        		// The album update starts once the last pending path has reported success.
        		if (pendingPaths.size() == 0) {
        	        startAlbumUpdate();
        		}
        	} else {
        		// A single failed file reports failure for the whole item, even while other
        		// uploads may still complete.
        		sendUploadResult(false);
        	}
            return;
        }
    }

    private void startAlbumUpdate() {
        UploadAlbumItemsTask task = new UploadAlbumItemsTask();
        if (Build.VERSION.SDK_INT <= 12) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class LoadUploadTask extends AsyncTask<Void, Void, Void> {
        private final long id = itemId;

        @Override
        protected Void doInBackground(Void... params) {
            // Waits until the previous item has reported its result.
            synchronized (uploadListener) {
                while (uploading) {
                    try {
                        uploadListener.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                uploadItemId = id;
                // Taken here, so a load started at the same time waits for this one; late results
                // of an earlier item no longer count.
                uploading = true;
                pendingPaths.clear();
            }
            AlbumMessage message = albumController.findPendingMessage(1, id);
            if (message != null) {
                albumRequest = new AlbumRequestItem(message, 1);
                albumMessage = message;
            	// Held while the uploads are started, so no result is counted before all are pending.
            	synchronized (uploadListener) {
            	uploading = true;
            	// The maps are replaced for every loaded message, so no earlier contents remain.
            	requestItems = new HashMap<String, FileRequestItem>();
            	pendingPaths = new HashMap<String, String>();
            	itemIndexes = new HashMap<String, Integer>();
            	if (message.getFiles() != null && message.getFiles().size() > 0) {
	            	int i = 0;
            		for (AlbumFile file: message.getFiles()) {
            			FileRequestItem requestItem = new FileRequestItem(file);
            			// requestItems is keyed by local URL, while pendingPaths and itemIndexes
            			// are keyed by local thumbnail URL. Upload callbacks and the ordering step
            			// look across these maps, so they rely on the two URLs being equal for
            			// each file.
            			requestItems.put(requestItem.getLocalUrl(), requestItem);
            			if (TextUtils.isEmpty(file.getFileId())) {
            				pendingPaths.put(file.getLocalThumbnailUrl(), file.getLocalThumbnailUrl());
                			// Uploads are started from the background thread, and each result
                			// comes back through uploadListener.
                			contactController.uploadAttachment(file.getLocalThumbnailUrl(), uploadListener);
            			}
            			itemIndexes.put(file.getLocalThumbnailUrl(), i++);
            		}
            	}
            	// a message whose files are all uploaded already goes straight to the album update
            	if (pendingPaths.size() == 0) {
            	    startAlbumUpdate();
            	}
            	}

            } else {
                sendUploadResult(false);
            }
            return null;
        }

    }

    class UploadAlbumItemsTask extends AsyncTask<Void, Void, ResultInfo> {
        @Override
        protected ResultInfo doInBackground(Void... params) {
            GroupSpaceAlbumAdapter adapter = new GroupSpaceAlbumAdapter(AlbumUploadService.this, albumRequest.getTeamId());
            ArrayList<FileRequestItem> items = new ArrayList<FileRequestItem>(requestItems.size());
            // keep the files in their original order
            FileRequestItem[] requests = new FileRequestItem[requestItems.size()];
            for (Map.Entry<String, FileRequestItem> entry : requestItems.entrySet()) {
                FileRequestItem requestItem = entry.getValue();
                int index = itemIndexes.get(entry.getKey());
                requests[index] = requestItem;
            }
            for (FileRequestItem request : requests) {
            	items.add(request);
            }
            albumRequest.setFiles(items);
            ResultInfo info = adapter.applyAlbumUpdate(albumRequest, albumMessage);
            return info;
        }

        @Override
        protected void onPostExecute(ResultInfo result) {
            super.onPostExecute(result);
            if (result != null && result.getResultCode() == 200) { //success
            	sendUploadResult(true);
            } else { //fail
            	sendUploadResult(false);
            }
        }
    }

	/**
	 * Safe to call from any thread, because the broadcast itself happens in the handler.
	 */
	private void sendUploadResult(boolean success) {
		Message message = new Message();
		message.what = MSG_UPLOAD_RESULT;
		message.obj = success;
		synchronized (uploadListener) {
			message.getData().putLong("ITEM_ID", uploadItemId);
			uploading = false;
			uploadListener.notifyAll();
		}
		handler.sendMessage(message);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Balances the registration made in onCreate.
        unregisterReceiver(uploadReceiver);
	}
}
