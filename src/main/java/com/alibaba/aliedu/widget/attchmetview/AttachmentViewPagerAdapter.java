/*
 * Supplies a ViewPager with one inflated ImageAttachmentItem page per image URI string. setImages
 * copies the strings and notifies the pager. instantiateItem parses a string as a Uri and looks
 * its bitmap up in BitmapCache under the Uri's string form; on a miss it decodes with
 * BitmapDecoder and stores the result. Photo taps on each page are forwarded to the listener given
 * to setOnImageTapListener. release empties and nulls the list and drops the context, so the pager
 * must not ask for items after it.
 */
package com.alibaba.aliedu.widget.attchmetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.photo.PhotoViewAttacher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AttachmentViewPagerAdapter extends PagerAdapter {
    public static final String TAG = "AttachmentViewPagerAdapter";

    private List<String> images;
    /**
     * Held weakly so the adapter does not keep the context alive; if it has been collected, decode
     * receives null from contextRef.get().
     */
    private WeakReference<Context> contextRef;

    private OnImageTapListener tapListener;

    public AttachmentViewPagerAdapter(Context context) {
        this.images = new ArrayList<String>();
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Copies each entry, so later changes to the caller's list do not reach the pager until
     * setImages is called again.
     */
    public void setImages(List<String> images) {
        this.images.clear();
        for (String image : images) {
            this.images.add(image);
        }
        notifyDataSetChanged();
    }

    public void setOnImageTapListener(OnImageTapListener listener) {
        this.tapListener = listener;
    }

    public void release() {
        if (images != null) {
            images.clear();
            images = null;
        }
        contextRef = null;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, because instantiateItem returns the same item it added
        // to the container.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageAttachmentItem item = (ImageAttachmentItem) View.inflate(container.getContext(),
                R.layout.alm_image_attachment_item_layout, null);

        Uri uri = Uri.parse(images.get(position));
        Bitmap bitmap = BitmapCache.get(uri.toString());
        if (bitmap == null) {
            bitmap = BitmapDecoder.decode(contextRef.get(), uri);
            // A failed decode returns null and that null is cached as an empty SoftReference; get
            // then yields null again, so the next instantiation of this page retries the decode.
            BitmapCache.put(uri.toString(), bitmap);
        }
        item.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                dispatchTap(view, x, y);
            }
        });
        // With a null bitmap the item keeps its progress bar visible instead of the image.
        item.setBitmap(bitmap);
        container.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return item;
    }

    private void dispatchTap(View view, float x, float y) {
        if (tapListener != null) {
            tapListener.onImageTap(view, x, y);
        }
    }

    public interface OnImageTapListener {
        void onImageTap(View view, float x, float y);
    }
}
