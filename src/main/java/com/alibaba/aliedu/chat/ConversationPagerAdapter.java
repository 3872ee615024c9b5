/*
 * Shows conversations as list rows with avatar, title, description and relative time, using a view
 * holder cached in each row's tag. setConversations replaces the whole list and refreshes it,
 * while addConversation appends without refreshing. getView inflates or reuses a row and resets
 * the avatar to a default picture before ContactController loads the photo for the conversation's
 * recipient email. For a null conversation it returns the row unchanged.
 */
package com.alibaba.aliedu.chat;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.view.ContactView;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class ConversationPagerAdapter extends BaseAdapter {
    private final static String TAG = "ChatPagerAdapter";
    private ArrayList<AbsConversation> conversations = new ArrayList<AbsConversation>();

    /**
     * Does not call notifyDataSetChanged, so the new row appears only after a later refresh or
     * setConversations.
     */
    public void addConversation(final AbsConversation conversation) {
        conversations.add(conversation);
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen. Passing null just empties the list.
     */
    public void setConversations(final List<AbsConversation> conversations) {
        this.conversations.clear();
        if (conversations != null) {
            this.conversations.addAll(conversations);
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the row's child views, stored as the row's tag so each bind skips findViewById.
     */
    private class ViewHolder {
        public ContactView avatarView;
        public TextView senderView;
        public TextView contentView;
        public TextView timeView;
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when items are inserted or removed ahead of a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder viewHolder = null;
        View view = convertView;
        if (view == null) {
            view = View.inflate(context, R.layout.edu_chat_pager_item, null);
            viewHolder = new ViewHolder();
            viewHolder.avatarView = (ContactView) view.findViewById(R.id.contact_view);
            viewHolder.senderView = (TextView) view.findViewById(R.id.sender);
            viewHolder.contentView = (TextView) view.findViewById(R.id.content);
            viewHolder.timeView = (TextView) view.findViewById(R.id.time);
            view.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder in the tag, set when it was first
            // inflated.
            viewHolder = (ViewHolder) view.getTag();
        }

        Context applicationContext = context.getApplicationContext();
        AbsConversation conversation = conversations.get(position);
        if (conversation == null) {
            // The row keeps whatever a previous conversation put in it, because none of its fields
            // are reset.
            Log.d(TAG, "ChatPagerAdapter find empty conversation, so return");
        } else {
            String email = conversation.getToEmail();
            // The default picture is set first, so a recycled row does not keep showing the
            // previous contact's photo until displayPhoto sets a new one.
            viewHolder.avatarView.setImageResource(R.drawable.edu_default_photo);
            ContactController.getInstance(applicationContext).displayPhoto(viewHolder.avatarView, email);
            viewHolder.senderView.setText(conversation.getTitle());
            viewHolder.contentView.setText(conversation.getDescription());
            viewHolder.timeView.setText(TimeUtil.formatRelativeTime(applicationContext, -1L, conversation.getTimeStamp(), 0));
        }

        return view;
    }

}
