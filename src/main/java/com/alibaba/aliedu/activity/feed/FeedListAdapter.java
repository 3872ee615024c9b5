/*
 * Binds ShortMessage rows to inflated row views, reusing each row's child views through a
 * ViewHolder kept on the view tag. Messages of content type 6 are parsed from mBodyJson: a
 * one-item imagetextItemList fills the single-article block, and a longer list fills the multi
 * block, where the first item gets a large block when it has a picture and every other item
 * becomes a small view in multiSub. Any other content type shows the not-supported row, whose
 * click starts a VersionCheckTask. Thumbnails go through loadThumbnail, which serves a cached
 * bitmap from ContactController or starts an asynchronous load, tagging the ImageView with the
 * request JSON so only its latest request may set it. The fields thumbnailKey and summary are
 * shared by all rows and are read by the click handlers at click time, which then launch
 * PublicAccountWebActvivity.
 */
package com.alibaba.aliedu.activity.feed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.BaseListAdapter;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedThumbnailRequestEntity;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.version.VersionCheckTask;
import com.alibaba.aliedu.windvane.PublicAccountWebActvivity;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedListAdapter extends BaseListAdapter<ShortMessage> {

    /**
     * Sizes in pixels are scaled by screen density. At density 2.0 the large thumbnail is
     * requested at 240 by 480 and the small icon at 96 by 96.
     */
    private int imageWidth = (int) (Email.getDensity() * 120);
    private int imageHeight = (int) (Email.getDensity() * 240);

    private int smallIconHeight = (int) (Email.getDensity() * 48);
    private int smallIconWidth = (int) (Email.getDensity() * 48);

    /**
     * Holds the request JSON of the last thumbnail shown. loadThumbnail sets it on a cache hit or
     * a finished load, and a single-article item without a picture clears it. Click handlers pass
     * it on as it stands when the click happens.
     */
    private String thumbnailKey;
    /**
     * Holds the last non-empty single-article summary that was bound. The multi-item click
     * handlers pass this shared value rather than one of their own.
     */
    private String summary;

    public FeedListAdapter(Activity activity, List<ShortMessage> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates the layout once and stores its child views in a ViewHolder on the
        // tag. A recycled row takes them back from the tag, so every visibility below must be set
        // on each bind, because the views keep the previous row's state.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_feed_list_item, null);

            holder.msgTime = (TextView) convertView.findViewById(R.id.msg_time);
            holder.singleMsg = (RelativeLayout) convertView.findViewById(R.id.single_msg);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.photoTip = (ImageView) convertView.findViewById(R.id.photo_tip);
            holder.summaryText = (TextView) convertView.findViewById(R.id.summary);
            holder.multiMsg = (LinearLayout) convertView.findViewById(R.id.multi_msg);
            holder.multiSub = (LinearLayout) convertView.findViewById(R.id.multi_sub);
            holder.firstTitle = (TextView) convertView.findViewById(R.id.first_title);
            holder.firstPhotoTip = (ImageView) convertView.findViewById(R.id.first_photo_tip);
            holder.notSupport = (TextView) convertView.findViewById(R.id.not_support);
            holder.firstMsg = (RelativeLayout) convertView.findViewById(R.id.first_msg);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ShortMessage message = items.get(position);

        // 设置时间
        if (null != message) {
            // Relative time text for mTimeStamp. A null result is shown as an empty string rather
            // than leaving the recycled row's old text.
            String timeText = TimeUtil.formatRelativeTime(activity, -1L,
                                  message.mTimeStamp, 1);
            holder.msgTime.setText(timeText == null ? "" : timeText);
        }

        if (message.mContentType == 6) {
            // All three blocks are hidden first, and the parsing below shows only the one that
            // fits. An empty body or an empty list leaves the row showing just its time.
            holder.notSupport.setVisibility(View.GONE);
            holder.singleMsg.setVisibility(View.GONE);
            holder.multiMsg.setVisibility(View.GONE);

            if (null != message && !TextUtils.isEmpty(message.mBodyJson)) {
                JSONObject root = null;
                try {
                    root = new JSONObject(message.mBodyJson);
                    JSONArray list = root.optJSONArray("imagetextItemList");

                    if (null != list && list.length() > 0) {

                        // One item uses the single-article block with its large thumbnail and
                        // summary; two or more use the multi block.
                        if (list.length() == 1) {
                            holder.singleMsg.setVisibility(View.VISIBLE);
                            holder.multiMsg.setVisibility(View.GONE);

                            JSONObject item1 = list.getJSONObject(0);
                            // getString throws when "title" is absent, and the catch below then
                            // hides the whole row. The optString calls return "" for
                            // absent keys, which the isEmpty checks treat as no summary or no
                            // picture.
                            final String title = item1.getString("title");
                            String picurl = item1.optString("picId");
                            Log.v("picurl", "picurl=" + picurl);
                            final String pageUrl = item1.optString("pageUrl");
                            final String summaryValue = item1.optString("summary");

                            holder.title.setText(title == null ? "未知标题" : title);

                            if(TextUtils.isEmpty(summaryValue)) {
                                holder.summaryText.setVisibility(View.GONE);
                            } else {
                                holder.summaryText.setVisibility(View.VISIBLE);
                                holder.summaryText.setText(summaryValue);
                                summary = summaryValue;
                            }

                            if(TextUtils.isEmpty(picurl)) {
                                holder.photoTip.setVisibility(View.GONE);
                                // With no picture, the shared key is reset. This row's click then
                                // passes no thumbnail unless another load sets the key before the
                                // click.
                                thumbnailKey = null;
                            } else {
                                holder.photoTip.setVisibility(View.VISIBLE);
                                FeedThumbnailRequestEntity requestEntity =
                                    new FeedThumbnailRequestEntity(message.mFromEmail, picurl, message.mServerId,
                                                                   imageWidth, imageHeight);

                                // loadThumbnail takes height before width, and the arguments here
                                // follow that order.
                                loadThumbnail(holder.photoTip, requestEntity, imageHeight, imageWidth);
                            }

                            holder.singleMsg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PublicAccountWebActvivity.launch(activity, pageUrl, title,
                                            thumbnailKey, summaryValue, message.mFromEmail, message.mFromName);
                                }
                            });
                        } else {
                            holder.singleMsg.setVisibility(View.GONE);
                            holder.multiMsg.setVisibility(View.VISIBLE);
                            // Small item views are rebuilt on every bind. Without clearing, a
                            // recycled row would keep the previous message's items and add these
                            // after them.
                            holder.multiSub.removeAllViews();

                            for(int j = 0; j < list.length(); j++) {

                                JSONObject item = list.getJSONObject(j);
                                final String title = item.getString("title");
                                final String picurl = item.optString("picId");
                                Log.v("picurl", "picurl=" + picurl);
                                final String pageUrl = item.optString("pageUrl");

                                // The first item gets the large first-article block only when it
                                // has a picId. Without one it is added as a small view with its
                                // icon hidden, and firstMsg stays hidden. For example, three items
                                // where the first has no picture give three small views.
                                if (j == 0) {

                                    if(TextUtils.isEmpty(picurl)) {
                                        holder.firstMsg.setVisibility(View.GONE);
                                        FeedThumbnailRequestEntity requestEntity =
                                            new FeedThumbnailRequestEntity(message.mFromEmail, picurl, message.mServerId,
                                                                           smallIconWidth, smallIconHeight);

                                        // The line flag shows the divider on every small view
                                        // except the last item's. With 3 items, j 0 and 1 pass
                                        // true and j 2 passes false.
                                        View itemView = createSmallItemView(requestEntity, title, picurl, j != list.length() -1, pageUrl, message);

                                        holder.multiSub.addView(itemView);
                                    } else {
                                        holder.firstMsg.setVisibility(View.VISIBLE);
                                        holder.firstTitle.setText(title == null ? "未知标题" : title);
                                        holder.firstPhotoTip.setVisibility(View.VISIBLE);
                                        FeedThumbnailRequestEntity requestEntity =
                                            new FeedThumbnailRequestEntity(message.mFromEmail, picurl, message.mServerId,
                                                                           imageWidth, imageHeight);

                                        loadThumbnail(holder.firstPhotoTip, requestEntity, imageHeight, imageWidth);

                                        holder.firstMsg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                PublicAccountWebActvivity.launch(activity, pageUrl, title,
                                                        thumbnailKey, summary, message.mFromEmail, message.mFromName);
                                            }
                                        });
                                    }

                                } else {
                                    FeedThumbnailRequestEntity requestEntity =
                                        new FeedThumbnailRequestEntity(message.mFromEmail, picurl, message.mServerId,
                                                                       smallIconWidth, smallIconHeight);

                                    View itemView = createSmallItemView(requestEntity, title, picurl, j != list.length() -1, pageUrl, message);

                                    holder.multiSub.addView(itemView);
                                }

                            }
                        }

                    }
                } catch (JSONException e) {
                    // A malformed body, or an item without a title, hides both blocks, so the row
                    // shows only its time.
                    e.printStackTrace();
                    holder.singleMsg.setVisibility(View.GONE);
                    holder.multiMsg.setVisibility(View.GONE);
                }
            }

        } else {
            //不支持的文件内容
            holder.notSupport.setVisibility(View.VISIBLE);
            holder.singleMsg.setVisibility(View.GONE);
            holder.multiMsg.setVisibility(View.GONE);

            // For a content type this adapter cannot render, clicking the notice starts a
            // VersionCheckTask.
            holder.notSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new VersionCheckTask(activity, true).execute();
                }
            });
        }

        return convertView;
    }

    /**
     * Inflates one small article row. The line flag shows or hides its divider, and an empty
     * picurl hides the icon; otherwise the icon loads at the small size. Its click launches the
     * page with this item's URL and title, but with the adapter's shared thumbnailKey and summary
     * at click time.
     */
    private View createSmallItemView(FeedThumbnailRequestEntity request, final String title, String picurl, boolean line, final String pageUrl, final ShortMessage message) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.edu_feed_list_item_small, null);

        View splitLine = itemView.findViewById(R.id.line);
        splitLine.setVisibility(line ? View.VISIBLE : View.GONE);

        TextView itemTitle = (TextView) itemView.findViewById(R.id.title);
        final ImageView iconTip = (ImageView) itemView.findViewById(R.id.icon_tip);
        itemTitle.setText(title == null ? "未知标题" : title);

        if(TextUtils.isEmpty(picurl)) {
            iconTip.setVisibility(View.GONE);
        } else {
            iconTip.setVisibility(View.VISIBLE);
            loadThumbnail(iconTip, request, smallIconHeight, smallIconWidth);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PublicAccountWebActvivity.launch(activity, pageUrl, title,
                        thumbnailKey, summary, message.mFromEmail, message.mFromName);
            }
        });

        return itemView;
    }

    /**
     * The request JSON serves as the cache key, the view tag and the thumbnailKey value. On a
     * cache hit the bitmap is set at once; otherwise a loading image is shown and the bitmap is
     * loaded asynchronously. The view is tagged before loading so the callback can tell whether
     * the view has since been rebound to another request, as happens when a row is recycled while
     * its image loads.
     */
    private void loadThumbnail(final ImageView imageView, FeedThumbnailRequestEntity request, int height, int width) {

        final String requestJson = request.ToJson();
        //缓存中有
        Bitmap bitmap = ContactController.getInstance(activity).getCachedBitmapBySize(requestJson, height, width);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setTag(requestJson);
            thumbnailKey = requestJson;
        } else {
            imageView.setImageResource(R.drawable.edu_default_feed_loading);
            imageView.setTag(requestJson);
            ContactController.getInstance(activity).loadBitmap(request.ToJson(), height, width, new OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap) {
                    // Views may only be touched on the UI thread, so the check and setting the
                    // bitmap are posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null bitmap, or a tag replaced by a later bind, leaves the view
                            // untouched, so a slow load for an old row never overwrites a newer
                            // image.
                            if (null == bitmap || imageView.getTag() == null ||
                                    !imageView.getTag().equals(requestJson)) {
                                return;
                            }
                            thumbnailKey = requestJson;
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }
    }

    /**
     * Child views of one row, found once at inflation and kept on the row's tag.
     */
    class ViewHolder {
        TextView msgTime;
        TextView title;
        RelativeLayout singleMsg;
        ImageView photoTip;
        TextView summaryText;
        LinearLayout multiMsg;
        LinearLayout multiSub;
        TextView firstTitle;
        ImageView firstPhotoTip;
        RelativeLayout firstMsg;
        TextView notSupport;
    }

}
