/*
 * Lists the people tied to a notification under sticky headers, one row per ReadPersonInfo,
 * grouped by its read label. getView fills a reused contact row with the person's name and hides
 * the selection mark. For the icon it sets a fixed group drawable when ContactController knows the
 * email, and otherwise asks ContactController to load a photo by email. getHeaderView and
 * getHeaderId both work from the same read label, so the sticky-header list can group consecutive
 * rows.
 */
package com.alibaba.aliedu.notification.detail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.activity.contacts.BaseListAdapter;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.notification.ReadPersonInfo;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NotificationSenderAdapter extends BaseListAdapter<ReadPersonInfo> implements
        StickyListHeadersAdapter {
    /**
     * One LayoutParams object shared by every row's divider, pinned to the bottom of the row.
     */
    RelativeLayout.LayoutParams lineParams;
    private ContactController contactController;
    private boolean compact;

    public NotificationSenderAdapter(Activity activity, ArrayList<ReadPersonInfo> items) {
        this(activity, items, false);
    }

    public NotificationSenderAdapter(Activity activity, ArrayList<ReadPersonInfo> items,
            boolean compact) {
        super(activity, items);
        contactController = ContactController.getInstance(activity);
        this.compact = compact;
        // The height is 0.5 times Email.density truncated to int, e.g. 1 pixel at density 2.0 and
        // also 1 pixel at density 3.0.
        lineParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int)(0.5 * Email.density));
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();

            convertView = activity.getLayoutInflater().inflate(R.layout.edu_contact_list_item, null);
            holder.icon = (ImageView)convertView.findViewById(R.id.item_icon);
            holder.title = (TextView)convertView.findViewById(R.id.item_title);
            holder.selection = (ImageView)convertView.findViewById(R.id.item_selection);
            holder.divider = convertView.findViewById(R.id.line);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder)convertView.getTag();
        }

        ReadPersonInfo notificationSender = items.get(position);
        // A null entry skips all binding for that row.
        if (notificationSender != null) {
            holder.title.setText(notificationSender.getName());
            if (ContactController.getInstance(activity)
                    .isKnownEmail(notificationSender.getEmail())) {
                holder.icon.setImageResource(R.drawable.edu_group_custom);
            } else {
                contactController.displayPhotoWithAnimation(holder.icon,
                        notificationSender.getEmail(), 40, -1);
            }
            // The contact row layout has a selection mark; this list never shows it.
            holder.selection.setVisibility(View.GONE);
            applyDividerMargin(position, holder.divider);
        }

        return convertView;
    }

    /**
     * Sets a left inset of 62 times Email.density, e.g. 124 pixels at density 2.0, whatever the
     * position. Since lineParams is shared, every divider holds the same object, so a change here
     * affects all rows.
     */
    private void applyDividerMargin(int position, View divider) {
        int leftMargin = (int)(62 * Email.density);
        lineParams.setMargins(leftMargin, 0, 0, 0);
        divider.setLayoutParams(lineParams);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.edu_notification_user_header, parent, false);
            holder.title = (TextView)convertView.findViewById(R.id.head_name);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder)convertView.getTag();
        }
        // The header shows the full read label, while getHeaderId compares only its first
        // character.
        String headerValue = items.get(position).getReadLabel();

        holder.title.setText(headerValue);
        return convertView;

    }

    @Override
    public long getHeaderId(int position) {
        // items are grouped by the first character of their label
        final String header = items.get(position).getReadLabel();
        // The id is the char code of the label's first character, e.g. a label starting with 'A'
        // gives 65. The label must be non-empty.
        return header.subSequence(0, 1).charAt(0);
    }

    class ItemHolder {
        private ImageView icon;
        private TextView title;
        private ImageView selection;
        private View divider;
    }

    class HeaderHolder {
        TextView title;
    }
}
