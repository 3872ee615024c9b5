/*
 * Lists the device's photo albums by grouping MediaStore images by folder, and opens a grid
 * fragment for the tapped album. onCreateView and a media broadcast receiver both call loadAlbums,
 * which runs LoadAlbumsTask off the UI thread; queryAlbums refills the shared albums list, and
 * onPostExecute binds a new AlbumAdapter holding a copy of it. Row thumbnails are decoded by
 * ThumbnailLoadTask through ImageLoader2 and kept in a small LRU BitmapCache. They are written
 * back only if the row still shows the same path. maxSelect and multiSelect survive recreation
 * through the saved-state bundle and are passed on to the grid fragment.
 */
package com.alibaba.aliedu.attachment.photo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.ImageLoader2;
import com.alibaba.aliedu.util.BitmapDecoder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AttachmentPhotoFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    View cancelButton;
    TextView actionButton;
    private static final String TAG = "AttachmentPhotoFragment";
    private static final boolean LOG_ENABLED = true;
    // 相机
    private String cameraAlbumName = "Camera";
    private String screenshotsAlbumName = "Screenshots";
    private String downloadAlbumName = "Download";
    // 图片来源
    private List<String> specialAlbumNames;

    private ListView photoListView;
    private Activity hostActivity;
    /**
     * Shared between the adapter on the UI thread and ThumbnailLoadTask on worker threads, so
     * every BitmapCache method locks its map.
     */
    BitmapCache bitmapCache;
    /**
     * Target decode size for album covers, read from dimension resources in onCreate.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;

    public static final String EXTRA_DATA = "photo_data";
    public static final String EXTRA_DIR_NAME = "photo_dir_name";
    public static final String EXTRA_PHOTO_PATH = "photo_path";
    public static final String EXTRA_SELECTED_DATA = "photo_selected_datat";
    /**
     * Created in onCreateView; queryAlbums clears and refills this same list on a worker thread,
     * which is why AlbumAdapter copies it instead of holding it.
     */
    LinkedList<PhotoAlbum> albums = null;
    Cursor cursor = null;

    String storagePath;

    private BroadcastReceiver mediaReceiver = null;

    /**
     * Handed to each grid fragment under EXTRA_SELECTED_DATA.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();

    private int maxSelect;
    private boolean multiSelect = false;

    private static final String STATE_MAX_SELECT = "state_max_select";
    private static final String STATE_MULTI_SELECT = "state_multi_select";

    public AttachmentPhotoFragment() {
    }

    /**
     * Android recreates fragments through the no-argument constructor, so these two values are
     * also saved in onSaveInstanceState and read back in onCreate.
     */
    public AttachmentPhotoFragment(int maxSelect, boolean multiSelectable) {
        this.maxSelect = maxSelect;
        multiSelect = multiSelectable;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MAX_SELECT, maxSelect);
        outState.putBoolean(STATE_MULTI_SELECT, multiSelect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current field value is the fallback if the bundle lacks the key.
            maxSelect = savedInstanceState.getInt(STATE_MAX_SELECT, maxSelect);
            multiSelect = savedInstanceState.getBoolean(STATE_MULTI_SELECT, multiSelect);
        }
        storagePath = "sdcard" + File.separator;
        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI for the volume, and a filter with a data scheme only
        // matches intents with that scheme, so without this line none of the actions above would
        // arrive.
        mediaFilter.addDataScheme("file");
        bitmapCache = new BitmapCache();
        hostActivity = getActivity();
        // Any mount, unmount, eject or scan event reloads the whole album list.
        mediaReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadAlbums();
            }

        };
        // Registered on the host activity and unregistered in onDestroy; the two calls must stay
        // paired.
        getActivity().registerReceiver(mediaReceiver, mediaFilter);
        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.alm_attachment_preview_listview_item_width);
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.alm_attachment_preview_listview_item_height);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alm_attahment_photo_listview, null);
        cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        actionButton = (TextView)view.findViewById(R.id.btn_action);
        actionButton.setText(R.string.cancel_action);
        actionButton.setOnClickListener(this);
        albums = new LinkedList<PhotoAlbum>();
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.alm_attachment_photo_title));
        specialAlbumNames = new ArrayList<String>();
        specialAlbumNames.add(cameraAlbumName);
        specialAlbumNames.add(screenshotsAlbumName);
        specialAlbumNames.add(downloadAlbumName);
        photoListView = (ListView)view.findViewById(R.id.photo_list_view);
        // Called only after albums and specialAlbumNames exist, because queryAlbums clears albums
        // and localizeAlbumName reads specialAlbumNames.
        loadAlbums();
        photoListView.setOnItemClickListener(this);
        return view;
    }

    /**
     * 交给AsyncTask后台线程加载，加载完成后调用AsyncTask的更新UI显示的方法.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadAlbums() {
        // executeOnExecutor only exists from Honeycomb on, so older versions fall back to plain
        // execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadAlbumsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storagePath);
        } else {
            new LoadAlbumsTask().execute(storagePath);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Maps the three exact folder names to localized strings, e.g. "Screenshots" becomes the
     * R.string.screenshots text; the match is case-sensitive and any other name is returned
     * unchanged.
     */
    private String localizeAlbumName(String name) {
        if (specialAlbumNames.contains(name)) {
            if (name.equals(cameraAlbumName)) {
                name = getString(R.string.camera_string);
            } else if (name.equals(screenshotsAlbumName)) {
                name = getString(R.string.screenshots);
            } else if (name.equals(downloadAlbumName)) {
                name = getString(R.string.download);
            }
        }
        return name;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaReceiver != null) {
            getActivity().unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        // A null hostActivity tells showAlbums and updateThumbnailView that the fragment is gone,
        // so late tasks skip UI work.
        hostActivity = null;
    }

    /**
     * Synchronized so overlapping loads, such as a burst of scanner broadcasts, do not clear and
     * fill albums at the same time. A null cursor or a query exception returns before
     * albums.clear(), so the previous list stays.
     */
    private synchronized void queryAlbums(String storage) {
        Map<String, LinkedList<String>> albumsMap;
        try {
            // 从系统内容提供者查询外部存储上的图片
            cursor = hostActivity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC"
                    );
            if (null == cursor) {
                return;
            }
            // The query is ordered by DATE_MODIFIED descending; the map is keyed by album name,
            // and each value is that album's list of file paths.
            albumsMap = AlbumLoader.buildAlbumMap(cursor);
        } catch (Exception e) {
            // 查询失败时保留上次加载的相册
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        //albums为全局变量，保存上次加载的图片以便刷新
        albums.clear();

        for (Map.Entry<String, LinkedList<String>> entry : albumsMap.entrySet()) {
            LinkedList<String> temp = entry.getValue();
            // Empty or null path lists produce no album row.
            if (temp != null && temp.size() > 0) {
                PhotoAlbum album = new PhotoAlbum();
                album.name = localizeAlbumName(entry.getKey());
                // position holds the picture count, which the adapter shows as the row's count
                // text.
                album.position = temp.size();
                // The first path in the list becomes the cover thumbnail and the cache key.
                album.url = temp.get(0);
                if (LOG_ENABLED) {
                    Log.d(TAG, "albumpath = " + album.url);
                }
                // Keeps the directory part, e.g. "/sdcard/DCIM/Camera/a.jpg" gives
                // "/sdcard/DCIM/Camera".
                album.path = album.url.substring(0, album.url.lastIndexOf(File.separator));
                List<String> names = new ArrayList<String>();
                for (String str : temp) {
                    names.add(str);
                }
                album.items = names;
                albums.add(album);
            }
        }
    }

    /**
     * Copies the entries into its own list, so a later refill of the fragment's albums does not
     * change data already bound to the ListView.
     */
    private class AlbumAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private LinkedList<PhotoAlbum> albums;

        public AlbumAdapter(Context context, LinkedList<PhotoAlbum> entries) {
            inflater = LayoutInflater.from(context);
            if (albums == null) {
                albums = new LinkedList<PhotoAlbum>();
            }
            albums.clear();
            if (entries != null) {
                for (PhotoAlbum p : entries) {
                    albums.add(p);
                }
            }

        }

        public int getCount() {
            return albums.size();
        }

        public Object getItem(int position) {
            return albums.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through AlbumViewHolder. The ImageView tag is set to the cover path on
         * every bind, so a finished ThumbnailLoadTask can tell whether the row still shows that
         * album.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.alm_attahment_photo_listview_item, null);
                viewHolder = new AlbumViewHolder();
                viewHolder.thumbView = (ImageView)convertView.findViewById(R.id.icon);
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
                viewHolder.countView = (TextView)convertView.findViewById(R.id.picturecount);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AlbumViewHolder)convertView.getTag();
            }
            if (albums != null && albums.get(position) != null) {
                PhotoAlbum album = albums.get(position);
                viewHolder.nameView.setText(album.name);
                viewHolder.countView.setText(String.valueOf(album.position));
                Bitmap bm = bitmapCache.get(album.url);
                viewHolder.thumbView.setTag(album.url);
                // Setting a possibly null bitmap clears any image left over from the album this
                // recycled row showed before.
                viewHolder.thumbView.setImageBitmap(bm);
                if (bm == null) {
                    // On a cache miss the decode is queued in the background; the row keeps an
                    // empty image until updateThumbnailView fills it.
                    ImageLoader2.getInstance(getActivity()).execute(new ThumbnailLoadTask(album.url, convertView));
                }
            }
            return convertView;
        }

        private class AlbumViewHolder {
            ImageView thumbView;
            TextView nameView;
            TextView countView;
        }
    }

    /**
     * 加载相册的异步任务
     */
    private class LoadAlbumsTask extends AsyncTask<String, Void, Void> {

        /**
         * Exceptions are only printed, so onPostExecute still runs and shows whatever albums
         * holds.
         */
        @Override
        protected Void doInBackground(String... params) {
            String st = params[0];
            try {
                queryAlbums(st);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showAlbums(result);
        }

        /**
         * Skips binding after onDestroy. Otherwise it builds a fresh adapter on each load, which
         * resets the list to its new contents.
         */
        protected void showAlbums(Void result) {
            if (hostActivity == null) {
                return;
            }
            AlbumAdapter adapter = new AlbumAdapter(hostActivity, albums);
            photoListView.setAdapter(adapter);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        // The adapter returns PhotoAlbum objects, so the cast holds for items from AlbumAdapter.
        PhotoAlbum album = (PhotoAlbum)parentView.getItemAtPosition(position);
        String photoDirName = album.name;
        String photoPath = album.path;
        AttachmentPhotoGridFragement fragement = new AttachmentPhotoGridFragement(getActivity(), maxSelect, multiSelect);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Enter slides in from the left, this list stays still on exit, pop-enter has no animation
        // and pop-exit slides the grid out.
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.no_slide, 0, R.anim.slide_left_exit);
        Bundle data = new Bundle();
        data.putString(EXTRA_DIR_NAME, photoDirName);
        data.putString(EXTRA_PHOTO_PATH, photoPath);
        List<String> photoPaths = album.items;
        data.putStringArray(EXTRA_DATA, photoPaths.toArray(new String[photoPaths.size()]));
        data.putStringArrayList(EXTRA_SELECTED_DATA, selectedPaths);
        fragement.setArguments(data);
        // add rather than replace keeps this album list under the grid, and the back-stack entry
        // lets Back pop the grid to return here.
        transaction.add(R.id.alm_attachment_photo_holder, fragement);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    class BitmapCache {

        private static final int MAX_SIZE = 12;
        /**
         * Access order (true) moves an entry to the end on each get. removeEldestEntry runs after
         * each put, so the 13th distinct bitmap evicts the least recently used one and the size
         * stays at 12 at most.
         */
        private LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>(0, 0.75f, true) {

            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) {
                if (size() > MAX_SIZE) {
                    return true;
                }
                return false;
            }

        };

        public void put(String key, Bitmap bitmap) {
            // get also reorders the access-ordered map, so reads need the lock as much as writes
            // do.
            synchronized (bitmaps) {
                bitmaps.put(key, bitmap);
            }
        }

        public Bitmap get(String key) {
            synchronized (bitmaps) {
                return bitmaps.get(key);
            }
        }

        public void remove(String key) {
            synchronized (bitmaps) {
                bitmaps.remove(key);
            }
        }

        /**
         * The map is set to null at the end, so no other cache method can be called after this
         * one.
         */
        public void recycleAll() {
            synchronized (bitmaps) {
                for (Bitmap value : bitmaps.values()) {
                    if (value != null) {
                        if (value != null) {
                            if (!value.isRecycled()) {
                                value.recycle();
                            }
                        }
                    }
                }
                bitmaps.clear();
            }
            bitmaps = null;
        }

        public boolean contains(String key) {
            synchronized (bitmaps) {
                return bitmaps.containsKey(key);
            }

        }
    }

    /**
     * Holds the row view through a WeakReference so a queued decode does not keep a discarded row
     * or activity alive.
     */
    class ThumbnailLoadTask implements Runnable {
        private String path;
        private WeakReference<View> viewRef;

        public ThumbnailLoadTask(String path, View view) {
            this.path = path;
            this.viewRef = new WeakReference<View>(view);
        }

        public void run() {
            Bitmap bm = null;

            // 异步加载图片
            bm = BitmapDecoder.decode(path, thumbnailWidth, thumbnailHeight);
            // A failed decode leaves the cache untouched; the view update still runs and sets a
            // null bitmap.
            if (bm != null) {
                bitmapCache.put(path, bm);
            }

            updateThumbnailView();
        }

        private void updateThumbnailView() {
            // Copied to a local because onDestroy can null the field on the UI thread while this
            // runs on a worker.
            final Activity activity = hostActivity;
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    if (viewRef != null) {
                        View view = viewRef.get();
                        if (view != null) {
                            ImageView img = ((AlbumAdapter.AlbumViewHolder)view.getTag()).thumbView;
                            // A recycled row now tagged with another album's path is left alone,
                            // so a late decode cannot put the wrong cover on it.
                            if (((String)img.getTag()).equals(path)) {
                                img.setImageBitmap(bitmapCache.get(path));
                                img = null;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons leave through onBackPressed; the action button, labeled as cancel, also
        // swaps in the exit_top exit animation.
        switch (v.getId()) {
            case R.id.btn_cancel:
                hostActivity.onBackPressed();
                break;
            case R.id.btn_action:
                hostActivity.onBackPressed();
                hostActivity.overridePendingTransition(0, R.anim.exit_top);
                break;
            default:
                break;
        }
    }

}
