/*
 * Binds ShortMessage items to edu_service_list_item rows, each showing a relative time. Messages
 * with mMessageType 6 get the full card: date, sender avatar, name, subject and an HTML snippet.
 * Other types show a not-supported view whose tap starts a VersionCheckTask. When mBodyJson is
 * present, tapping the card fetches a web token off the UI thread, appends it as a token query
 * parameter, and opens the URL in WindvaneActivity. replaceAll and insertItems change the backing
 * list that the activity refreshes through.
 */
package com.alibaba.aliedu.activity.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.activity.contacts.BaseListAdapter;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.feed.FeedAboutActivity;
import com.alibaba.aliedu.chat.view.ContactView;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.push.syncapi.entity.feed.FeedThumbnailRequestEntity;
import com.alibaba.aliedu.util.TimeUtil;
import com.alibaba.aliedu.version.VersionCheckTask;
import com.alibaba.aliedu.windvane.WindvaneActivity;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShortMessageAdapter extends BaseListAdapter<ShortMessage> {
    public ShortMessageAdapter(Activity activity, List<ShortMessage> items) {
        super(activity, items);
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        ShortMessageViewHolder holder;
        if (null == convertView) {
            holder = new ShortMessageViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.edu_service_list_item, null);
            holder.sendView = convertView.findViewById(R.id.send_view);
            holder.detailView = convertView.findViewById(R.id.detailView);
            holder.msgTime = (TextView) convertView.findViewById(R.id.msg_time);
            holder.timeView = (TextView) convertView.findViewById(R.id.intime_tv);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.senderAvatar = (ContactView) convertView.findViewById(R.id.send_iv);
            holder.singleMsg = (RelativeLayout) convertView.findViewById(R.id.single_msg);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.summary = (TextView) convertView.findViewById(R.id.summary);
            holder.notSupported = (TextView) convertView.findViewById(R.id.not_support);
            convertView.setTag(holder);
        } else {
            holder = (ShortMessageViewHolder) convertView.getTag();
        }

        final ShortMessage message = this.items.get(index);
        if (null != message) {
            // A null result from formatRelativeTime becomes an empty string, so a recycled row
            // does not keep an earlier message's time.
            String str = TimeUtil.formatRelativeTime(activity, -1L, message.mTimeStamp, 1);
            if (null == str) {
                str = "";
            }
            holder.msgTime.setText(str);
        }

        if (message == null || message.mMessageType == 6) {
            holder.notSupported.setVisibility(View.GONE);
            holder.singleMsg.setVisibility(View.VISIBLE);

            // A new formatter is built on each bind and uses the default locale and time zone,
            // showing only month and day.
            SimpleDateFormat dateformat = new SimpleDateFormat("MM月dd日");
            String dateStr = dateformat.format(new Date(message.mTimeStamp));
            holder.timeView.setText(dateStr);
            String name = "";

            // 显示图标
            ContactController.getInstance(activity).displayPhoto(holder.senderAvatar, message.mFromEmail);
            // An empty snippet is cleared explicitly, since a recycled row may still show an
            // earlier summary. Otherwise the snippet is parsed as HTML before display.
            if (TextUtils.isEmpty(message.mSnippet)) {
                holder.summary.setText("");
            } else {
                holder.summary.setText(Html.fromHtml(message.mSnippet));
            }
            holder.title.setText(message.mSubject);

            name = message.mFromName;
            holder.nameView.setText(name);

            // Copied into a final local so the click listener can capture it; it is the URL opened
            // on tap.
            final String mBodyJson = message.mBodyJson;

            Log.d("aliedu", "page url: " + mBodyJson);
            // A tap on the sender area opens FeedAboutActivity with the message's sender name and
            // email.
            holder.sendView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = message.mFromName;
                    String email = message.mFromEmail;
                    FeedAboutActivity.start(getActivity(), name, email);
                }
            });

            // The detail view and the click handler depend on whether the message carries a page
            // URL.
            if (!TextUtils.isEmpty(mBodyJson)) {
                holder.detailView.setVisibility(View.VISIBLE);
                holder.singleMsg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Each tap starts a new android.os.AsyncTask. The token is fetched in
                        // doInBackground on a worker thread, and the page opens in onPostExecute
                        // on the UI thread.
                        new AsyncTask<Void, String, Map<String, Object>>() {

                            @Override
                            protected Map<String, Object> doInBackground(Void... params) {
                                return loadToken(params);
                            }

                            @Override
                            protected void onPostExecute(Map<String, Object> result) {
                                openPage(result);
                            }

                            protected Map<String, Object> loadToken(Void... params) {
                                return AliEduHttpUtils.getWebToken();
                            }

                            protected void openPage(Map<String, Object> result) {
                                String pageUrl = mBodyJson;
                                // A URL without '?' gets "?token=T" appended, and one that already
                                // has a query gets "&token=T". With no token the URL is opened
                                // unchanged.
                                String token = (String) result.get("webToken");
                                if (token != null) {
                                    if (pageUrl.contains("?")) {
                                        pageUrl += ("&token=" + token);
                                    } else {
                                        pageUrl += ("?token=" + token);
                                    }
                                }
                                WindvaneActivity.launch(
                                        getActivity(), 
                                        pageUrl, 
                                        message.mSubject, 
                                        true,
                                        null
                                        );
                            }
                        }.execute();

                    }
                });
            } else {
                holder.detailView.setVisibility(View.GONE);
                // An empty listener replaces any handler left from a recycled row that had a page
                // URL, so tapping this card does nothing.
                holder.singleMsg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        } else {

            holder.notSupported.setVisibility(View.VISIBLE);
            holder.singleMsg.setVisibility(View.GONE);
            holder.notSupported.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on the not-supported view starts a version check, with true passed to
                    // VersionCheckTask.
                    new VersionCheckTask(activity, true).execute();
                }
            });
        }

        return convertView;

    }

    /**
     * Shows a cached bitmap for the thumbnail's JSON key at once when one exists. Otherwise it
     * shows a loading drawable, tags the view with that same JSON, and asks ContactController to
     * load the bitmap at the given width and height.
     */
    private void bindThumbnail(final ImageView imageView, FeedThumbnailRequestEntity thumbnailEntity, final int width,
            final int height) {
        final String json = thumbnailEntity.ToJson();
        Bitmap bitmap = ContactController.getInstance(activity).getCachedBitmapBySize(json, width, height);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.edu_default_feed_loading);
            imageView.setTag(json);
            ContactController.getInstance(activity).loadBitmap(thumbnailEntity.ToJson(),
                    width, height, new OnBitmapLoadedListener() {

                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap) {
                            if (bitmap != null) {
                                // The tag check drops the result if the view has since been
                                // re-tagged for another thumbnail, so a late load cannot overwrite
                                // a recycled view.
                                if ((imageView.getTag() != null) && imageView.getTag().equals(json)) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            }
                        }
                    });
        }
    }

    class ShortMessageViewHolder {
        View sendView;
        View detailView;
        TextView msgTime;
        TextView timeView;
        TextView nameView;
        ContactView senderAvatar;
        RelativeLayout singleMsg;
        TextView title;
        TextView summary;
        TextView notSupported;
    }

    /**
     * Does nothing, not even a redraw, when the adapter has no list. Passing the adapter's own
     * list would empty it before addAll, so callers pass a copy, as refreshMessages does.
     */
    public void replaceAll(List<ShortMessage> items) {
        if (this.items != null) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Creates the list if needed and inserts at index, which must lie between 0 and the current
     * size. It holds the list's lock only for the insert and does not call notifyDataSetChanged,
     * so the caller must do that for the rows to redraw.
     */
    public void insertItems(int index, List<ShortMessage> messages) {
        if (this.items == null) {
            this.items = new ArrayList<ShortMessage>();
        }
        synchronized (this.items) {
            if (messages != null && messages.size() > 0) {
                this.items.addAll(index, messages);
            }
        }
    }
}
