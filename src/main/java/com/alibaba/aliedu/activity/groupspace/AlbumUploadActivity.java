/*
 * Screen that gathers up to nine photos for a group album, lets the user add, remove and re-pick
 * them and choose a target folder, then copies or scales each one into app storage and submits the
 * set through the group-space album adapter. Photos come from the start intent and later picker
 * results. addedPaths, selectedUris2 and gridItems are updated together so each path appears once
 * and the grid always ends with the tile that opens the picker. Pressing done runs
 * PrepareFilesTask in the background; its onPostExecute starts SubmitAlbumTask, which calls
 * addAlbum, broadcasts a refresh and finishes. AttachUploadListener and UploadAlbumTask form a
 * second route that waits until no path is pending, then sends the files in picking order as an
 * album update.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.menu.MenuItem2;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.push.syncapi.entity.ResultInfo;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileRequestItem;
import com.alibaba.aliedu.util.BitmapUtils;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.LoadingDialog;
import com.android.emailcommon.utility.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own listener for the folder row, grid taps, long presses and the delete menu.
 */
public class AlbumUploadActivity extends PhotoPickBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
	MenuDialog.OnMenuItemClickListener{
	/**
	 * Extra keys shared by the two start methods and onCreate.
	 */
	private static final String EXTRA_FILE_LIST = "file_list";
    private static final String EXTRA_GROUP_SERVER_ID = "group_server_id";
    private static final String EXTRA_FOLDER_NAME = "folder_name";
    private static final String EXTRA_FOLDER_ID = "folder_id";
    /**
     * Kept apart from 30 and 31, which onActivityResult treats as photo-pick results.
     */
    private static final int REQUEST_CODE_FOLDER = 1000;

    private LinearLayout folderContainer;
    private TextView folderNameView;
    private GridView gridView;

    private HashMap<String, String> addedPaths = new HashMap<String, String>();

    private ArrayList<Uri> selectedUris2;
    private ArrayList<PickedPhoto> gridItems;
    private AlbumUploadAdapter gridAdapter;

    private String groupServerId;
    private String folderId;
    private String folderName;
    private ContactController contactController;
    private AlbumDataModel albumController;

    /**
     * Passes no folder extras, so onCreate falls back to the group's default folder.
     */
    public static void startUpload(Context context, ArrayList<Uri> selectedUrls, String groupServerId) {
        Intent intent = new Intent(context, AlbumUploadActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_FILE_LIST, selectedUrls);
        intent.putExtra(EXTRA_GROUP_SERVER_ID, groupServerId);
        context.startActivity(intent);
    }
    
    /**
     * onCreate uses the given folder only when both id and name are non-empty; otherwise it looks
     * up the default folder.
     */
    public static void startUploadToFolder(Context context, ArrayList<Uri> fileUris, String groupServerId, String folderId, String folderName) {
        Intent intent = new Intent(context, AlbumUploadActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_FILE_LIST, fileUris);
        intent.putExtra(EXTRA_GROUP_SERVER_ID, groupServerId);
        intent.putExtra(EXTRA_FOLDER_ID, folderId);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);
        context.startActivity(intent);
    }

    /* (non-Javadoc)
     * @see com.alibaba.aliedu.activity.groupspace.PhotoPickBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(AlbumUploadActivity.class.getSimpleName());
        setContentView(R.layout.edu_album_upload);
        if (getIntent() != null) {
            selectedUris2 = getIntent().getParcelableArrayListExtra(EXTRA_FILE_LIST);
            groupServerId = getIntent().getStringExtra(EXTRA_GROUP_SERVER_ID);
            folderId = getIntent().getStringExtra(EXTRA_FOLDER_ID);
            folderName = getIntent().getStringExtra(EXTRA_FOLDER_NAME);

        }
        gridItems = new ArrayList<PickedPhoto>();
        // Without the list extra, the grid holds only the trailing picker tile.
        if (selectedUris2 != null) {
        	// The count grows by the full incoming size, before the nine-photo cap and path dedupe
        	// are applied.
        	this.increaseSelectedCount(selectedUris2.size());
        	for (Uri uri : selectedUris2) {
        		// Stops at nine photos. For example, 12 incoming uris put 9 into the grid, show
        		// the toast and skip the rest.
        		if (gridItems.size() >= 9) {
            		ToastHelper.show("单次上传最多支持9张照片");
        			break;
        		}
        		// Dedupe is by path, so two uris with the same path give one grid item.
        		if (!addedPaths.containsKey(uri.getPath())) {
        			addedPaths.put(uri.getPath(), uri.getPath());
        			gridItems.add(new PickedPhoto(uri));
        		}
        	}
        }
        // Trailing tile with a null uri and a true flag; later inserts go before it, so it stays
        // last.
        gridItems.add(new PickedPhoto(null, true));
        setTitleTexts(getString(R.string.cancel_action), getString(R.string.edu_group_album_upload),getString(R.string.done_action));
        folderContainer =(LinearLayout)findViewById(R.id.folder_container);
        folderNameView = (TextView)findViewById(R.id.folder_name);
        gridView = (GridView)findViewById(R.id.grid_view);
        folderContainer.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridAdapter = new AlbumUploadAdapter(this, gridItems);
        gridView.setAdapter(gridAdapter);
        contactController = ContactController.getInstance(this);
        albumController = AlbumDataModel.getInstance(this);
        if (!TextUtils.isEmpty(folderId) && !TextUtils.isEmpty(folderName)) {
            folderNameView.setText(folderName);
        } else {
            // If no folder is found, folderId and folderName stay empty and onNextClick refuses to
            // upload.
            AlbumFolder defaultFolder = albumController.findGroupFolder(2, groupServerId);
            if (defaultFolder != null) {
                folderNameView.setText(defaultFolder.getFolderName());
                folderName = defaultFolder.getFolderName();
                folderId = defaultFolder.getServerId();
            }
        }
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folder_container:
                // The chosen folder comes back in onActivityResult under REQUEST_CODE_FOLDER.
                Intent intent = AlbumFolderSelectActivity.createIntent(this, groupServerId);
                startActivityForResult(intent, REQUEST_CODE_FOLDER);
                break;
        }
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 PickedPhoto item = (PickedPhoto)parent.getItemAtPosition(position);
	        // Only the trailing tile has the flag set. A size of 10 means nine photos plus the
	        // tile.
	        if (item != null && item.getSelected()) {
	        	if (gridItems.size() >= 10) {
		            ToastHelper.show("单次上传最多支持9张照片");
	        	} else {
	            	showPickerMenu(view);
	        	}
	        }
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FOLDER && resultCode == RESULT_OK && data != null) {
        	// Replaces both folder fields, so a partial result can leave one of them null.
        	folderId = data.getStringExtra("folder_id");
        	folderName = data.getStringExtra("folder_name");
            folderNameView.setText(folderName);
        }
        // For request codes 30 and 31, merges the picked uris into the grid with the same cap and
        // dedupe as onCreate.
        if ((requestCode == 30 || requestCode == 31) && getSelectedUris() != null && getSelectedUris().size() > 0) {
        	for (Uri uri : getSelectedUris()) {
        		// With 8 photos plus the tile (size 9), one more photo is accepted; at size 10 the
        		// loop stops.
        		if (gridItems.size() >= 10) {
    	            ToastHelper.show("单次上传最多支持9张照片");
    	            	break;
        		} else if (!addedPaths.containsKey(uri.getPath())) {
	    			addedPaths.put(uri.getPath(), uri.getPath());
        			selectedUris2.add(uri);
        			// Inserting at size-1 keeps the picker tile last.
        			gridItems.add(gridItems.size()-1, new PickedPhoto(uri));
	        	} else {
                    // A path already in the grid takes one back off the selected count.
                    decreaseSelectedCount(1);
	        	}
        	}
	    	// One refresh after the whole batch rather than one per photo.
	    	gridAdapter.notifyDataSetChanged();
        }
    }

	@Override
	public void onNextClick(View view) {
        super.onNextClick(view);
        // Refuses only when both name and id are empty.
        if (TextUtils.isEmpty(folderName) && TextUtils.isEmpty(folderId)) {
            ToastHelper.show("相册为空，请同步或新建相册");
            return;
        }
        if (selectedUris2.size() == 0) {
            ToastHelper.show("请选择要上传的照片");
            return;
        }
        // Stays open until hideKeyboard or an onPostExecute dismisses it.
        progressDialog =LoadingDialog.createLoadingDialog(this, "照片上传中...");
        progressDialog.show();
        PrepareFilesTask task = new PrepareFilesTask();
        // Runs with execute on API level 12 and below and on the thread-pool executor otherwise;
        // every task here is started this way.
        if (Build.VERSION.SDK_INT <= 12) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}

    class PrepareFilesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
        	// Fresh maps for each run, so a second press does not carry entries from the first.
        	requestItems = new HashMap<String, FileRequestItem>();
        	pendingPaths = new HashMap<String, String>();
        	Context context = AlbumUploadActivity.this;
        	String largePath = FileStorage.getLargeDir(context);
        	String thumbnailDir = FileStorage.getTempDir(context);
            int i = 0;
            for (Uri uri : selectedUris2) {
            	boolean largeImage = BitmapUtils.isLargeImage(context, uri);
            	// Thumbnail name is the uri string's hash joined to its last segment, e.g.
            	// "<hash>_a.jpg" for a uri ending in a.jpg.
            	String thumbName = uri.toString().hashCode() + "_" + uri.getLastPathSegment();
        		File destThumbnail = new File(thumbnailDir, thumbName);
        		// For large images the stored copy is named from the thumbnail file's uri,
        		// otherwise from the source uri; either hash plus ".jpg" names the file in the
        		// large directory.
        		Uri thumbSoruceUri = largeImage ? Uri.fromFile(destThumbnail) : uri;
        		String thumbFileName = String.valueOf(thumbSoruceUri.toString().hashCode() + ".jpg");
        		File destFile = new File(largePath, thumbFileName);
	        	// Clears a stale copy so the copy or save below writes a fresh file.
	        	if (destFile.exists()) {
	        		destFile.delete();
	        	}
	            if (!largeImage) {
	            	// Small images are copied unchanged from the uri's path.
	            	FileStorage.copyFile(new File(uri.getPath()), destFile);
	            } else {
	            	if (destThumbnail.exists()) {
	            		destThumbnail.delete();
	            	}
	            	// Large images are decoded once, scaled, and the same bitmap is saved to both
	            	// directories.
	            	Bitmap bitmap = BitmapUtils.decodeScaledUri(context, uri);
	            	BitmapUtils.saveBitmapToDir(largePath, thumbFileName, bitmap);
	            	BitmapUtils.saveBitmapToDir(thumbnailDir, thumbName, bitmap);
	            }
	            // Request name is the hash of the stored path plus ".jpg"; the size is read from
	            // the file just written.
	            FileRequestItem requestItem = new FileRequestItem(null, String.valueOf(destFile.getPath().hashCode()) +".jpg", destFile.length());
	            requestItem.setLocalUrl(destFile.getPath());
	        	// A path with a known file id needs no upload; every other path waits in
	        	// pendingPaths.
	        	if (existingFileIds.containsKey(destFile.getPath())) {
	        		requestItem.setFileId(existingFileIds.get(destFile.getPath()));
	        	} else {
	        		pendingPaths.put(destFile.getPath(), destFile.getPath());
	        	}
	        	requestItems.put(destFile.getPath(), requestItem);
	        	// Index records picking order for UploadAlbumTask, keyed by the same stored path
	        	// as requestItems.
	        	itemIndexes.put(destFile.getPath(), i++);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Started only after doInBackground has filled requestItems, so the submit sees every
            // file.
            SubmitAlbumTask task = new SubmitAlbumTask();
            if (Build.VERSION.SDK_INT <= 12) {
                task.execute();
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    class SubmitAlbumTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The sender's source id and display name are looked up by the group id.
            Account sender = contactController.findAccountByMailName(groupServerId, true);
            GroupSpaceAlbumAdapter adapter = new GroupSpaceAlbumAdapter(AlbumUploadActivity.this, groupServerId);
            AlbumRequestItem item = new AlbumRequestItem(folderId, folderName, sender.getSourceId(), sender.getAccountDisplayName(), groupServerId);
            ArrayList<FileRequestItem> items = new ArrayList<FileRequestItem>();
            // Files follow HashMap iteration order, not picking order.
            for (Map.Entry<String, FileRequestItem> entry : requestItems.entrySet()) {
               items.add(entry.getValue());
            }
            item.setFiles(items);
            adapter.addAlbum(item);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideKeyboard();
            Intent upload = new Intent("com.alibaba.aliedu.groupspace_receiver");
            // Broadcast type 2 with an item id of -1, sent before the screen finishes.
            upload.putExtra("type", 2);
            upload.putExtra("ITEM_ID", -1l);
            sendBroadcast(upload);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finish();
        }
    }

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press so no tap follows; false lets it through for the
		// picker tile.
		boolean hasShowUI = false;
		PickedPhoto item = (PickedPhoto)parent.getItemAtPosition(position);
	     // Only photo items, whose flag is false, get the delete menu.
	     if (item != null && !item.getSelected()) { 
	        	MenuDialog menu = new MenuDialog(this);
	        	// The tag carries the photo's uri to onMenuItemClick.
	        	menu.setTag(item.getUri());
	        	menu.show();
	        	menu.setHeaderTitle("照片操作");
	        	menu.setWindowGravity(Gravity.CENTER);
	        	menu.setOnMenuItemClickListener(this);
	        	// Id 2 matches the case handled in onMenuItemClick.
	        	MenuItem2 deleteMenu = new MenuItem2(2, "删除照片", true);
	        	ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
	        	items.add(deleteMenu);
	        	menu.setItems(items);
	        	hasShowUI = true;
	        }
		return hasShowUI;
	}

	/* (non-Javadoc)
	 * @see com.alibaba.aliedu.menu.MenuDialog.OnMenuItemClickListener#onMenuItemClick(com.alibaba.aliedu.menu.MenuItem2, com.alibaba.aliedu.menu.MenuDialog)
	 */
	@Override
	public void onMenuItemClick(MenuItem2 item, MenuDialog menu) {
		// Only id 2 is acted on; any other id just clears the tag and closes the menu.
		switch (item.getId()) {
		case 2:
			Uri uri = (Uri)menu.getTag();
			// falls back to the first item when the uri is not in the grid
			int removeIndex = 0;
			// Stops before the last index, so the picker tile with its null uri is never compared.
			for (int i = 0; i < gridItems.size() - 1; i++) {
				if (gridItems.get(i).getUri().equals(uri)) {
					selectedUris2.remove(uri);
					addedPaths.remove(uri.getPath());
					removeIndex = i;
					break;
				}
			}
			gridItems.remove(removeIndex);
			decreaseSelectedCount(1);
	    	gridAdapter.notifyDataSetChanged();
			break;
		}
		menu.setTag(null);
		menu.dismiss();
	}
	
    /**
     * Stored path to an already known file id; PrepareFilesTask skips the upload for those paths.
     */
    private HashMap<String, String> existingFileIds = new HashMap<String, String>();
    /**
     * Stored path to its request; keys match itemIndexes and pendingPaths.
     */
    private HashMap<String, FileRequestItem> requestItems = new HashMap<String, FileRequestItem>();
    private AttachUploadListener uploadListener = new AttachUploadListener();
    /**
     * Stored paths still lacking a file id; when it empties, UploadAlbumTask starts.
     */
    private HashMap<String, String> pendingPaths = new HashMap<String, String>();
    private Dialog progressDialog;
    /**
     * File id to stored path, passed to updateAlbumWithThumbnails.
     */
    private HashMap<String, String> fileIdToPath = new HashMap<String, String>();
    private HashMap<String, Integer> itemIndexes = new HashMap<String, Integer>();
    class AttachUploadListener extends ContactControllerCallback {
        @Override
        public void uploadAttachComplete(final boolean success, final String localPath, final String attachFileId) {
            super.uploadAttachComplete(success, localPath, attachFileId);
        	// On success, the returned file id is set on the matching request and recorded in
        	// fileIdToPath.
        	if (success) {
        		FileRequestItem item = requestItems.get(localPath);
        		if (item != null) {
        			fileIdToPath.put(attachFileId, localPath);
        			item.setFileId(attachFileId);
        			requestItems.put(localPath, item);
        		}
        		if (pendingPaths.containsKey(localPath)) {
        			pendingPaths.remove(localPath);
        		}
        		// Starts the album update once nothing is pending, including for a success on a
        		// path that was never pending when the map is already empty.
        		if (pendingPaths.size() == 0) {
        	        UploadAlbumTask task = new UploadAlbumTask();
        	        if (Build.VERSION.SDK_INT <= 12) {
        	            task.execute();
        	        } else {
        	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	        }
        		}
        	} else {
        		// The failure toast and dialog close go through runOnUiThread, whatever thread
        		// reports.
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideKeyboard();
						ToastHelper.show("上传失败，请重试");
					}
        		});
        	}
            return;
        }
    }

    class UploadAlbumTask extends AsyncTask<Void, Void, ResultInfo> {
        @Override
        protected ResultInfo doInBackground(Void... params) {
        	Account sender = contactController.findAccountByMailName(groupServerId, true);
        	AlbumRequestItem item = new AlbumRequestItem(folderId, folderName, sender.getSourceId(), sender.getAccountDisplayName(), groupServerId);
        	GroupSpaceAlbumAdapter adapter = new GroupSpaceAlbumAdapter(AlbumUploadActivity.this, groupServerId);
            ArrayList<FileRequestItem> items = new ArrayList<FileRequestItem>(requestItems.size());
            // keep the files in the order they were picked
            FileRequestItem[] requests = new FileRequestItem[requestItems.size()];
            // Each request goes to its recorded slot, e.g. indexes {b:1, a:0} give [a, b].
            for (Map.Entry<String, FileRequestItem> entry : requestItems.entrySet()) {
                FileRequestItem requestItem = entry.getValue();
                int index = itemIndexes.get(entry.getKey());
                requests[index] = requestItem;
            }
            for (FileRequestItem request : requests) {
            	items.add(request);
            }
            item.setFiles(items);
            item.setAction(1);
        	// The file-id-to-path map goes with the request.
        	return adapter.updateAlbumWithThumbnails(item, fileIdToPath);
        }

        @Override
        protected void onPostExecute(ResultInfo result) {
            super.onPostExecute(result);
            hideKeyboard();
            // Only result code 200 counts as success; a null result is a failure.
            if (result != null && result.getResultCode() == 200) { //success
                ToastHelper.show("上传成功");
                Intent albumToList = new Intent("com.alibaba.aliedu.groupspace_receiver");
                albumToList.putExtra("type", 2);
                // The success broadcast is type 2 with no item id.
                sendBroadcast(albumToList);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
            } else { //fail
                // By now hideKeyboard has closed the dialog, and the screen stays open for another
                // try.
                ToastHelper.show("上传失败");
            }
        }
    }

    /**
     * Despite the name, this only closes the progress dialog; any exception from a closing window
     * is ignored.
     */
    private void hideKeyboard() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

}
