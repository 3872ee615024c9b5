/*
 * Shows a group space's photo album as a refreshable, pageable list. The list's rows come from the
 * local AlbumDataModel store. A pull refresh syncs with the server through GroupSpaceAlbumAdapter,
 * and scrolling to the bottom pages in older entries. A broadcast receiver reacts to upload and
 * reload events by inserting one row, marking upload results or re-reading the store. The
 * background tasks, the receiver and the menu all share the albumMessages list and listAdapter,
 * changing them from UI-thread callbacks. The host must be an AlbumListActivity, and the receiver
 * registered in onCreate is removed in onDestroy.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumMessage;
import com.alibaba.aliedu.fragment.UserTrackFragment;
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.menu.MenuItem2;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumMoreViewModel;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.RefreshListview;
import com.alibaba.aliedu.view.RefreshMoreListView;
import com.android.emailcommon.utility.AsyncTask;

import java.util.ArrayList;

public class AlbumTimelineFragment extends UserTrackFragment implements
        AdapterView.OnItemClickListener,
        MenuDialog.OnMenuItemClickListener, RefreshMoreListView.DynamicListViewListener,
        RefreshMoreListView.ScrollCompleteListener {
    /**
     * Bundle key under which newInstance stores the group server id and onCreate reads it back.
     */
    private final static String groupServerIdKey = "group_server_id";

    private RefreshMoreListView refreshListView;
    private RefreshListview listView;
    private AlbumMessageListAdapter listAdapter;
    private GroupSpaceAlbumAdapter dataSource;
    private AlbumListActivity activity;
    /**
     * Starts true so the first load-more request is tried; after each successful page it takes the
     * server's isMore flag, and once false loadMore only closes the indicator.
     */
    private boolean hasMore = true;
    /**
     * Shared list behind listAdapter. LoadLocalTask replaces it, LoadMoreTask appends to it,
     * new-item loads prepend to it, and upload results and the menu edit it in place.
     */
    private ArrayList<AlbumMessage> albumMessages;
    /**
     * Set in the background by LoadAlbumTask; its account name is passed to every new list
     * adapter, with an empty string while it is still null.
     */
    private Account account;
    private BroadcastReceiver receiver;
    private String groupServerId;
    /**
     * Records whether the current sync came from a pull refresh, so only that case shows the
     * success toast.
     */
    private boolean refreshing;
    /**
     * Kept so that a load-more request made while one is RUNNING is dropped instead of started
     * twice.
     */
    private LoadMoreTask loadMoreTask;
    /**
     * Kept for the same RUNNING check in loadData.
     */
    private LoadAlbumTask loadAlbumTask;

    /**
     * Puts the group id into the fragment arguments so onCreate can read it back.
     */
    public static AlbumTimelineFragment newInstance(String groupServerId) {
        AlbumTimelineFragment f = new AlbumTimelineFragment();
        Bundle args = new Bundle();
        args.putString(groupServerIdKey, groupServerId);
        f.setArguments(args);
        return f;
    }
    
    /**
     * Replaces the shared list reference without notifying the adapter.
     */
    public void setAlbumMessages(ArrayList<AlbumMessage> albums) {
        albumMessages = albums;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createPage(AlbumTimelineFragment.class.getSimpleName());
        
        Bundle args = getArguments();
        if (args != null) {
            groupServerId = args.getString(groupServerIdKey);
        }
        
        // The data source is bound to the group id, which stays null if no arguments were set.
        dataSource = new GroupSpaceAlbumAdapter(getActivity(), groupServerId);
        
        // Both actions go to the same receiver and are told apart only by the "type" extra.
        IntentFilter iFilter = new IntentFilter("com.alibaba.aliedu.groupspace_receiver");
        iFilter.addAction("com.alibaba.aliedu.album.delete.action");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                
                // Defaults: type 0 matches no branch, so the intent is ignored; ITEM_ID -1 means
                // no specific item.
                int type = intent.getIntExtra("type", 0);
                long itemId = intent.getLongExtra("ITEM_ID", -1);
                boolean uploadSuccess = intent.getBooleanExtra("upload_success", false);
                boolean loadAll = intent.getBooleanExtra("load_all", false);
                // Type 2 reports an upload to the activity. It then either inserts that one item
                // and rebroadcasts it for upload, or re-reads the whole store when load_all is
                // set, as LoadAlbumTask sends after a sync. Type 3 carries an upload outcome, and
                // type 4 only reloads.
                if (type == 2) {
                    activity.onUploadEvent();
                    if(!loadAll){//load new item
                        loadNewItem(itemId);
                        sendUploadBroadcast(itemId);
                    } else {
                        loadLocalAlbums();
                    }
                } else if (type == 3) {
                    onUploadResult(itemId, uploadSuccess);
                } else if (type == 4) {
                    loadLocalAlbums();
                }
                
            }
        };
        // Registered on the host activity and paired with the unregister in onDestroy.
        getActivity().registerReceiver(receiver, iFilter);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The cast throws if the host is another activity type; the receiver and the empty-view
        // click both call into it.
        this.activity = (AlbumListActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edu_group_album_list, null);
        listView = (RefreshListview) v.findViewById(R.id.list);
        // RefreshListview wraps the real list, so the adapter, click, paging and scroll listeners
        // all go on the inner RefreshMoreListView.
        refreshListView = listView.getRefreshMoreListView();
        refreshListView.setOnItemClickListener(this);
        refreshListView.setLoadMoreEnabled(true);
        refreshListView.setDynamicListViewListener((RefreshMoreListView.DynamicListViewListener)this);
        refreshListView.setOnMoreListener(this);
        refreshListView.setScrollCompleteListener((RefreshMoreListView.ScrollCompleteListener)this);
        listView.setOnEmptyClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click is passed to the activity's handler as what 300 with the view as obj.
				// handleMessage is called directly, so it runs at once rather than being queued.
				Message message = new Message();
				message.what = 300;
				message.obj = v;
				activity.handler.handleMessage(message);
			}
		});
        return v;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Starts a server sync and, separately, shows what the store already holds. If the sync
		// brings messages, its broadcast triggers a second local reload.
		loadData(false);
        loadLocalAlbums();
	}
    
   
    
    /**
     * Asks other receivers to upload the given item; used for a newly added item and for a resend.
     */
    private void sendUploadBroadcast(long itemId) {
        Intent intent = new Intent("com.alibaba.aliedu.album.upload.action");
        intent.putExtra("ITEM_ID", itemId);
        getActivity().sendBroadcast(intent);
    }
    
    /**
     * refreshing is set even when the call is skipped because a sync is running, so the running
     * task's toast follows the latest request.
     */
    private void loadData(boolean refresh) {
        this.refreshing = refresh;
        if (loadAlbumTask == null || loadAlbumTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadAlbumTask = new LoadAlbumTask();
            // Up to SDK 12 the task uses execute; above that it is handed to THREAD_POOL_EXECUTOR.
            if (Build.VERSION.SDK_INT <= 12) {
                loadAlbumTask.execute();
            } else {
                loadAlbumTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
    
    /**
     * Not guarded: each call starts a new query, and whichever query finishes last sets
     * albumMessages.
     */
    private void loadLocalAlbums() {
        LoadLocalTask localTask = new LoadLocalTask();
        if (Build.VERSION.SDK_INT <= 12) {
            localTask.execute();
        } else {
            localTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    class LoadAlbumTask extends AsyncTask<Void, Void, AlbumMoreViewModel> {

        @Override
        protected AlbumMoreViewModel doInBackground(Void... params) {
            // The account is looked up off the UI thread before the sync; the adapter-building
            // code reads it later.
            account = ContactController.getInstance(getActivity())
                    .findAccountByMailName(groupServerId, true);
            
            AlbumMoreViewModel result = null;
            // With no data source the result stays null, which is reported as a plain failure.
            if (dataSource != null) {
                result = dataSource.syncGroupSpace(false, true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(AlbumMoreViewModel result) {
            super.onPostExecute(result);
            
            //加载完成，本地数据有变化，发送广播刷新界面
            if (result != null && result.getResult() == 1 && 
                    result.getAlbumMessages() != null && 
                    result.getAlbumMessages().size() > 0) { 
                
                // The sync does not touch the list itself. It broadcasts type 2 with load_all, and
                // the receiver answers by re-reading the store. getActivity is checked because the
                // fragment may have been detached meanwhile.
                Intent intent = new Intent("com.alibaba.aliedu.groupspace_receiver");
                intent.putExtra("type", 2);
                intent.putExtra("load_all", true);
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
            }

            // Result code 1 counts as success and toasts only for a pull refresh. Any other code
            // shows the code and the server message, and a null result shows a plain failure.
            if (result != null && result.getResult() == 1) {
                if(refreshing){
                	ToastHelper.show("加载完成");
                }
            } else if (result != null && result.getResult() != 1) {
                ToastHelper.show("加载失败：" + result.getResult()
                        + "," + result.getResultMsg());
            } else {
                ToastHelper.show("加载失败");
            }
            
            // Ends the pull indicator on every outcome, so the header does not stay in its
            // refreshing state.
            if(refreshListView != null) {
				refreshListView.onRefreshComplete();
			}
        }
        
        @Override
        protected void onCancelled() {
        	// A cancelled sync also ends the pull indicator.
        	super.onCancelled();
        	if (refreshListView != null) {
				refreshListView.onRefreshComplete();
			}
        }

    }
    
    /**
     * itemId -1 marks only the first, newest row; otherwise every row with that id is marked.
     * Status 0 means success and 2 means failure, which makes the row open the resend/delete menu.
     */
    private void onUploadResult(long itemId, boolean success) {
        if (albumMessages != null && albumMessages.size() > 0) {
            //上传照片结果
            if (itemId == -1) {
                albumMessages.get(0).setStatus(success ? 0 : 2);
            } else {
                for(AlbumMessage item : albumMessages) {
                    if (item.getId() == itemId) {
                        item.setStatus(success ? 0 : 2);
                    }
                }
            }
            listAdapter.notifyDataSetChanged();
        }
        // On success the store is read again so the list shows the stored state.
        if (success) {
        	//更新本地相册数据
        	loadLocalAlbums();
            ToastHelper.show("照片上传成功");
        } else {
            ToastHelper.show("照片上传失败");
        }
    }
    
    /**
     * Pages older entries, using the server id of the last row as the cursor. For example, with 20
     * rows the 20th row's server id is sent and the reply is appended after it.
     */
    private void loadMore() {
        if (!hasMore) {
            refreshListView.onLoadMoreComplete();
            return;
        }
        // If a page is already loading, nothing is started; that task's completion closes the
        // indicator.
        if (loadMoreTask == null || loadMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadMoreTask = new LoadMoreTask();
            if (albumMessages != null && albumMessages.size() > 0) {
                String lastServerId = albumMessages.get(albumMessages.size() - 1).getServerId();
                if (Build.VERSION.SDK_INT <= 12) {
                    loadMoreTask.execute(lastServerId);
                } else {
                    loadMoreTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,lastServerId);
                }
            } else {
                // With an empty list there is no cursor, so the indicator is just closed.
                refreshListView.onLoadMoreComplete();
            }
        }
    }
    
    class LoadMoreTask extends AsyncTask<String, Void, AlbumMoreViewModel> {

        @Override
        protected AlbumMoreViewModel doInBackground(String... data) {
            return fetchPage(data);
        }

        @Override
        protected void onPostExecute(
                AlbumMoreViewModel result) {
            onPageLoaded(result);
        }

        /**
         * loadMore always passes exactly one cursor, at index 0.
         */
        protected AlbumMoreViewModel fetchPage(String... serverId) {
            return dataSource.loadMoreAlbums(serverId[0]);
        }
        
        /**
         * Runs from onPostExecute on the UI thread. hasMore changes only on code 1, so after a
         * failure the next scroll tries again. The indicator is closed in every branch, and the
         * return value is not used.
         */
        protected String onPageLoaded(AlbumMoreViewModel result) {
            super.onPostExecute(result);
            
            if (result != null && result.getResult() == 1 && 
                    result.getAlbumMessages() != null && 
                    result.getAlbumMessages().size() > 0) {
                // The page is appended to whatever list albumMessages points to now, which a local
                // reload may have replaced.
                albumMessages.addAll(result.getAlbumMessages());
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } 
            
            if (result == null) {
                ToastHelper.show("加载失败");
            } else if (result.getResult() == 1) {
                hasMore = result.isMore();
                if (!hasMore) {
                    ToastHelper.show("没有更多记录");
                }
            } else {
                ToastHelper.show("加载失败：" + result.getResult()
                        + "," + result.getResultMsg());
            }
            refreshListView.onLoadMoreComplete();
            return null;
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	// A cancelled page load also closes the load-more indicator.
        	refreshListView.onLoadMoreComplete();
        }
    }
    
    class LoadLocalTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, carrying the query result across
         * threads without using the task's result type.
         */
        private ArrayList<AlbumMessage> loadedMessages;

        @Override
        protected Void doInBackground(Void... params) {
            return loadFromDatabase(params);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            onLocalLoaded(result);
        }
        
        protected Void loadFromDatabase(Void... param) {
            AlbumDataModel model = AlbumDataModel.getInstance(getActivity());
            // Reads the stored messages for this group; the fixed first argument 1 is the same one
            // the item lookups pass.
            loadedMessages = model.queryMessages(1, groupServerId);
            
            return null;
        }
        
        
        protected String onLocalLoaded(Void param){
            super.onPostExecute(param);
            // A null or empty result shows the empty view. Otherwise the list is shown and a new
            // adapter is built over the new list.
            albumMessages = loadedMessages;
            if (albumMessages == null || albumMessages.size() <= 0) {
                if (listView != null) {
                    listView.showEmptyView();
                }
            } else if (listView != null) {
                listView.showListView();
                listAdapter = new AlbumMessageListAdapter(getActivity(), albumMessages, 
                        account != null ? account.getAccountName() : "");
                if (refreshListView != null) {
                    refreshListView.setAdapter(listAdapter);
                }
            }
            return null;
        }
    }
    
    /**
     * Loads a single stored row by id and puts it at the top of the list.
     */
    private void loadNewItem(long itemId) {
        LoadNewItemTask task = new LoadNewItemTask();
        if (Build.VERSION.SDK_INT <= 12) {
            task.execute(itemId);
        } else {
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, itemId);
        }
    }
    
    class LoadNewItemTask extends AsyncTask<Long, Void, AlbumMessage> {

        @Override
        protected AlbumMessage doInBackground(Long... itemId) {
            return fetchNewItem(itemId);
        }
        
        @Override
        protected void onPostExecute(AlbumMessage result) {
            onNewItemLoaded(result);
        }
        
        protected AlbumMessage fetchNewItem(Long... itemId) {
            AlbumDataModel model = AlbumDataModel.getInstance(getActivity());
            return model.findPendingMessage(1, itemId[0]);
        }
        
        protected String onNewItemLoaded(AlbumMessage result) {
            super.onPostExecute(result);
            
            // A null list means no local load has finished yet, and the new row is then not added.
            if (result != null && albumMessages != null) {
                // A non-empty list gets the row at index 0 and keeps its adapter. An empty list
                // was showing the empty view, so the list view is shown and an adapter is built.
                if (albumMessages.size() > 0) {
                    albumMessages.add(0, result);
                    listAdapter.notifyDataSetChanged();
                } else {
                    albumMessages.add(result);
                    listView.showListView();
                    listAdapter = new AlbumMessageListAdapter(getActivity(), albumMessages, 
                            account != null ? account.getAccountName() : "");
                    refreshListView.setAdapter(listAdapter);
                }
            }
            
            return null;
        }
    }
    
    /**
     * Automatic downloading is on only while the list is idle; on becoming idle the rows are
     * redrawn with it enabled.
     */
    @Override
    public void onListStateChanged(boolean idle) {
        listAdapter.setAutoDownload(idle);
        if (idle) {
        	listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One callback serves both gestures: refresh true starts a server sync, false loads the next
     * page. It always returns false.
     */
    @Override
    public boolean onLoadMore(RefreshMoreListView listView,boolean refresh) {
    	if (refresh) {
    		loadData(true);
		} else {
			loadMore();
		}
        
        return false;
    }

    /**
     * Same as LoadNewItemTask, except that id -1 is first resolved to the id of the first row.
     */
    class LoadItemTask extends AsyncTask<Long, Void, AlbumMessage> {

        @Override
        protected AlbumMessage doInBackground(Long... itemId) {
            return fetchItem(itemId);
        }
        
        @Override
        protected void onPostExecute(AlbumMessage result) {
            onItemLoaded(result);
        }
        
        protected AlbumMessage fetchItem(Long... itemId) {
            AlbumDataModel model = AlbumDataModel.getInstance(getActivity());
            // For example, id -1 with a first row of id 57 writes 57 back into the argument array
            // and queries 57. With no rows, -1 is queried as is.
            if (itemId[0] == -1 && albumMessages != null && albumMessages.size() > 0) {
                itemId[0] = albumMessages.get(0).getId();
            }
            return model.findPendingMessage(1, itemId[0]);
        }
        
        protected String onItemLoaded(AlbumMessage result) {
            super.onPostExecute(result);
            
            if (result != null) {
                if (albumMessages.size() > 0) {
                    albumMessages.add(0, result);
                    listAdapter.notifyDataSetChanged();
                } else {
                    albumMessages.add(result);
                    listView.showListView();
                    listAdapter = new AlbumMessageListAdapter(getActivity(), albumMessages, 
                            account != null ? account.getAccountName() : "");
                    refreshListView.setAdapter(listAdapter);
                }
            }
            
            return null;
        }
    }
    
    @Override
    public void onMenuItemClick(MenuItem2 menuItem, MenuDialog menuDialog) {
        int id = menuItem.getId();
        // The tag is the list position stored by onItemClick. Positions run one ahead of indexes,
        // so position 1 maps to albumMessages index 0.
        int position = (Integer) menuDialog.getTag();
        AlbumMessage msg = albumMessages.get(position - 1);
        if (msg == null) {
            menuDialog.dismiss();
            return;
        }
        
        switch(id) {
            // Resend sets status 1, broadcasts the upload request again and redraws.
            case 4: {
                // resend
                msg.setStatus(1);
                sendUploadBroadcast(msg.getId());
                listAdapter.notifyDataSetChanged();
            }
                break;
            // Delete removes the row from memory and from the local store by id.
            case 2: {
                // delete
                albumMessages.remove(position - 1);
                AlbumDataModel model = AlbumDataModel.getInstance(getActivity());
                model.deleteMessage(msg.getId());
                
                listAdapter.notifyDataSetChanged();
            }
                break;
            default:
        }

        // The dialog is dismissed for every menu id, including unknown ones.
        menuDialog.dismiss();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Rows that are not album messages give null and are ignored.
        AlbumMessage msg = (AlbumMessage) parent.getItemAtPosition(position);
        if (msg == null) {
            return;
        }
        
        // Only rows with status 2, a failed upload, open the menu. The menu item ids 4 and 2 are
        // the cases handled in onMenuItemClick.
        if (msg.getStatus() == 2) {
            MenuDialog menuDialog = new MenuDialog(getActivity());
            menuDialog.setTag(position);
            menuDialog.show();
            menuDialog.setHeaderTitle("分享照片");
            menuDialog.setWindowGravity(Gravity.CENTER);
            menuDialog.setOnMenuItemClickListener(this);
            
            MenuItem2 resendItem = new MenuItem2(4, "重新发送", true);
            MenuItem2 deleteItem = new MenuItem2(2, "删除", true);
            
            ArrayList<MenuItem2> itemList = new ArrayList<MenuItem2>();
            itemList.add(resendItem);
            itemList.add(deleteItem);
            
            menuDialog.setItems(itemList);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(receiver);
    }
}
