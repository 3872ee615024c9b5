/*
 * Shows a swipeable guide with one page per GuideItem received in the intent, plus a row of index
 * dots when there is more than one page. Each page starts with a white placeholder and gets its
 * image from ContactController's preloaded images or from a background GuideImageTask. The task
 * stores the decoded bitmap in bitmapCache and then sets it on the view found in imageViewsByUrl
 * under the same trimmed URL. The enter button on the last page, or an empty list, ends the guide
 * through SetupUtil.onGuideFinished.
 */
package com.alibaba.aliedu.activity.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.BaseFragmentActivity;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.guide.ViewPagerAdapter;
import com.alibaba.aliedu.push.syncapi.entity.feed.GuideItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FeedGuideActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
    public static final String GUIDE_LIST_KEY = "guide_list";

    private ViewPager viewPager;
    private LinearLayout indexContainer;
    private ImageView[] indexDots;
    private List<View> pageViews = new ArrayList<View>();
    /**
     * Written on worker threads and read on the UI thread, so every access is guarded by
     * synchronizing on the map.
     */
    private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * Keyed by trimmed URL; if two pages share a URL, the later page replaces the earlier entry,
     * so only the later page receives the downloaded bitmap.
     */
    private HashMap<String, ImageView> imageViewsByUrl = new HashMap<String, ImageView>();
    private TextView enterButton;
    private ArrayList<GuideItem> guideItems;

    public static void start(Context context, ArrayList<GuideItem> guideItems) {
        Intent intent = new Intent(context, FeedGuideActivity.class);
        intent.putParcelableArrayListExtra(GUIDE_LIST_KEY, guideItems);
        // The new-task flag lets a context that is not an activity start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(FeedGuideActivity.class.getSimpleName());
        setContentView(R.layout.edu_feed_guide);
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);
        if (getIntent() != null) {
            guideItems = getIntent().getParcelableArrayListExtra(GUIDE_LIST_KEY);
        }
        // A missing or empty list still records the guide as finished before the activity closes.
        if (guideItems == null || guideItems.size() == 0){
            finish();
            finishGuide();
            return;
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indexContainer = (LinearLayout) findViewById(R.id.index_container);

        indexDots = new ImageView[guideItems.size()];
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View view;
        ImageView imageView = null;

        for (int i = 0; i < guideItems.size(); i++) {
            // Every page but the last uses the plain layout; with 3 items, indexes 0 and 1 are
            // plain and index 2 gets the enter button.
            if (i < guideItems.size() - 1) {
                view = LayoutInflater.from(this).inflate(R.layout.edu_feed_guide_view, null);
            }else {
                view = LayoutInflater.from(this).inflate(R.layout.edu_feed_guide_view_last, null);
                enterButton = (TextView) view.findViewById(R.id.tv_enter);
                enterButton.setOnClickListener(enterClickListener);
            }
            imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageResource(R.color.white);
            if (!TextUtils.isEmpty(guideItems.get(i).getUrl())){
                // The URL is trimmed before use, so the view map, the preload lookup and the
                // download all share the same key.
                String url = guideItems.get(i).getUrl().trim();
                imageViewsByUrl.put(url, imageView);
                final Bitmap bitmap = ContactController.getInstance(this).getPreloadedImage(url);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    GuideImageTask task = new GuideImageTask();
                    if (Build.VERSION.SDK_INT <= 12) {
                        task.execute(url);
                    } else {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    }
                }

            }

            // Dots are created only for two or more pages; with a single page, indexDots holds one
            // null slot.
            if (guideItems.size() > 1){
                ImageView dotView = new ImageView(this);
                // The dot's id equals its page index.
                dotView.setId(i);
                dotView.setLayoutParams(lp);
                dotView.setPadding(18, 0, 18, 0);
                // Dot 0 starts selected to match the pager's first page; onPageSelected moves the
                // mark later.
                dotView.setImageResource(i == 0 ? R.drawable.alm_point_select : R.drawable.alm_point_normal);
                indexContainer.addView(dotView);
                indexDots[i] = dotView;
            }
            pageViews.add(view);
        }
        viewPager.setAdapter(new ViewPagerAdapter(pageViews));
        viewPager.setOnPageChangeListener(this);
    }

    View.OnClickListener enterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishGuide();
        }
    };

    private void finishGuide(){
        SetupUtil.onGuideFinished(this);
        finish();
    }

    public void onPageScrollStateChanged(int arg0) {

    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Marks the dot at the selected index and resets all the others, so exactly one dot is
     * highlighted.
     */
    public void onPageSelected(int index) {
        if (indexDots != null){
            for (int i = 0; i < indexDots.length; i++) {
                if (index == i){
                    indexDots[i].setImageResource(R.drawable.alm_point_select);
                }else {
                    indexDots[i].setImageResource(R.drawable.alm_point_normal);
                }
            }
        }
    }


    class GuideImageTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(String url) {
            deliverBitmap(url);
        }

        /**
         * Runs on the worker thread. Only an HTTP 200 response is decoded, and only a bitmap that
         * decodes is cached; the URL is returned in every case, so a failure just leaves the
         * placeholder.
         */
        protected String downloadBitmap(String... urls) {
            HttpGet httpRequest = new HttpGet(urls[0]);
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(httpRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    InputStream inputStream = response.getEntity().getContent();
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bmp != null) {
                        synchronized (bitmapCache) {
                            bitmapCache.put(urls[0], bmp);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The client is created for this one request, so its connection manager is shut
                // down whether or not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            }
            return urls[0];
        }

        /**
         * 显示Bitmap 对象
         */
        protected void deliverBitmap(String url) {
            // Runs on the UI thread; a URL with no cached bitmap, because the download or decode
            // failed, changes nothing.
            super.onPostExecute(url);
            Bitmap bitmap;
            synchronized (bitmapCache) {
                bitmap = bitmapCache.get(url);
            }
            if (bitmap != null) {
                ImageView imageView = imageViewsByUrl.get(url);
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
