/*
 * Shows a message's image attachments as fixed-size thumbnails and opens an image preview when one
 * is tapped. getView reuses rows through a holder and tags each mask view with its attachment's
 * uri. It then asks the NotificationImageLoader from getInstance for the bitmap, showing a
 * placeholder until the listener delivers one. onItemClick turns the whole attachment list into
 * preview records and posts an image-preview event with the tapped position. setItemConfig must be
 * called before any row is drawn or tapped, because both paths read conversation and sender fields
 * from the config.
 */
package com.alibaba.aliedu.notification.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.ImagePreviewData;
import com.alibaba.aliedu.modle.ShortMessageAttachment;

import java.util.ArrayList;
import java.util.List;

public class ImageAttachmentAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String TAG = "HorizontalListAdapter";
    private NotificationImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Held by reference from the constructor; count, rows and preview records are all read from
     * this same list.
     */
    private List<ShortMessageAttachment> attachments;
    private Context context;
    /**
     * Null until setItemConfig is called; getView and buildPreviewList read it without a check.
     */
    private ImageAdapterConfig itemConfig;

    /**
     * Keeps the mask view of an inflated row, so recycled rows skip findViewById.
     */
    class ImageViewHolder {
        MaskImageLayout maskLayout;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.edu_notification_image_layout, null);
            vh = new ImageViewHolder();

            // Sizes come from dimension resources, so every thumbnail cell has the same pixel
            // width and height whatever the layout file declares.
            Context appContext = parent.getContext().getApplicationContext();
            int itemWidth = appContext.getResources().getDimensionPixelSize(R.dimen.edu_notification_img_layout_width);
            int itemHeight = appContext.getResources()
                .getDimensionPixelSize(R.dimen.edu_notification_img_height);

            // Inflating with a null parent can leave the params null, so new ones are made;
            // otherwise the existing ones are resized in place.
            ViewGroup.LayoutParams itemParams = convertView.getLayoutParams();
            if (itemParams == null) {
                convertView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            } else {
                itemParams.width = itemWidth;
                itemParams.height = itemHeight;
            }

            vh.maskLayout = (MaskImageLayout)convertView.findViewById(R.id.image_mask);
            convertView.setTag(vh);
        } else {
            vh = (ImageViewHolder)convertView.getTag();
        }

        final ShortMessageAttachment attach = attachments.get(position);
        String conversationId = itemConfig.conversationId;
        String attachmentId = attach.mAttachmentId;
        // Prefers the content uri and falls back to the attachment id, e.g. an attachment with no
        // content uri is keyed by its id alone.
        String uri = attach.mContentUri != null ? attach.mContentUri : attachmentId;
        final MaskImageLayout maskLayout = vh.maskLayout;
        // Records which attachment the view now shows; the load listener and onItemClick both read
        // this tag back.
        maskLayout.setTag(R.id.uri, uri);
        // loadImage may return a bitmap at once; otherwise the listener fills the view later if it
        // still shows the same uri.
        Bitmap bmp = imageLoader.loadImage(uri, conversationId, attachmentId, new NotificationImageLoader.OnImageLoaderListener() {

            @Override
            public void onProgress(String uri, int progress, int max) {
            }

            @Override
            public void onLoaded(String uri, Bitmap bitmap) {
                // the view may have been recycled for another uri meanwhile
                if (((String)maskLayout.getTag(R.id.uri)).equals(uri)) {
                    Log.d(TAG, "onFinishedImageLoader uri = " + uri + ", bitmap = " + bitmap);
                    if (bitmap != null) {
                        maskLayout.setImageBitmap(bitmap);
                    }

                } else {
                    Log.d(TAG, "not equal");
                }
            }

        });

        Log.d(TAG, "requst immeduately, uri = " + uri + ", bitmap = " + bmp);
        // Without a bitmap, a placeholder is set so a recycled row does not keep the previous
        // attachment's picture.
        if (bmp == null) {
            maskLayout.setImageResource(R.drawable.alm_downloaded_background_color);
        } else {
            maskLayout.setImageBitmap(bmp);
        }

        return convertView;
    }


    public ImageAttachmentAdapter(Context context, List<ShortMessageAttachment> attachments) {
        this.imageLoader = NotificationImageLoader.getInstance(context);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.attachments = attachments;
    }

    public void setItemConfig(ImageAdapterConfig config) {
        this.itemConfig = config;
    }


    /**
     * Values copied into every preview record: the conversation id as title, the role id as size,
     * and the sender name or self flag for the extra line.
     */
    static class ImageAdapterConfig {
        public String conversationId;
        public String senderName;
        public long roleId;
        public boolean fromSelf;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's uri; buildPreviewList returns at once when it is null, leaving the list
        // empty.
        String tag = (String)view.getTag(R.id.uri);

        ArrayList<ImagePreviewData> imageUrlList = new ArrayList<ImagePreviewData>();
        // Every attachment goes into the list, not just the tapped one, so the preview can start
        // at position and move through the rest.
        buildPreviewList(imageUrlList, tag, attachments);

        AliEduController.getInstance(view.getContext()).postEvent(AliEduController.EventType.OPEN_IMAGE_PREVIEW, position, imageUrlList);

    }

    /**
     * Appends one ImagePreviewData per attachment in list order and adds nothing if any argument
     * is null. Unlike getView, the url here prefers the attachment id and falls back to the
     * content uri.
     */
    private int buildPreviewList(List<ImagePreviewData> previewList, String uriStr, List<ShortMessageAttachment> infoList) {
        if (previewList == null
                || uriStr == null
                || infoList == null) {
            return -1;
        }
        final int n = infoList.size();
        for (int i = 0; i < n; i++) {
            ImagePreviewData data = new ImagePreviewData();
            ShortMessageAttachment info = infoList.get(i);
            String uri = info.mAttachmentId;
            if (uri == null) {
                uri = info.mContentUri;
            }
            
            data.description = info.mAttachmentId;
            data.title = itemConfig.conversationId;
            data.url = uri;
            data.name = info.mContentUri;
            data.size = itemConfig.roleId;
            // The self flag picks a fixed string; otherwise the sender name is formatted into the
            // other-sender template.
            if (itemConfig.fromSelf) {
                data.extra = context.getString(R.string.edu_from_self);
            } else {
                data.extra = String.format(context.getApplicationContext().getString(R.string.edu_from_other), itemConfig.senderName);
            }
            previewList.add(data);
        }
        return -1;
    }
}
