package com.alibaba.aliedu.contacts.controller;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.common.AvatarBitmapFactory;
import com.alibaba.aliedu.contacts.common.ContactHttpHelper;
import com.alibaba.aliedu.contacts.common.ContactsApiConstants;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.contacts.model.PhotoGetModel;
import com.alibaba.aliedu.util.LogUtil;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.OnBitmapLoadedListener;
import com.novoda.imageloader.core.model.ImageTagFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Loads contact photos, album covers and composite group avatars through the shared ImageManager,
 * and downloads or preloads raw images on its own thread pool.
 */
public class ContactController implements Runnable {
    /**
     * Downloads and preloads each run on a thread from this cached pool, never on the caller's
     * thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Entries can vanish once no strong reference to their URL string remains, so a preloaded
     * image is not guaranteed to be found later.
     */
    private WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();
    private int pendingCount = 0;

    private static final String TAG = "ContactController";
    private Context context;
    private ImageManager imageManager;
    private ImageTagFactory imageTagFactory;

    private static final String DOMAIN_KEY_PREF = "sp_domain_key";
    public static final int MAX_RETRY_COUNT = 5;
    private int pendingCount2 ;
    private Uri contactUri;

    public static final int MAX_BATCH_SIZE = 40;

    static class PrioritizedTask implements Comparable {
        public com.alibaba.aliedu.contacts.controller.ContactControllerCallback parent;
        public String key;
        public Runnable task;
        /**
         * Taken from a counter shared by all tasks when the task is created, which gives first-in,
         * first-out order among equal priorities.
         */
        int sequence = ContactController.sequenceCounter.getAndIncrement();
        boolean highPriority;

        @Override
        public int compareTo(Object another) {
            return comparePriority((PrioritizedTask)another);
        }

        /**
         * High priority sorts before normal priority. Within the same priority the task created
         * earlier, with the smaller sequence, comes first.
         */
        public int comparePriority(PrioritizedTask another) {
            return
                    another.highPriority && !highPriority ? 1 :
                    !another.highPriority && highPriority ? -1 :
                    (sequence - another.sequence);
        }
    }

    public void downloadAvatar(final String url, final ImageView imageView,
                               final ContactControllerCallback callback){
        executor.execute(new Runnable() {
            public void run() {
                // The requested photo edge is 60 dp in pixels, e.g. 120 at density 2.0.
                RequestParams requestParams = ContactHttpHelper.buildParams(new PhotoGetModel(url, (int) (60 * Email.getDensity())).ToJson());
                Header[] headers = new Header[1];
                headers[0] = new BasicHeader("Content-Type", "image/jpeg");

                ContactHttpHelper.request(context, requestParams,
                        ContactsApiConstants.getApiBaseUrl()
                        + "/v1/avatar", headers, new BinaryHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, byte[] binaryData) {
                                super.onSuccess(statusCode, binaryData);
                                // Only status 200 reaches the callbacks; other success codes are
                                // dropped silently.
                                if (statusCode == HttpStatus.SC_OK) {
                                    for (ContactControllerCallback listener : asListenerSet(callback)) {
                                        listener.showPhoto(binaryData);
                                    }
                                }

                            }

                            @Override
                            public void onFailure(Throwable error) {
                                Log.v("response_error", "response_error=" + error);
                                // Only status codes accepted by isRetryStatus lead to a token
                                // refresh and a repeat download; other failures end here.
                                if (isRetryStatus(getHttpStatusCode(error))) {
                                    refreshToken2(new RefreshTokenListener() {
                                        @Override
                                        public void onTokenRefreshed(boolean isSuccess) {
                                            // Retries only if the refresh succeeded. The retry
                                            // goes through downloadAvatar again, so it is queued
                                            // on the executor as a new request.
                                            if(isSuccess)
                                                downloadAvatar(url, imageView, callback);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, byte[] binaryData) {
                                Log.v("response_error", "response_binaryData=" + binaryData);
                                if (isRetryStatus(getHttpStatusCode(error))) {
                                    refreshToken2(new RefreshTokenListener() {
                                        @Override
                                        public void onTokenRefreshed(boolean isSuccess) {
                                            if(isSuccess)
                                                downloadAvatar(url, imageView, callback);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                Log.v("response_error", "response_content=" + content);
                                // Unlike the other two failure overloads, this one refreshes the
                                // token for any error without checking isRetryStatus.
                                refreshToken2(new RefreshTokenListener() {
                                    @Override
                                    public void onTokenRefreshed(boolean isSuccess) {
                                        if(isSuccess)
                                            downloadAvatar(url, imageView, callback);
                                        
                                    }
                                });
                                
                            }
                        });

            }
        });
    }

    public void preloadImage(final String url) {
        // Skipped only when a non-null bitmap is already cached for this URL.
        if (!bitmapCache.containsKey(url) || bitmapCache.get(url) == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    HttpGet request = new HttpGet(url);
                    HttpClient client = new DefaultHttpClient();
                    try {
                        HttpResponse response = client.execute(request);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            InputStream content = response.getEntity().getContent();
                            Bitmap bitmap = BitmapFactory.decodeStream(content);
                            content.close();
                            if (bitmap != null) {
                                Log.v("imageurl", "imageurl init url=" + url);
                                // Stored only on status 200 and a successful decode. An
                                // IOException or an undecodable body leaves the cache unchanged,
                                // so a later preloadImage downloads again.
                                bitmapCache.put(url, bitmap);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns null when no bitmap is cached, including while a preload for this URL is still
     * running.
     */
    public Bitmap getPreloadedImage(String url) {
        Log.v("imageurl", "imageurl get url=" + url);
        Bitmap bitmap;
        if (bitmapCache.containsKey(url)) {
            Log.v("imageurl", "imageurl get contain url=" + url);
            bitmap = bitmapCache.get(url);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Shows the photo at MAX_BATCH_SIZE (40) dp with no animation (-1).
     */
    public void displayPhoto(ImageView imageView, String key) {
        displayPhotoWithAnimation(imageView, key, MAX_BATCH_SIZE, -1);
    }

    public void displayPhotoWithKey(ImageView imageView, String key, String filePath) {
        loadPhotoIntoView(imageView, key, filePath, MAX_BATCH_SIZE, -1);
    }

    public void displayPhotoWithFlag(ImageView imageView, String key, String filePath, int imageSize,
            boolean needCut) {
        loadPhotoIntoView(imageView, key, filePath, imageSize, -1);
    }

    public void displayPhotoSized(ImageView imageView, String key, String filePath, int imageSize) {
        loadPhotoIntoView(imageView, key, filePath, MAX_BATCH_SIZE, imageSize);
    }

    public void displayPhotoWithSize(ImageView imageView, String key, int imageSize) {
        displayPhotoWithAnimation(imageView, key, imageSize, -1);
    }

    public void displayPhotoWithAnimation(ImageView imageView, String key, int imageSize,
            int animationType) {
        loadPhotoIntoView(imageView, key, null, imageSize, animationType);
    }

    public void loadPhotoIntoView(ImageView imageView, String key, String filePath, int imageSize,
            int animationType) {

        // With an empty or null key nothing is loaded, and the view keeps its current image and
        // tag.
        if (!TextUtils.isEmpty(key)) {
            // Converts dp to pixels, e.g. 40 at density 1.5 gives 60.
            int size = (int)(imageSize*Email.getDensity());
            // imageTagFactory is shared. Every setting is applied before build, so this call does
            // not inherit values from earlier calls.
            imageTagFactory.setHeight(size);
            imageTagFactory.setWidth(size);
            imageTagFactory.setAnimation(animationType);
            imageTagFactory.setDefaultImageResId(R.drawable.edu_default_photo);
            imageTagFactory.setErrorImageId(R.drawable.edu_default_photo);
            // The loader reads its request from the view's tag, so the tag must be set before
            // load.
            imageView.setTag(imageTagFactory.build(ContactsApiConstants.getAvatarUrl(), key, context));
            imageManager.getLoader().load(imageView);
        } 
    }

    /**
     * Builds a group avatar and hands it to loadedListener, possibly several times as member
     * photos arrive. A null listener makes this do nothing.
     */
    public void getGroupAvatarByEmail(final String email, final OnBitmapLoadedListener loadedListener, final boolean messageClass){
        if(loadedListener != null){
            try {
                int memberSize = 5;
                // Composite edge in pixels is 40 dp times the screen density, e.g. 80 at density
                // 2.0. The same size is used for every cache get and put below.
                final int loadSize = (int)(Email.screenDensity * MAX_BATCH_SIZE);

                final GroupViewModel group = getGroupByEmail(email, false);
                // Group type 2 is never served from this cache. Its icon depends on messageClass,
                // but the entry is keyed only by the email, so it is decoded and stored again on
                // every call.
                if(imageManager.getCacheManager().get(null, email, loadSize, loadSize) != null
                        && group.getGroupType() != 2){
                    loadedListener.onBitmapLoaded(imageManager.getCacheManager().get(null, email, loadSize, loadSize));
                }else if(group == null){
                    // Reached when the cache has no entry and no group is found; the listener is
                    // given null.
                    loadedListener.onBitmapLoaded(null);
                }else{
                    Bitmap bitmap;
                    int flag ;
                    // Fixed icon for type 2; messageClass picks between the message and contact
                    // drawables.
                    if(group.getGroupType() == 2){// fixed class icon
                        flag = pendingCount++ % 2;

                        if(messageClass){
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.message_class);
                        }else{
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_class);
                        }
                        imageManager.getCacheManager().put(null, email, bitmap, loadSize, loadSize);
                        loadedListener.onBitmapLoaded(bitmap);

                    }
                    // Type 1 is drawn from the group title and cached under the email at loadSize.
                    if(group.getGroupType() == 1){// avatar drawn from the group title

                        bitmap = AvatarBitmapFactory.createLetterAvatar(context, group.getTitle(), loadSize);
                        imageManager.getCacheManager().put(null, email, bitmap, loadSize, loadSize);
                        loadedListener.onBitmapLoaded(bitmap);

                    }else if(group.getGroupType() == 4){// avatar composed of the members' photos
                        if(imageManager.getCacheManager().get(null, email, loadSize, loadSize) != null){
                            loadedListener.onBitmapLoaded(imageManager.getCacheManager().get(null, email, loadSize, loadSize));
                        }else{
                            // Up to memberSize addresses are requested, and the count returned
                            // selects the layout below.
                            final ArrayList<String> allEmails = getTopGroupEmails(group.getId(), memberSize);

                            // Blank square of loadSize pixels per side. Every placeholder and
                            // photo is drawn into this one bitmap, which is what the listener and
                            // the cache receive.
                            final Bitmap finalBitmap  = Bitmap.createBitmap(loadSize, loadSize, Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(finalBitmap);
                            if(allEmails.size() >= memberSize){
                                //加载默认的5个照片的图片
                                final Bitmap defaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edu_photo_default_small3);
                                final int bitmapsize = defaultbitmap.getWidth();
                                Log.v("bitmapsize", "bitmapsize width=" + defaultbitmap.getWidth() + " height=" + defaultbitmap.getHeight());
                                // Five-slot layout: top centre, left and right at 40% of the free
                                // height, and bottom at 25% and 75% of the free width. With
                                // loadSize 80 and a 30-pixel tile the free space is 50, so the top
                                // tile sits at x=25, the side tiles at y=20, and the bottom tiles
                                // at x=12 and x=37 with y=50.
                                canvas.drawBitmap(defaultbitmap, (loadSize - bitmapsize)/2, 0, null);
                                canvas.drawBitmap(defaultbitmap, 0, (int)((loadSize - bitmapsize) * 0.4), null);

                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, (int)((loadSize - bitmapsize) * 0.4), null);
                                canvas.drawBitmap(defaultbitmap, (int)((loadSize - bitmapsize) * 0.25), loadSize - bitmapsize, null);
                                canvas.drawBitmap(defaultbitmap, (int)((loadSize - bitmapsize) * 0.75), loadSize - bitmapsize, null);
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                // The listener first gets the composite with placeholders only. It
                                // gets the same finalBitmap again after each member photo is
                                // drawn, so it can be called up to six times and must redraw each
                                // time. This placeholder-only version is not cached; the entry is
                                // written only after a member photo arrives.
                                loadedListener.onBitmapLoaded(finalBitmap);

                                // Member i's photo is drawn over the placeholder in slot i above,
                                // so the order of allEmails decides who appears where.
                                loadBitmap(allEmails.get(0), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        // Scaled so its width equals the placeholder tile width.
                                        // The height uses the same factor, so a non-square photo
                                        // can reach past the tile edge.
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, (loadSize - bitmapsize)/2, 0, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                               loadBitmap(allEmails.get(1), 20,  new OnBitmapLoadedListener() {
                                   @Override
                                   public void onBitmapLoaded(Bitmap bitmap) {
                                       Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                       canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, 0, (int)((loadSize - bitmapsize) * 0.4),null);
                                       canvas.save(Canvas.ALL_SAVE_FLAG);
                                       canvas.restore();
                                       loadedListener.onBitmapLoaded(finalBitmap);
                                       if(finalBitmap != null)
                                           imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                   }
                               });
                               loadBitmap(allEmails.get(2),20, new OnBitmapLoadedListener() {
                                   @Override
                                   public void onBitmapLoaded(Bitmap bitmap) {
                                       Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                       canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, loadSize-bitmapsize, (int)((loadSize - bitmapsize) * 0.4), null);
                                       canvas.save(Canvas.ALL_SAVE_FLAG);
                                       canvas.restore();
                                       loadedListener.onBitmapLoaded(finalBitmap);
                                       if(finalBitmap != null)
                                           imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                   }
                               });
                                loadBitmap(allEmails.get(3), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, (int)((loadSize-bitmapsize) * 0.25), loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(4), 20,new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, (int)((loadSize -bitmapsize)* 0.75), loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                            }else if(allEmails.size() == 4){
                                final Bitmap defaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edu_photo_default_small2);
                                final int bitmapsize = defaultbitmap.getWidth();
                                Log.v("bitmapsize", "bitmapsize width=" + defaultbitmap.getWidth() + " height=" + defaultbitmap.getHeight());

                                // Four corners, each tile flush with the edges. With loadSize 80
                                // and a 30-pixel tile the far tiles start at 50.
                                canvas.drawBitmap(defaultbitmap, 0, 0, null);
                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, 0, null);
                                canvas.drawBitmap(defaultbitmap, 0, loadSize - bitmapsize, null);
                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                loadedListener.onBitmapLoaded(finalBitmap);
                                loadBitmap(allEmails.get(0), 20,  new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        // In the four-member layout photos are drawn as delivered,
                                        // without scaleBitmap2, with their top-left corner on the
                                        // placeholder's top-left corner.
                                        canvas.drawBitmap(bitmap == null ? defaultbitmap : bitmap, 0, 0, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(1), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        canvas.drawBitmap(bitmap == null ? defaultbitmap : bitmap, loadSize - bitmapsize, 0, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(2), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        canvas.drawBitmap(bitmap == null ? defaultbitmap : bitmap, 0, loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(3), 20, new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        canvas.drawBitmap(bitmap == null ? defaultbitmap : bitmap, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                            }else if(allEmails.size() == 2){
                                final Bitmap defaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edu_photo_default_small);
                                final int bitmapsize = defaultbitmap.getWidth();
                                Log.v("bitmapsize", "bitmapsize width=" + defaultbitmap.getWidth() + " height=" + defaultbitmap.getHeight());

                                // Two members go on the diagonal, top-left and bottom-right.
                                canvas.drawBitmap(defaultbitmap, 0, 0, null);
                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                loadedListener.onBitmapLoaded(finalBitmap);

                                // The two- and three-member layouts pass MAX_BATCH_SIZE to
                                // loadBitmap, while the four- and five-member layouts pass 20.
                                loadBitmap(allEmails.get(0), MAX_BATCH_SIZE,  new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, 0, 0, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                                loadBitmap(allEmails.get(1), MAX_BATCH_SIZE,   new OnBitmapLoadedListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                        Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                        canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                        canvas.save(Canvas.ALL_SAVE_FLAG);
                                        canvas.restore();
                                        loadedListener.onBitmapLoaded(finalBitmap);
                                        if(finalBitmap != null)
                                            imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                    }
                                });
                            }else{// remaining sizes: only three members get their photos loaded
                                // This branch covers every size other than 2, 4 and five or more.
                                // Three placeholders are always drawn, but photos are loaded only
                                // for exactly three members. With zero or one member the listener
                                // gets the placeholders once and nothing is cached.
                                final Bitmap defaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.edu_photo_default_small);
                                final int bitmapsize = defaultbitmap.getWidth();
                                Log.v("bitmapsize", "bitmapsize width=" + defaultbitmap.getWidth() + " height=" + defaultbitmap.getHeight());

                                canvas.drawBitmap(defaultbitmap, 0, loadSize - bitmapsize, null);
                                canvas.drawBitmap(defaultbitmap, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                canvas.drawBitmap(defaultbitmap, (loadSize- bitmapsize) / 2, 0, null);
                                canvas.save(Canvas.ALL_SAVE_FLAG);
                                canvas.restore();
                                loadedListener.onBitmapLoaded(finalBitmap);
                                if(allEmails.size() == 3){
                                    loadBitmap(allEmails.get(0), MAX_BATCH_SIZE,  new OnBitmapLoadedListener() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                            canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, 0, loadSize - bitmapsize, null);
                                            canvas.save(Canvas.ALL_SAVE_FLAG);
                                            canvas.restore();
                                            loadedListener.onBitmapLoaded(finalBitmap);
                                            if(finalBitmap != null)
                                                imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                        }
                                    });
                                    loadBitmap(allEmails.get(1), MAX_BATCH_SIZE,   new OnBitmapLoadedListener() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                            canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, loadSize - bitmapsize, loadSize - bitmapsize, null);
                                            canvas.save(Canvas.ALL_SAVE_FLAG);
                                            canvas.restore();
                                            loadedListener.onBitmapLoaded(finalBitmap);
                                            if(finalBitmap != null)
                                                imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                        }
                                    });
                                    loadBitmap(allEmails.get(2),MAX_BATCH_SIZE,   new OnBitmapLoadedListener() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap) {
                                            Bitmap bitmap1 = scaleBitmap2(bitmap, bitmap.getWidth(), (int)(bitmapsize));
                                            canvas.drawBitmap(bitmap1 == null ? defaultbitmap : bitmap1, (loadSize- bitmapsize) / 2, 0, null);
                                            canvas.save(Canvas.ALL_SAVE_FLAG);
                                            canvas.restore();
                                            loadedListener.onBitmapLoaded(finalBitmap);
                                            if(finalBitmap != null)
                                                imageManager.getCacheManager().put(null, email, finalBitmap, loadSize, loadSize);

                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Any exception raised while building is logged with the email and not rethrown.
                LogUtil.log(TAG, "getGroupAvatarByEmail email=" + email + " exception=" + e.toString());
            }
        }
    }

    /**
     * Scales both axes by physicsWidth / width, which keeps the aspect ratio. For example, a
     * 60-pixel photo fitted to a 30-pixel tile is scaled by 0.5. Filtering is on for smoother
     * output.
     */
    private Bitmap scaleBitmap2(Bitmap bitmap, float width, float physicsWidth) {
        Matrix matrix = new Matrix();

        float scaleWidth = (physicsWidth / width);
        matrix.postScale(scaleWidth, scaleWidth);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
    }

    /**
     * The key goes in the first slot with null in the second. The group avatars above are stored
     * the other way round, with null first and the email second.
     */
    public Bitmap getCachedBitmapBySize(String key,int width,int height){
        return imageManager.getCacheManager().get(key,null,width, height);
    }

    /**
     * The listener is set on the shared ImageManager rather than passed with the request.
     */
    public void loadBitmap(String key,int width,int height,OnBitmapLoadedListener loadedListener){
        imageManager.setOnBitmapLoadedListener(loadedListener);
        imageManager.getLoader().getBitmap(key, width, height);
    }

    /**
     * Unlike loadPhotoIntoView there is no empty-key check. The animation is not set, so the one
     * last set on the shared imageTagFactory applies.
     */
    public void displayAlbumCover(ImageView imageView, String key,int imageSize) {
        int size = (int)(imageSize*Email.getDensity());
        imageTagFactory.setHeight(size);
        imageTagFactory.setWidth(size);
        imageTagFactory.setDefaultImageResId(R.drawable.edu_album_default);
        imageTagFactory.setErrorImageId(R.drawable.edu_album_default);
        // The key doubles as the base URL here.
        imageView.setTag(imageTagFactory.build(key, key, context));
        imageManager.getLoader().load(imageView);
    }

    public void loadBitmap(String key, OnBitmapLoadedListener loadedListener) {
        loadBitmap(key, MAX_BATCH_SIZE, loadedListener);
    }

    /**
     * Reports whether the token refresh succeeded; the avatar download is repeated only on true.
     */
    public interface RefreshTokenListener{
        public void onTokenRefreshed(boolean success);
    }
}
