/*
 * Shows a group space's album folders in a grid, or an empty container whose click opens
 * AlbumAddActivity. When the activity is created it loads the folders AlbumDataModel already has,
 * while RefreshAdapterTask syncs folders through GroupSpaceAlbumAdapter and then loads again.
 * Groupspace broadcasts of type 1, 2 or 4 also trigger a reload. Each load is a LoadFoldersTask
 * stamped with a generation number, and only the most recent generation may replace albumFolders
 * and the grid. Tapping a folder opens AlbumFolderDetailActivity.
 */
package com.alibaba.aliedu.activity.groupspace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.model.groupspace.AlbumFolder;
import com.alibaba.aliedu.fragment.UserTrackFragment;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.android.emailcommon.utility.AsyncTask;

import java.util.ArrayList;

/**
 * 群空间的相册
 *
 */
public class AlbumFolderFragment extends UserTrackFragment implements AdapterView.OnItemClickListener {
    private static final String GROUP_SERVER_ID = "group_server_id";

    private String groupServerId;
    private ArrayList<AlbumFolder> albumFolders;
    private GridView gridView;
    private RelativeLayout emptyContainer;
    private GroupSpaceAlbumAdapter folderAdapter;
    private BroadcastReceiver folderChangeReceiver;
    /**
     * Incremented by each new LoadFoldersTask on the UI thread. A task whose stamp no longer
     * equals this value drops its result.
     */
    private int loadGeneration;

    /**
     * The group id goes into the arguments Bundle, and onCreate reads it back.
     */
    public static AlbumFolderFragment newInstance(String groupServerId) {
        AlbumFolderFragment fragment = new AlbumFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString(GROUP_SERVER_ID, groupServerId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Overwritten by the latest LoadFoldersTask run.
     */
    public void setAlbumFolders(ArrayList<AlbumFolder> albumFolders) {
        this.albumFolders = albumFolders;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage(AlbumFolderFragment.class.getSimpleName());

        Bundle bundle = getArguments();
        if (bundle != null) {
            groupServerId = bundle.getString(GROUP_SERVER_ID);
        }

        // 接受广播
        IntentFilter intentFilter = new IntentFilter("com.alibaba.aliedu.groupspace_receiver");
        // AlbumAddActivity sends type 1 after creating a folder. Types 2 and 4 are also handled by
        // AlbumFolderDetailActivity, while type 3 is ignored here.
        folderChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null == intent) {
                    return;
                }
                int type = intent.getIntExtra("type", 0);
                if (type == 1 || type == 2 || type == 4) {
                    refreshFolders();
                }
            }
        };
        // Registered with the host activity and unregistered from it in onDestroy; the two calls
        // must stay paired.
        getActivity().registerReceiver(folderChangeReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edu_album_folder_grid, null);
        gridView = (GridView) view.findViewById(R.id.list);
        gridView.setOnItemClickListener(this);
        emptyContainer = (RelativeLayout) view.findViewById(R.id.no_content_container);
        emptyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumAddActivity.start(getActivity(), groupServerId);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before RefreshAdapterTask runs, because its background step calls
        // syncAlbumFolders on it.
        folderAdapter = new GroupSpaceAlbumAdapter(getActivity(), groupServerId);
        RefreshAdapterTask refreshAdapterTask = new RefreshAdapterTask();
        if (Build.VERSION.SDK_INT <= 12) {
            refreshAdapterTask.execute();
        } else {
            refreshAdapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // 首先从数据库中显示已存在的相册文件夹
        refreshFolders();
    }

    /**
     * Called from onActivityCreated, from RefreshAdapterTask and from the receiver. Each call
     * starts an independent task.
     */
    private void refreshFolders() {
        LoadFoldersTask loadFoldersTask = new LoadFoldersTask();
        if (Build.VERSION.SDK_INT <= 12) {
            loadFoldersTask.execute();
        } else {
            loadFoldersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 加载该群空间的相册列表的异步任务
     */
    class LoadFoldersTask extends AsyncTask<Void, Void, Void> {
        /**
         * The stamp is taken when the task is constructed on the UI thread. For example,
         * onActivityCreated starts generation 1, and the sync then finishes and starts generation
         * 2. If generation 1 finishes afterwards, 1 no longer equals 2 and its list is dropped.
         */
        private final int generation = ++loadGeneration;
        private ArrayList<AlbumFolder> loadedFolders;

        @Override
        protected Void doInBackground(Void... params) {
            AlbumDataModel controller = AlbumDataModel.getInstance(getActivity());
            // Runs off the UI thread; onPostExecute applies the result only for the latest load.
            loadedFolders = controller.queryFolders(2, groupServerId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (generation != loadGeneration) {
                return;
            }
            albumFolders = loadedFolders;

            // A non-empty list gets a fresh grid adapter on every load; a null or empty list shows
            // the empty container instead.
            if (null != albumFolders && albumFolders.size() > 0) {
                gridView.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
                AlbumFolderGridAdapter gridAdapter = new AlbumFolderGridAdapter(getActivity(), albumFolders);
                gridView.setAdapter(gridAdapter);
            } else {
                gridView.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 在适配器中刷新相册目录数据的异步任务
     */
    class RefreshAdapterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            folderAdapter.syncAlbumFolders();
            return null;
        }

        @Override protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reloads once the sync step has run, in addition to the load started in
            // onActivityCreated.
            refreshFolders();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid's item at that position is taken as an AlbumFolder; a null item opens nothing.
        AlbumFolder item = (AlbumFolder) parent.getItemAtPosition(position);
        if (null != item) {
            AlbumFolderDetailActivity.start(getActivity(), groupServerId, item.getServerId(), item.getFolderName());
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(folderChangeReceiver);
    }
}
