/*
 * Shows the device's images grouped by folder and lets the user pick one to hand to a crop screen.
 * onCreate wires the views and starts LoadPhotosTask, which queries MediaStore off the UI thread,
 * groups the rows into PhotoFolder objects in the shared folders list and preselects the camera
 * folder. Back on the UI thread, showResult binds FolderAdapter to the folder list and
 * PhotoAdapter to the grid. Tapping the folder name slides the folder list in or out with scale
 * animations. Tapping a folder swaps the grid's photos, and tapping a photo opens the crop
 * activity, whose result is passed back to this activity's caller.
 */
package com.alibaba.aliedu.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.activity.contacts.BaseListAdapter;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.attachment.photo.AlbumLoader;
import com.alibaba.aliedu.chat.ImageCache;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.photo.PhotoFolder;
import com.alibaba.aliedu.photo.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Shows device images by folder; a tapped image goes to CorpImageActivity, and that screen's
 * result becomes this activity's result.
 */
public class PhotoPickerActivity extends AliEduActionBarBaseActivity implements View.OnClickListener {

    public static final  int    SELECTION_MODE_SINGLE   = 1;
    public static final  int    SELECTION_MODE_MULTIPLE = 2;
    public static final  int    REQUEST_CODE_PICK       = 106;
    private static final String EXTRA_SELECTION_MODE    = "selection_mode";
    private static final String TAG                     = PhotoPickerActivity.class.getSimpleName();

    /**
     * Size passed to displayAlbumCover for folder covers in the folder list; the grid uses 85
     * instead.
     */
    private int                     thumbWidth;
    private int                     thumbHeight;
    private TextView                folderNameView;
    private GridView                gridView;                 // 图片GrideView
    private ListView                listView;                 // 图片目录ListView
    private String                  rootDir;                  // 根目录
    /**
     * Filled on the background thread by loadFolders and read on the UI thread afterwards; each
     * PhotoFolder's selected flag marks the folder shown in the grid.
     */
    private ArrayList<PhotoFolder>  folders            = null;
    private PhotoAdapter            photoAdapter;
    private FolderAdapter           folderAdapter;
    /**
     * Set only when a camera folder is found, so it stays null if the device has none and the
     * title is then left unchanged.
     */
    private String                  currentFolderName;
    private Animation               showAnimation;
    private Animation               hideAnimation;
    private RelativeLayout          folderContainer;
    /**
     * Photo list currently bound to the grid; it is the same list object held by the selected
     * PhotoFolder.
     */
    private ArrayList<PhotoItem>    currentPhotos;

    // 显示文件夹名时  分别替换成相应名称
    private String cameraFolderKey     = "Camera";
    /**
     * These keys are compared exactly with the keys returned by AlbumLoader.groupByFolder to
     * choose a localized display name.
     */
    private String screenshotsFolderKey= "Screenshots";
    private String downloadFolderKey   = "Download";
    
    private ImageCache chatManager;
    private int                     pickLimit;

    private LinearLayout defaultBgLayout;
    private TextView topTipView;

    /**
     * Held as a field so the finally block in loadFolders can close it whether grouping succeeds
     * or throws.
     */
    private Cursor cursor = null;

    /**
     * The limit is stored in the intent under the selection-mode key, and the caller receives the
     * result in onActivityResult under the given request code.
     */
    public static void startPicker(Activity activity, int pickLimit, int code) {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra(EXTRA_SELECTION_MODE, pickLimit);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Same as the Activity overload, but the result is delivered to the fragment's
     * onActivityResult.
     */
    public static void startPicker(Fragment fragment, int pickLimit, int code) {
        Intent intent = new Intent(fragment.getActivity(), PhotoPickerActivity.class);
        intent.putExtra(EXTRA_SELECTION_MODE, pickLimit);
        fragment.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edu_photo_picker);
        folderNameView = (TextView) findViewById(R.id.folder_name);
        gridView = (GridView) findViewById(R.id.gridview);
        listView = (ListView) findViewById(R.id.listview);
        defaultBgLayout = (LinearLayout) findViewById(R.id.default_bg);
        // The overlay starts INVISIBLE rather than GONE; onClick only checks for VISIBLE, so the
        // first tap opens the list.
        defaultBgLayout.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.VISIBLE);
        topTipView = (TextView) findViewById(R.id.top_tip);
        topTipView.setOnClickListener(this);
        folderContainer = (RelativeLayout) findViewById(R.id.folder_container);
        folderContainer.setOnClickListener(this);
        folderNameView.setOnClickListener(this);
        setTitleIds(-1, R.string.edu_photo_crop_list_tip, -1);

        rootDir = "sdcard" + File.separator;
        thumbWidth = 75;
        thumbHeight = 75;
        folders = new ArrayList<PhotoFolder>();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // 初始化文件夹列表
        listView.setOnItemClickListener(folderClickListener);
        gridView.setOnItemClickListener(photoClickListener);
        chatManager = ImageCache.getInstance(this);
        showAnimation = createShowAnimation();
        hideAnimation = createHideAnimation();
        // Loading starts last, after the listeners and animations exist, because showResult
        // touches the list and grid views.
        canRefresh();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void canRefresh() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{rootDir});
        } else {
            new LoadPhotosTask().execute(new String[]{rootDir});
        }
    }

    @Override
    public void onClick(View v) {
        // The folder name and the container toggle the list by overlay visibility. The overlay
        // stays VISIBLE until the hide animation ends, so a tap during that animation starts the
        // hide again rather than reopening the list.
        switch (v.getId()) {
            case R.id.folder_name:
            case R.id.folder_container:
                if (defaultBgLayout.getVisibility() == View.VISIBLE) {
                    hideFolderList();
                } else {
                    showFolderList();
                }
                break;
            case R.id.top_tip:
                hideFolderList();
                break;
        }
    }

    /**
     * Views must be made visible before the animation starts, or the scale would play on a hidden
     * view.
     */
    private void showFolderList() {
        listView.setVisibility(View.VISIBLE);
        topTipView.setVisibility(View.VISIBLE);
        defaultBgLayout.setVisibility(View.VISIBLE);
        defaultBgLayout.startAnimation(showAnimation);
    }

    /**
     * Only animates; the views are hidden in the hide animation's onAnimationEnd.
     */
    private void hideFolderList() {
        defaultBgLayout.startAnimation(hideAnimation);
    }

    /**
     * Tapping the folder that is already selected only closes the list. Any other folder clears
     * every selected flag, marks the tapped one and rebinds the grid to its photos.
     * notifyDataSetChanged works because FolderAdapter holds the same PhotoFolder objects, so the
     * flags it reads have changed.
     */
    AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideFolderList();
            if (!folders.get(position).selected) {
                String folderPath = folders.get(position).coverPath;
                String folderName = folders.get(position).name;
                ArrayList<PhotoItem> childList = folders.get(position).photos;
                folderNameView.setText(folderName);
                for (PhotoFolder folder : folders) {
                    folder.selected = false;
                }
                folders.get(position).selected = true;
                photoAdapter = new PhotoAdapter(PhotoPickerActivity.this, folderName,
                        childList);
                currentPhotos = childList;
                gridView.setAdapter(photoAdapter);
                folderAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 点击图片后进入裁剪页面
     */
    AdapterView.OnItemClickListener photoClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid's adapter supplies PhotoItem objects, so the cast matches what PhotoAdapter
            // holds.
            PhotoItem item = (PhotoItem) parent.getItemAtPosition(position);
            CorpImageActivity.startFromActivity(PhotoPickerActivity.this, item.getPath());
        }
    };

    /**
     * Runs on the background thread. It queries all external images ordered by modification date,
     * newest first, and lets AlbumLoader group them. On a null cursor or any exception it returns
     * early and leaves folders untouched.
     */
    private void loadFolders(String rootPath) {
        HashMap<String, ArrayList<PhotoItem> > albums;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
                    null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");  
              
            if (cursor == null) { 
                return; 
            } 
            albums = AlbumLoader.groupByFolder(cursor); 
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Folders are rebuilt from HashMap entries, so their order in the list follows the map's
        // iteration order, not the query order.
        folders.clear();
        for (Map.Entry<String, ArrayList<PhotoItem> > entry : albums.entrySet()) {
            ArrayList<PhotoItem> photoList = entry.getValue();
            // Empty or null groups are skipped, so photoList.get(0) below always has an element.
            if(photoList == null || photoList.size()<=0)
                continue;
            PhotoFolder folder = new PhotoFolder();
            String dirPath = entry.getKey();
            // Only the Camera folder is preselected and bound to the grid. If no entry matches,
            // photoAdapter stays null and the grid starts empty.
            if (dirPath.equals(cameraFolderKey)) {
                currentFolderName = getFolderDisplayName(dirPath);
                photoAdapter = new PhotoAdapter(this, currentFolderName, photoList);
                currentPhotos = photoList;
                folder.selected = true;
                folder.name = currentFolderName;
            } else {
            	folder.name = getFolderDisplayName(dirPath);
            }
            folder.count = String.valueOf(photoList.size());
            // The first photo of each group becomes the folder's cover image.
            String coverPath = photoList.get(0).getPath();
            if(Email.debugMode)
            Log.d(TAG, "albumpath = "+coverPath);
            folder.coverPath = coverPath;
            folder.photos = photoList;
            folders.add(folder);
        }
    }

    /**
     * Maps the three known folder keys to localized strings and returns any other key unchanged;
     * for example "Camera" becomes R.string.camera_string, while "DCIM" is shown as "DCIM".
     */
    private String getFolderDisplayName(String path) {
    	String displayName = path;
    	if (path.equals(cameraFolderKey)) {
    		displayName = getString(R.string.camera_string);
    	} else if (path.equals(screenshotsFolderKey)) {
    		displayName = getString(R.string.screenshots);
    	} else if (path.equals(downloadFolderKey)) {
    		displayName = getString(R.string.download);
    	}
        return displayName;
    }

    /**
     * The task is raw-typed: doInBackground and onPostExecute only cast and forward to the typed
     * helpers below.
     */
    private class LoadPhotosTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }

        /**
         * Any exception from loadFolders is printed and swallowed, so showResult still runs and
         * binds whatever is in folders.
         */
        protected Void loadInBackground(String... foldersPath) {
            // 读取所有的Images
            try {
                loadFolders(foldersPath[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread after loadFolders has finished writing folders, photoAdapter and
         * currentFolderName, so reading them here needs no locking.
         */
        protected void showResult(Void result) {
            super.onPostExecute(result);
            if (!TextUtils.isEmpty(currentFolderName)) {
                folderNameView.setText(currentFolderName);
            }
            // folderAdapter is created only here, so folder taps can reach notifyDataSetChanged
            // only after the list has this adapter.
            folderAdapter = new FolderAdapter(PhotoPickerActivity.this, folders);
            listView.setAdapter(folderAdapter);
            gridView.setAdapter(photoAdapter);
        }
    }

    private int scaleByDensity(int original) {
        int result = 0;
        // Density is cast to int before the multiplication, so a density of 2.0 with 75 gives 150.
        result = (int) (Email.getDensity()) * original;
        return result;
    }

    /**
     * 功能：PhotoAdapter，生成GrideViewItem，显示文件夹中的图片。
     */
    private class PhotoAdapter extends BaseListAdapter<PhotoItem> {

        private LayoutInflater inflater;
        Context context;
        private ArrayList<PhotoItem> photos;
        String folderName;

        public PhotoAdapter(Activity context, String folderName, ArrayList<PhotoItem> photos) {
            super(context, photos);
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.photos = photos;
            this.folderName = folderName;
        }

        private class ImageHolder {
            ImageView image;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageHolder imageHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.edu_photo_item, null);
                imageHolder = new ImageHolder();
                imageHolder.image = (ImageView) convertView.findViewById(R.id.imageItem);
                convertView.setTag(imageHolder);
            } else {
                imageHolder = (ImageHolder) convertView.getTag();
            }
            PhotoItem pi = photos.get(position);
            File imgFile = new File(pi.getPath());
            String imgFileAbsolutePath = imgFile.getAbsolutePath();
            // The tag records which file path the recycled ImageView currently shows while
            // displayAlbumCover loads it.
            imageHolder.image.setTag(imgFileAbsolutePath);
            
            if(Email.debugMode)
            Log.v("PhotoPicker", "PhotoPicker=" +position+" url="+ pi.getPath());
            // The cover loader receives 85 as the size for grid cells.
            ContactController.getInstance(PhotoPickerActivity.this).displayAlbumCover(imageHolder.image, pi.getPath(), 85);
            return convertView;
        }

    }

    /**
     * Keeps its own LinkedList of the PhotoFolder references passed in. Adding or removing folders
     * in the activity's list later is not seen, but changes to each folder's fields are.
     */
    private class FolderAdapter extends BaseAdapter {

        private LayoutInflater  inflater;
        private LinkedList<PhotoFolder> folders;

        public FolderAdapter(Context context, ArrayList<PhotoFolder> folders) {
            inflater = LayoutInflater.from(context);
            // Field initializers have run by now, so the list is created here before it is filled.
            if (this.folders == null) {
                this.folders = new LinkedList<PhotoFolder>();
            }
            this.folders.clear();
            if(folders != null) {
                for (PhotoFolder folder : folders) {
                    this.folders.add(folder);
                }
            }
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.edu_photo_picker_item, null);
                holder = new FolderHolder();
                holder.coverImage = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.countText = (TextView) convertView.findViewById(R.id.picturecount);
                holder.checkedImage = (ImageView) convertView.findViewById(R.id.checked);
                convertView.setTag(holder);
            } else {
                holder = (FolderHolder) convertView.getTag();
            }
            if (folders != null) {
                if (folders.get(position) != null) {
                    PhotoFolder item = folders.get(position);
                    holder.nameText.setText(item.name);
                    // count is already a String, so String.valueOf only guards against null by
                    // printing "null".
                    holder.countText.setText(String.valueOf(item.count));
                    // The check mark reflects the selected flag set by loadFolders or
                    // folderClickListener.
                    if (item.selected) {
                        holder.checkedImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkedImage.setVisibility(View.GONE);
                    }
                    ContactController.getInstance(PhotoPickerActivity.this).displayAlbumCover(holder.coverImage, item.coverPath, thumbWidth);
                }
            }
            return convertView;
        }

        private class FolderHolder {
            TextView  nameText;
            TextView  countText;
            ImageView coverImage;
            ImageView checkedImage;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10001 ends this picker. A successful result passes its Intent on to the
        // caller, and any other result reports RESULT_CANCELED.
        switch (requestCode) {
            case 10001:
                if (resultCode == RESULT_OK) {
                    setResult(resultCode, data);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
                break;
            default:
                break;
        }
    }
    
    /**
     * Grows the overlay from nothing to full size in 200 ms. The pivot is the view's left edge and
     * bottom, so it unfolds upward and rightward from the bottom-left corner.
     */
    private Animation createShowAnimation() {
    	ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1,
                0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
    	// 动画播放时长
    	scaleAnimation.setDuration(200);
    	// 动画播放结束后，视图停留在动画结束时的位置，不加这个布局会回到原位
    	scaleAnimation.setFillAfter(true);
    	// 动画插值器
    	scaleAnimation.setInterpolator(new LinearInterpolator());
    	return scaleAnimation;
    	
    }
    
    /**
     * Reverse of the show animation, with the same bottom-left pivot. Because fillAfter holds the
     * collapsed state, the end listener must set the views to GONE so they stop taking touches.
     */
    private Animation createHideAnimation() {
    	ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0,
                1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
    	// 动画播放时长
    	scaleAnimation.setDuration(200);
    	// 动画播放结束后，视图停留在动画结束时的位置，不加这个布局会回到原位
    	scaleAnimation.setFillAfter(true);
    	// 动画插值器
    	scaleAnimation.setInterpolator(new LinearInterpolator());
    	// 动画监听
    	scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "animation start");
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG, "animation repeat");
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "animation end");
                // Setting the overlay to GONE here makes the next onClick call showFolderList.
                listView.setVisibility(View.GONE);// 隐藏布局
                defaultBgLayout.setVisibility(View.GONE);
                topTipView.setVisibility(View.GONE);
            }
        });
    	return scaleAnimation;
    	
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy(); 
        // The image cache is cleared and released when the activity is destroyed, so it does not
        // keep bitmaps past this screen.
        chatManager.clearAll();
        ImageCache.release(this);
    }
}
