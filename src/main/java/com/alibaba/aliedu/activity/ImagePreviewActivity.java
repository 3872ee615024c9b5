/*
 * Shows a swipeable full-screen preview of the images passed in the launching intent, one page per
 * ImagePreviewData, with an "n/total" title, footer text and a save action. ImagePagerAdapter
 * builds each page and shows a cached bitmap at once; otherwise it submits an ImageLoadTask to
 * ImageLoader2. That task decodes from the file cache or a local path, or shows a thumbnail while
 * it downloads a medium thumbnail into the cache file, reporting progress through LoadHandler and
 * the result through notifyLoadComplete on the UI thread. Decoded bitmaps sit in a three-entry LRU
 * BitmapCache, and loadingUris allows one download per URI at a time. Saving copies the source
 * file on a background task, and an optional long-press menu can delete the image on the server.
 */
package com.alibaba.aliedu.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.ImageLoader2;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.settings.view.SetupTitleBar;
import com.alibaba.aliedu.chat.ImagePreviewData;
import com.alibaba.aliedu.chat.FileCache;
import com.alibaba.aliedu.chat.util.FileStorage;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.contacts.controller.AlbumDataModel;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.message.view.SweetAlertDialog;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.photo.PhotoView;
import com.alibaba.aliedu.photo.PhotoViewAttacher;
import com.alibaba.aliedu.push.adapter.GroupSpaceAlbumAdapter;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.AlbumRequestItem;
import com.alibaba.aliedu.push.syncapi.entity.groupspace.FileRequestItem;
import com.alibaba.aliedu.util.BitmapUtils;
import com.alibaba.aliedu.util.DensityUtil;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.view.ActionBarView;
import com.alibaba.aliedu.view.CustomDialog;
import com.alibaba.aliedu.view.FooterBar;
import com.alibaba.aliedu.view.OperatePopup;
import com.alibaba.aliedu.view.ProgressWheel;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePreviewActivity extends BaseTBSActivity implements ViewPager.OnPageChangeListener,
		SetupTitleBar.OnTitleBarClickListener {
	private static final String TAG = "ImagePreviewActivity";
	/**
	 * Compile-time switch for verbose logging and the load-timing logs; as a constant, every DEBUG
	 * branch is always taken.
	 */
	private static final boolean DEBUG = true;
	private static final boolean STRICT_MODE_ENABLED = com.alibaba.aliedu.Email.STRICT_MODE_ENABLED;

	private ActionBarView actionBar;
	private FooterBar footerBar;
	private ViewPager viewPager;

	private TextView timeText;
	private TextView fromText;
	private TextView headerText;
	private TextView titleText;
	private TextView nextButton;

	/**
	 * Filled from the "ipdList" extra; the loader also writes back into its entries, setting url
	 * to the resolved cache key and, with withMenu, clearing description.
	 */
	private List<ImagePreviewData> previewList;
	/**
	 * Maps a key (an item's name, description or url) to a file under the large-file folder;
	 * downloads are written into these files.
	 */
	private FileCache attachmentCache;
	/**
	 * Created in setupPager and set to null in onDestroy; loader threads put into it while the UI
	 * thread reads it.
	 */
	private BitmapCache bitmapCache;

	/**
	 * Index of the page on screen, kept current by onPageSelected and read by the save action.
	 */
	private int currentIndex = 0;
	private String savePath;

	/**
	 * Target size for sampled decoding and for the width/height sent with download requests; the
	 * height excludes the status bar.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Descriptions with a download in progress; every access synchronizes on the set itself
	 * because loader threads share it.
	 */
	private HashSet<String> loadingUris = new HashSet<String>();
	
	//长按图片时是否显示操作菜单
	private boolean withMenu;
	
	/**
	 * Reads the list, menu flag and start index from the intent, builds the pager and bars, then
	 * fills the title and footer for the first page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (STRICT_MODE_ENABLED) {
			// The thread policy only logs, but the VM policy also has penaltyDeath, so any VM
			// violation ends the process.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectAll().penaltyLog().penaltyDeath().build());
		}

		setContentView(R.layout.image_preview_activity);
		this.setPageName("ImagePreviewActivity");

		Intent intent = getIntent();
		previewList = intent
				.getParcelableArrayListExtra("ipdList");
		this.withMenu = intent.getBooleanExtra("withMenu", false);
		// The default of -1 makes a missing extra fail the range check below.
		int index = intent.getIntExtra("index", -1);
		currentIndex = index;
		// Closes at once on bad input; for example, with 3 items an index of 3 fails because valid
		// indices are 0 to 2.
		if (previewList == null || previewList.size() <= 0 || index < 0
				|| index >= previewList.size()) {
			this.finish();
			return;
		}

		// prepare attachment cache folder
		final String attachmentPath = FileStorage.getLargeDir(this);
		// Must exist before the pager creates pages, since every ImageLoadTask looks up cache
		// files through it.
		attachmentCache = new FileCache(this, attachmentPath);

		if (DEBUG) {
			Log.d(TAG, "index = " + index);
		}

		actionBar = (ActionBarView) findViewById(R.id.actionbar_container);
		titleText = (TextView) actionBar.findViewById(R.id.title_text);
		nextButton = (TextView) actionBar.findViewById(R.id.title_next);
		nextButton.setText(R.string.save_action);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		footerBar = (FooterBar) findViewById(R.id.footer_container);
		fromText = (TextView) footerBar.findViewById(R.id.from);
		timeText = (TextView) footerBar.findViewById(R.id.time);

		footerBar
				.setBackgroundResource(R.drawable.edu_preview_footerbar_background);

		int statusBarHeight = DensityUtil.getStatusBarHeight(this);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// For example, a 1920-pixel-high display with a 75-pixel status bar gives a screenHeight
		// of 1845.
		screenHeight = getResources().getDisplayMetrics().heightPixels
				- statusBarHeight;
		// Creates bitmapCache and the adapter; it must run before setCurrentItem, which needs an
		// adapter.
		setupPager();

		// false jumps straight to the page without a scroll animation.
		viewPager.setCurrentItem(index, false);
		// The listener is attached after the jump, so the initial page is not reported; that is
		// why onPageSelected is called at the end.
		viewPager.setOnPageChangeListener(this);

		savePath = FileStorage.getImageDir(this);
		// An empty image folder disables saving; onNextClick repeats this check with a toast.
		if (TextUtils.isEmpty(savePath)) {
			nextButton.setEnabled(false);
		}

		SetupTitleBar titleBar = (SetupTitleBar) actionBar
				.findViewById(R.id.title_bar);
		titleBar
				.setBackgroundResource(R.drawable.edu_preview_actionbar_background);
		titleBar.setOnTitleBarClickListener(this);

		titleText.setTextColor(getResources().getColor(android.R.color.white));
		nextButton.setTextColor(getResources().getColor(android.R.color.white));

		titleBar.setBackIconRes(R.drawable.edu_back_light, false);

		View bottomLine = titleBar.findViewById(R.id.top_bottom_line);
		bottomLine.setVisibility(View.GONE);

		// Fills the title and footer for the starting page.
		onPageSelected(index);
	}

	/**
	 * Each call replaces the cache with an empty one and sets a new adapter, which reads
	 * previewList directly.
	 */
	void setupPager() {
		bitmapCache = new BitmapCache();
		PagerAdapter adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	/**
	 * Updates the title and footer for a page; for example, position 0 of 5 items shows "1/5".
	 */
	@Override
	public void onPageSelected(int position) {
		currentIndex = position;
		titleText.setText((currentIndex + 1) + "/" + previewList.size());

		ImagePreviewData data = previewList.get(currentIndex);
		// The footer time text is built from the item's size field, passed with -1L and 1 to
		// TimeUtil.
		String timeInfo = TimeUtil.formatRelativeTime(this, -1L, data.size,
				1);
		timeText.setText(timeInfo);
		fromText.setText(data.extra);
	}

	/**
	 * Stops the loader and drops pending LoadHandler messages so no progress callbacks reach
	 * torn-down views. It then recycles cached bitmaps and clears the page images, and only then
	 * nulls viewPager, because recycleViews reads it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader2.release(this);
		handler.removeCallbacksAndMessages(null);
		if (bitmapCache != null) {
			bitmapCache.recycleAll();
			recycleViews();
			bitmapCache = null;
		}
		viewPager = null;
		if (previewList != null && !previewList.isEmpty()) {
			previewList.clear();
			previewList = null;
		}
		loadingUris.clear();
		loadingUris = null;
		handler = null;

		System.gc();
		Runtime.getRuntime().gc();

	}

	/**
	 * For each attached page, releases its progress wheel, detaches the drawable callback and
	 * clears the image; each child is expected to be an edu_image_preview_item view.
	 */
	private void recycleViews() {
		int count = viewPager.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = viewPager.getChildAt(i);
			ProgressWheel progressBar = (ProgressWheel) view.findViewById(R.id.progress_bar);
			progressBar.release();
			ImageView image = (ImageView) view.findViewById(R.id.image);
			Drawable drawable = image.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			image.setImageBitmap(null);
		}
	}

	/**
	 * The title bar's back icon behaves like the system back key.
	 */
	@Override
	public void onBackClick(View view) {
		onBackPressed();
	}

	/**
	 * From API 11 the thread-pool executor runs saves in parallel; on older releases execute is
	 * used.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void saveImage(String sourcePath, String destPath) {
		if (Build.VERSION.SDK_INT >= 11) {
			new SaveImageTask()
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {sourcePath, destPath });
		} else {
			new SaveImageTask()
					.execute(
							new String[] {sourcePath, destPath });
		}
	}

	/**
	 * Saves the current image into savePath. It resolves the same cache key as ImageLoadTask.run:
	 * name if its cache file exists, else description when it is non-empty, else name; with an
	 * empty name, description is used. For example, an empty name and a description "abc" give the
	 * key "abc".
	 */
	@Override
	public void onNextClick(View view) {
		if (DEBUG) {
			Log.d(TAG, "save path = " + savePath);
		}
		if (TextUtils.isEmpty(savePath)) {
			// Shown when there is no image folder to save into.
			Toast.makeText(ImagePreviewActivity.this, "SD\u672a\u51c6\u5907\u597d", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		final File parent = new File(savePath);
		if (!parent.exists()) {
			// Creates the image folder, with its parents, on first save.
			parent.mkdirs();
		}
		ImagePreviewData data = previewList.get(currentIndex);

		String uri = data.name;
		String description = data.description;
		if (!TextUtils.isEmpty(uri)) {
			File downloadFile = attachmentCache.getCacheFile(uri);
			if (downloadFile == null || !downloadFile.exists()) {
				if (!TextUtils.isEmpty(description)) {
					uri = description;
				}
			}
		} else {
			uri = description;
		}

		// The bitmap only checks that the image is decoded; a miss, such as an entry evicted after
		// three newer ones, shows a failure toast.
		Bitmap bitmap = bitmapCache.get(uri);
		if (bitmap == null) {
			Toast.makeText(ImagePreviewActivity.this, "\u4fdd\u5b58\u5931\u8d25", Toast.LENGTH_SHORT)
					.show();
		} else {
			// data.url holds the key the loader resolved, so this is the downloaded file; if that
			// file is absent, the path of the key itself is used as the source.
			String sourcePath = attachmentCache.getCacheFile(data.url)
					.getAbsolutePath();
			File sourceFile = new File(sourcePath);
			if (!sourceFile.exists()) {
				final Uri u = Uri.parse(uri);
				sourcePath = u.getPath();
			}

			// The file is named after the current time in milliseconds plus ".png", so a clash
			// needs two saves in the same millisecond.
			final String name = System.currentTimeMillis() + ".png";
			final String destPath = parent.getAbsolutePath() + File.separator
					+ name;
			File destFile = new File(destPath);
			if (destFile.exists()) {
				// On a name clash, asks before overwriting: the negative button only closes the
				// dialog, and the positive one saves and then closes it.
				final CustomDialog dialog = new CustomDialog(this, true);
				dialog.setTitle("\u4fdd\u5b58\u56fe\u7247");
				dialog.setMessage("\u6587\u4ef6\u5df2\u5b58\u5728\uff0c\u662f\u5426\u66ff\u6362?");
				dialog.setNegativeButton("\u5426",
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				// sourcePath is reassigned above, so a final copy is needed for the inner
				// listener.
				final String s = sourcePath;
				dialog.setPositiveButton("\u66ff\u6362",
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								saveImage(s, destPath);
								dialog.dismiss();
							}
						});

				dialog.show();
			} else {
				saveImage(sourcePath, destPath);
			}
		}
	}

	@Override
	public void onLeftNextClick(View view) {

	}

	/**
	 * Each page is a newly inflated view, and that view is also the key object returned to the
	 * ViewPager, so isViewFromObject compares identity.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return previewList == null ? 0 : previewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Builds one page: resets and starts the wheel, and wires a tap to toggle both bars and,
		 * with withMenu, a long press to the menu. It then shows a cached bitmap for pd.url or
		 * submits an ImageLoadTask; because the loader writes the resolved key into pd.url, a page
		 * that is revisited finds its bitmap in the cache.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View rootView = View.inflate(container.getContext(),
					R.layout.edu_image_preview_item, null);
			ImagePreviewData pd = previewList.get(position);
			final String uri = pd.url;
			final String description = pd.description;
			final String title = pd.title;
			final String tag = pd.tag;
			if (DEBUG) {
				Log.d(TAG, "uri = " + uri + " position = " + position);
				Log.d(TAG, "bitmap = " + bitmapCache.get(uri));
			}
			PhotoView photoView = (PhotoView) rootView
					.findViewById(R.id.image);
			ProgressWheel progressBar = (ProgressWheel) rootView
					.findViewById(R.id.progress_bar);
			if (progressBar.isSpinning()) {
				progressBar.stopSpinning();
			}

			progressBar.resetCount();

			progressBar.startSpinning();
			photoView
					.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
						@Override
						public void onViewTap(View view, float x,
								float y) {
							if (actionBar.isShown()) {
								actionBar.hide();
							} else {
								actionBar.show();
							}

							if (footerBar.isShown()) {
								footerBar.hide();
							} else {
								footerBar.show();
							}
						}
					});

			if (withMenu) {
				photoView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						showItemMenu(v, description, tag, title);
						return false;
					}
				});
			}

			final Bitmap bitmap = bitmapCache.get(uri);
			if (bitmap != null) {
				photoView.setImageBitmap(bitmap);
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);

				if (withMenu) {
					// The long-press listener already captured description above, so the menu
					// keeps its id while the loader resolves its key without it.
					pd.description = null;
				}
				
				Runnable task = new ImageLoadTask(rootView, pd,
						new OnImageLoaderListener() {

							@Override
							public void onProgress(View view, int current,
									int total) {
								if (view != null) {
									ProgressWheel wheel = (ProgressWheel) view
											.findViewById(R.id.progress_bar);
									// Maps bytes to wheel degrees; the long cast avoids int
									// overflow, so 512 of 2048 bytes gives 90. An unknown length
									// (-1) is skipped.
									if (total > 0) {
										wheel.setProgress((int) ((long) current * 360 / total));
									}
								}
							}

							@Override
							public void onLoadComplete(View view,
									Bitmap bitmap) {
								// Only hides the wheel; notifyLoadComplete sets the image itself.
								if (view != null) {
									ProgressWheel wheel = (ProgressWheel) view
											.findViewById(R.id.progress_bar);
									wheel.setVisibility(View.GONE);
								}
							}
						});
				// The task runs on ImageLoader2, off the UI thread.
				ImageLoader2.getInstance(ImagePreviewActivity.this).submit(task);
			}

			container.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return rootView;
		}

		/**
		 * Clears the page as recycleViews does, but leaves bitmaps to the cache, which may still
		 * serve them to other pages.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			PhotoView imageView = (PhotoView) ((View) object)
					.findViewById(R.id.image);
			ProgressWheel progressBar = (ProgressWheel) ((View) object)
					.findViewById(R.id.progress_bar);
			progressBar.release();
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			imageView.setImageBitmap(null);
			container.removeView((View) object);
		}

		/**
		 * Asks ContactController whether it holds any of three source ids (the message creator for
		 * title, the group master for tag, the folder creator for title); only then does it show a
		 * popup with delete and save. Otherwise nothing appears.
		 */
		protected void showItemMenu(View view, final String id, final String tag,
				final String title) {
			AlbumDataModel albumDataModel = AlbumDataModel.getInstance(ImagePreviewActivity.this);
			
        	boolean isSelfInfo = (ContactController.getInstance(ImagePreviewActivity.this)
        			.containsSourceId(new String[] { albumDataModel.getMessageCreatorId(title), albumDataModel.getGroupMasterMemberId(tag), albumDataModel.getFolderCreatorId(title) }));
			
			final OperatePopup popup = new OperatePopup(ImagePreviewActivity.this, view);
            if (isSelfInfo){
            	popup.addOperateItem("\u5220\u9664", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	popup.dismiss();
        				// deleteImage takes (id, account, albumId), so tag is passed as the
        				// account and title as the album id.
        				deleteImage(id, tag, title);
                    }
                });
            	popup.addOperateItem("\u4fdd\u5b58", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	popup.dismiss();
                    	onNextClick(view);
                    }
                });
            	popup.show();
            }
        }
	}

	/**
	 * Called on the UI thread through LoadHandler; the view may be null once its page has been
	 * collected.
	 */
	public interface OnImageLoaderListener {
		public void onProgress(View view, int bytesRead, int totalBytes);

		public void onLoadComplete(View view, Bitmap bitmap);
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 */
	private LoadHandler handler = new LoadHandler();
	/**
	 * Both are only used for timing logs.
	 */
	private long loadStartTime = 0;
	private long uiDispatchTime = 0;

	/**
	 * Only MSG_PROGRESS and MSG_COMPLETE reach the listener; other codes fall to default.
	 */
	class LoadHandler extends Handler {

		public static final int MSG_START = 0x01;
		public static final int MSG_PROGRESS = 0x02;
		public static final int MSG_COMPLETE = 0x03;
		public static final int MSG_FAILED = 0x04;

		@Override
		public void handleMessage(Message msg) {
			int i = msg.what;
			int arg1 = msg.arg1;
			int arg2 = msg.arg2;

			// Every message comes from sendProgressMessage, which always sets obj to a
			// LoadRequest.
			LoadRequest request = (LoadRequest) msg.obj;
			switch (i) {
			case MSG_PROGRESS:
				if (request.listener != null && request.view != null) {
					request.listener.onProgress(request.view.get(), arg1, arg2);
				}
				break;
			case MSG_COMPLETE:
				if (request.listener != null && request.view != null) {
					request.listener.onLoadComplete(request.view.get(), request.bitmap);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Per-task state shared between a loader thread and the UI thread. The view is weak so a
	 * destroyed page can be collected, and tempBitmap weakly holds the thumbnail shown during a
	 * download. errorCode is 0 for none, 1 for a timeout, 2 for a failed connect and 3 for other
	 * IO errors.
	 */
	class LoadRequest {
		public WeakReference<View> view;
		public ImagePreviewData data;
		public WeakReference<Bitmap> tempBitmap;
		public OnImageLoaderListener listener;
		public int bytesRead;
		public int totalBytes;
		public Bitmap bitmap;
		public int errorCode;
	}

	/**
	 * Holds at most three decoded bitmaps with access order on, so get refreshes an entry. For
	 * example, put A, B, C, get A, then put D evicts B; evicted bitmaps are not recycled here.
	 */
	class BitmapCache {

		private static final int MAX_SIZE = 3;
		private LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(
				0, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > MAX_SIZE;
			}
		};

		public BitmapCache() {

		}

		public void put(String key, Bitmap bitmap) {
			synchronized (cache) {
				cache.put(key, bitmap);
			}
		}

		public Bitmap get(String key) {
			synchronized (cache) {
				return cache.get(key);
			}
		}

		public void remove(String key) {
			synchronized (cache) {
				cache.remove(key);
			}
		}

		/**
		 * Recycles every bitmap, empties the map and then drops it, so this instance must not be
		 * used afterwards.
		 */
		public void recycleAll() {
			synchronized (cache) {
				for (Bitmap bitmap : cache.values()) {
					if (bitmap != null) {
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				}
				cache.clear();
			}
			cache = null;
		}

		public boolean contains(String key) {
			synchronized (cache) {
				return cache.containsKey(key);
			}
		}
	}

	class ImageLoadTask implements Runnable {

		private LoadRequest request;

		/**
		 * Holds the page view weakly so a pending load does not keep a destroyed page alive.
		 */
		public ImageLoadTask(View view, ImagePreviewData data,
				OnImageLoaderListener listener) {
			request = new LoadRequest();
			request.view = new WeakReference<View>(view);
			request.data = data;
			request.listener = listener;
			request.errorCode = 0;
		}

		/**
		 * Resolves the cache key from name and description and stores it in data.url, then tries,
		 * in order: the bitmap cache, the cache file, the key as a local path, and finally a
		 * download shown over a name thumbnail. Every path ends in notifyLoadComplete on the UI
		 * thread.
		 */
		@Override
		public void run() {
			String uri = request.data.name;
			String description = request.data.description;
			if (!TextUtils.isEmpty(uri)) {
				File downFile = attachmentCache.getCacheFile(uri);
				if (downFile == null || !downFile.exists()) {
					if (!TextUtils.isEmpty(description)) {
						uri = description;
					}
				}
			} else {
				uri = description;
			}

			request.data.url = uri;

			// bitmap is in cache
			if (bitmapCache.contains(uri) && bitmapCache.get(uri) != null) {
				Log.d(TAG, "LoadTask bitmap is not null");
				notifyLoadComplete(true);
				return;
			}
			try {
				Bitmap bitmap = null;
				File file = attachmentCache.getCacheFile(uri);
				if (DEBUG) {
					Log.d(TAG, "file full path = " + file.getAbsolutePath());
				}
				if (file != null && file.exists()) {
					try {
						final Uri u = Uri.fromFile(file);
						bitmap = BitmapUtils.decodeSampledFile(u.getPath(),
								screenWidth, screenHeight);
					} catch (Exception e) {
						if (DEBUG) {
							Log.e(TAG, "e.getMessage() = " + e.getMessage());
						}
						// A cache file that fails to decode is deleted so a later attempt
						// downloads it again.
						file.delete();
					}

					if (DEBUG) {
						Log.d(TAG, "uri = " + uri + ", bitmap = " + bitmap);
					}
					if (bitmap != null) {
						bitmapCache.put(uri, bitmap);
						notifyLoadComplete(true);
						return;
					}
				} else {
					// load local bitmap source
					try {
						// The key is treated as a URI whose path is a local file; a decode failure
						// is only logged.
						Uri parse = Uri.parse(uri);
						String path = parse.getPath();
						bitmap = BitmapUtils.decodeSampledFile(path, screenWidth,
								screenHeight);
					} catch (Exception e) {
						if (DEBUG) {
							Log.d(TAG, "e.getMessage() = " + e.getMessage());
						}
					}
					if (DEBUG) {
						Log.d(TAG, "uri = " + uri + ", bitmap = " + bitmap);
					}

					if (bitmap != null) {
						bitmapCache.put(uri, bitmap);
						notifyLoadComplete(true);
						return;
					}
				}

				// Decodes name's path at full size as a placeholder; notifying with false shows it
				// but keeps the wheel visible.
				if (request.data.name != null) {
					Uri thumbnailUri = Uri.parse(request.data.name);
					String thumbPath = thumbnailUri.getPath();
					Bitmap tempBitmap = BitmapFactory.decodeFile(thumbPath);
					request.tempBitmap = new WeakReference<Bitmap>(tempBitmap);
					notifyLoadComplete(false);
				}

				// Downloads into the cache file for the resolved key, so the next load decodes it
				// from disk.
				bitmap = this.downloadBitmap(file, request);
				if (bitmap != null) {
					bitmapCache.put(uri, bitmap);
				} else {
					if (request.errorCode != 0) {
						sendProgressMessage(LoadHandler.MSG_START, request, 0, 0);
					}
				}
				if (DEBUG) {
					loadStartTime = SystemClock.elapsedRealtime();
				}
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of memeroy!!!");
			}

			// Shows whatever the cache now holds for the key, or else the thumbnail, and hides the
			// wheel.
			notifyLoadComplete(true);
		}

		private void sendProgressMessage(int what, LoadRequest request,
				int current, int total) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = request;
			msg.arg1 = current;
			msg.arg2 = total;
			handler.sendMessage(msg);
		}

		/**
		 * Downloads the description as fileId, with title as mailId, into file and decodes it. If
		 * the same description is already loading, it returns null at once. Before connecting, it
		 * installs a TLS socket factory with default managers as the process-wide default for
		 * HttpsURLConnection.
		 */
		private Bitmap downloadBitmap(File file, LoadRequest request) {
			if (file == null || request == null) {
				return null;
			}

			String uri = request.data.description;
			String mailName = request.data.title;
        	String accountId = ModelManager.getInstance(Email.instance).getAccountModel().getAccessToken();
			Bitmap bitmap = null;

			final int width = screenWidth;
			final int height = screenHeight;

			synchronized (loadingUris) {
				if (loadingUris.contains(uri)) {
					return bitmap;
				}
				loadingUris.add(uri);
			}

			request.bytesRead = 0;

			InputStream in = null;
			OutputStream out = null;
			HttpURLConnection connection = null;
			try {
				String requestUrl = buildRequestUrl(ApiUrls.getThumbnailMediumUrl(), accountId, mailName, uri, width, height);
				URL url = new URL(requestUrl);
				
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, null, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
			    connection.setInstanceFollowRedirects(true);
				// getResponseCode sends the request before the body stream is opened.
				Log.d(TAG,"response status = " +connection.getResponseCode());
                
				long startTime = SystemClock.elapsedRealtime();
			    in = connection.getInputStream();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				// A length of -1 means it is unknown, and the wheel ignores such progress.
				long contentLength = connection.getContentLength();
				request.totalBytes = (int) contentLength;
				int total = 0;
				while (true) {
					int readCount = in.read(buffer, 0, buffer.length);
					if (readCount == -1) {
						if (DEBUG) {
							long endTime = SystemClock.elapsedRealtime();
							long diff = endTime - startTime;
							Log.d(TAG, "write to disk elapse " + diff + "ms");
						}
						break;
					}

					request.bytesRead += readCount;
					total += readCount;
					// One message per chunk of up to 4096 bytes, so a 1 MB body sends at least 256
					// messages.
					if (request.listener != null) {
						sendProgressMessage(LoadHandler.MSG_PROGRESS,
								request, total, (int) contentLength);
					}
					out.write(buffer, 0, readCount);
				}

				in.close();
				out.close();
				connection.disconnect();

				if (DEBUG) {
					startTime = SystemClock.elapsedRealtime();
				}
				if (DEBUG) {
					startTime = SystemClock.elapsedRealtime();
				}
				// Decoding runs only after both streams are closed, so the file is complete on
				// disk.
				bitmap = BitmapUtils
						.decodeSampledFile(Uri.fromFile(file).getPath(), width,
								height);
				if (DEBUG) {
					long endTime = SystemClock.elapsedRealtime();
					long diff = endTime - startTime;
					Log.d(TAG, "process bitmap spend " + diff + "ms");
				}
			} catch (SocketTimeoutException e) {
				Log.d(TAG, "exception = " + e.getMessage());
				request.errorCode = 1;
				ImagePreviewActivity.this.showToast("\u7f51\u7edc\u8d85\u65f6,\u8bf7\u68c0\u67e5\u7f51\u7edc");
			} catch (ConnectTimeoutException e) {
				Log.d(TAG, "exception = " + e.getMessage());
				request.errorCode = 1;
				ImagePreviewActivity.this.showToast("\u7f51\u7edc\u8d85\u65f6,\u8bf7\u68c0\u67e5\u7f51\u7edc");
			} catch (ConnectException e) {
				Log.e(TAG, "exception = " + e.getMessage());
				request.errorCode = 2;
				ImagePreviewActivity.this.showToast("\u7f51\u7edc\u4e0d\u53ef\u8fbe\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
			} catch (IOException e) {
				Log.e(TAG, "exception = " + e.getMessage());
				request.errorCode = 3;
				ImagePreviewActivity.this.showToast("io\u5b58\u5728\u5f02\u5e38");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(in);
				closeQuietly(out);
				if (connection != null) {
					connection.disconnect();
				}
				// Clears the in-progress mark on every exit, so a failed URI can be tried again.
				synchronized (loadingUris) {
					loadingUris.remove(uri);
				}
			}
			
			long syncStart = SystemClock.elapsedRealtime();
			synchronized (loadingUris) {
				loadingUris.remove(uri);
			}
			long syncEnd = SystemClock.elapsedRealtime();
			if (DEBUG)
			Log.d(TAG,"synchronized spend time " + (syncEnd - syncStart) + "ms");
			if (request.listener != null) {
				// Sent whether or not the download succeeded, so the wheel is hidden in both
				// cases.
				sendProgressMessage(LoadHandler.MSG_COMPLETE, request, 100, 100);
			}
			return bitmap;
		}

		/**
		 * Close errors are ignored; closing streams that are already closed is harmless here.
		 */
		private void closeQuietly(Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}

		// Builds the download URL; the request data is passed as JSON.
		private String buildRequestUrl(String urlPrefix, String accountId,
				String mailId, String fileId, int width, int height) {
			// For example, {"mailId":m,"fileId":f,"extInfo":{"width":1080,"height":1845}},
			// appended as prefix?accesstoken=<token>&data=<json>.
			JSONObject json = new JSONObject();
			JSONObject extra = new JSONObject();
			try {
				extra.put("width", width);
				extra.put("height", height);
				json.put("mailId", mailId);
				json.put("fileId", fileId);
				json.put("extInfo", extra);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			StringBuilder builder = new StringBuilder(urlPrefix);
			builder.append("?");
			builder.append("accesstoken");
			builder.append("=");
			builder.append(accountId);
			builder.append("&");
			builder.append("data");
			builder.append("=");
			builder.append(json.toString());
			// The log line leaves out the access token.
			Log.d(TAG, "request url = " + urlPrefix + "?data=" + json.toString());
			return builder.toString();
		}

		/**
		 * Runs on the UI thread. It returns if the page view was collected, then reads the cache
		 * by data.url, falling back to the weak thumbnail on a miss. The wheel is hidden when a
		 * cached bitmap is found or ok is true, and the image is set even when null.
		 */
		public void notifyLoadComplete(final boolean ok){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					uiDispatchTime = SystemClock.elapsedRealtime();
					long diff = uiDispatchTime - loadStartTime;
					if (DEBUG) {
						Log.d(TAG, "non ui thread jmp to ui thread spend " + diff + "ms");
					}

					View view = request.view.get();
					if (view == null) {
						Log.d(TAG, "view is null, return");
						return;
					}

					String uri = request.data.url;
					
					Bitmap bitmap = null;
					try{
						// Once onDestroy has nulled bitmapCache or its map, this throws
						// NullPointerException; catching it swaps in an empty cache so late tasks
						// finish quietly.
						bitmap = bitmapCache.get(uri);
					}catch(NullPointerException e){
						//出现异常后重新初始化BitmapCache
						bitmapCache = new BitmapCache();
					}

					ImageView image = (ImageView) view.findViewById(R.id.image);
					ProgressWheel progressBar = (ProgressWheel) view
							.findViewById(R.id.progress_bar);
					Log.d(TAG, "load complete uri = " + uri
							+ ", bitmap = " + bitmap);
					if (bitmap == null) {
						if (request.tempBitmap != null) {
							bitmap = request.tempBitmap.get();
							Log.d(TAG, "load complete bitmap is null, use "
									+ "tmpBitmap, bitmap = " + bitmap);
						}
					} else {
						progressBar.setVisibility(View.GONE);
					}
					
					if (ok) {
						progressBar.setVisibility(View.GONE);
					}

					image.setImageBitmap(bitmap);
				}
			});
		}
	
	}
	
    /**
     * Starts the delete on a background task and then shows a progress dialog. Because
     * onPostExecute runs later on this same UI thread, progressDialog is assigned before the
     * result handler dismisses it.
     */
    private void deleteImage(final String id,final String account, String albumId) {
    	DeleteImageTask task = new DeleteImageTask(account,id, albumId);
    	if (Build.VERSION.SDK_INT <= 12) {
    		task.execute(new String[0]);
    	} else {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    	}
		progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		progressDialog.setTitleText("\u5220\u9664\u4e2d");
		progressDialog.show();
    }
    
    /**
     * Set by deleteImage and dismissed in DeleteImageTask.onDeleteResult.
     */
    private SweetAlertDialog progressDialog;
    
    /**
     * Loader threads call this, so the toast is posted to the UI thread.
     */
    private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ImagePreviewActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	class DeleteImageTask extends AsyncTask<String, Object, Boolean> {
		String account;
		String fileId;
		String albumId;
		public DeleteImageTask(String account,String id, String albumId) {
			super();
			this.account = account;
			this.fileId = id;
			this.albumId = albumId;
		}
        
        @Override
        protected Boolean doInBackground(String... params) {
        	return deleteOnServer(params);
        }
        
        /**
         * Looks up the account by mail name, builds an album request holding one file item for
         * fileId, and returns the album adapter's delete result.
         */
        protected Boolean deleteOnServer(String... params) {
        	Account accountInfo = ContactController.getInstance(ImagePreviewActivity.this).findAccountByMailName(account, true);
        	GroupSpaceAlbumAdapter albumAdapter = new GroupSpaceAlbumAdapter(ImagePreviewActivity.this,account);
        	AlbumRequestItem albumRequest = new AlbumRequestItem(account,albumId,accountInfo.getSourceId());
        	FileRequestItem fileRequestItem = new FileRequestItem(fileId);
        	ArrayList<FileRequestItem> filelists = new ArrayList<FileRequestItem> ();
        	filelists.add(fileRequestItem);
        	albumRequest.setFiles(filelists);
        	return albumAdapter.deleteAlbum(albumRequest, fileId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteResult(result);
        }

        /**
         * On success, shows a toast, broadcasts the group space action with type 4 and closes the
         * preview; on failure, shows a toast and stays open.
         */
        protected void onDeleteResult(Boolean result) {
        	super.onPostExecute(result);
        	progressDialog.dismiss();
        	if (result){
        		ToastHelper.show("\u5220\u9664\u6210\u529f");
            	Intent intent = new Intent("com.alibaba.aliedu.groupspace_receiver");
            	intent.putExtra("type", 4);
            	sendBroadcast(intent);
            	finish();
        	}else{
        		ToastHelper.show("\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5");
        	}
        }
	}
	
	class SaveImageTask extends AsyncTask<String, Object, String> {
		@Override
		protected String doInBackground(String... params) {
			return saveFile(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showSaveResult(result);
		}

		/**
		 * params holds the source path and then the destination; isNew tells the copy whether the
		 * destination existed before this save.
		 */
		protected String saveFile(String... params) {
			final String sourcePath = params[0];
			final String destPath = params[1];
			File destFile = new File(destPath);
			boolean isNew = !destFile.exists();
			File sourceFile = new File(sourcePath);
			return FileStorage.copyImageFile(ImagePreviewActivity.this, sourceFile, destFile,
					isNew);
		}

		/**
		 * An empty or null result means the copy failed; otherwise the returned path is appended
		 * to the success toast.
		 */
		protected void showSaveResult(String result) {
			super.onPostExecute(result);
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(ImagePreviewActivity.this, "\u4fdd\u5b58\u5931\u8d25", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ImagePreviewActivity.this, "\u5df2\u4fdd\u5b58\u81f3" + result, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
