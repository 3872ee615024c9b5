/*
 * Binds each conversation to a list row that shows an avatar and a title, and lets callers swap
 * out the whole data set. getView builds a row and its holder only when no recycled view is passed
 * in; otherwise it reuses the holder stored in the view's tag. replaceData empties the shared item
 * list, refills it, and then asks the list to redraw.
 */
package com.alibaba.aliedu.activity.feed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.aliedu.activity.contacts.BaseListAdapter;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.view.ContactView;
import com.alibaba.aliedu.message.avatar.AvatarFactory;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;

import java.util.List;

/**
 * Feed会话列表适配器。
 */
public class FeedConversationAdapter extends BaseListAdapter<AbsConversation> {

    public FeedConversationAdapter(Activity activity, List<AbsConversation> items) {
        super(activity, items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        ConversationViewHolder holder;
        // Inflating and looking up child views happens once per row. Recycled rows carry their
        // holder in the tag, so the lookups are skipped.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.feed_contact_list, null);
            holder = new ConversationViewHolder();
            holder.contactView = (ContactView) convertView.findViewById(R.id.contact_view);
            holder.titleView = (TextView) convertView.findViewById(R.id.feed_title);
            convertView.setTag(holder);
        } else {
            holder = (ConversationViewHolder) convertView.getTag();
        }

        AbsConversation item = items.get(position);
        // A null entry leaves a recycled row showing whatever it displayed last.
        if (item != null) {
            // The avatar renderer is chosen from the conversation's type.
            AvatarFactory.getAvatar(item.getType()).showAvatar(context, holder.contactView, item);
            holder.titleView.setText(item.getTitle());
        }

        return convertView;
    }

    public void replaceData(List<AbsConversation> list) {
        items.clear();
        // A null list leaves the adapter empty instead of failing.
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps a row's two child views so findViewById runs only when the row is inflated.
     */
    private class ConversationViewHolder {
        public ContactView contactView;
        public TextView titleView;
    }

}
