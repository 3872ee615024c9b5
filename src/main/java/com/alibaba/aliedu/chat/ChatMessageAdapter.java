/*
 * Feeds a list view with chat messages held in an in-memory list. When ChatDataManager reports
 * event 2, the whole list is replaced, and a refresh is then posted through a Handler so that it
 * runs on the thread that built the adapter. Each row's view type comes from MessageTypeResolver.
 * Rendering goes to a renderer chosen by chat type and message type: group chat when
 * ChatSendManager reports connected, single chat otherwise. Recycled row views carry their message
 * type as a tag, so a view built for another type is not reused. clearMessages drops the list, and
 * the next replace or insert creates it again.
 */
package com.alibaba.aliedu.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.config.MessageType2;
import com.alibaba.aliedu.chat.util.MessageTypeResolver;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.chat.dispatch.ChatTypeHandler;
import com.alibaba.aliedu.modle.ShortMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, ChatDataManager.DataChangedListener {
    private Context mContext;
    /**
     * Each batch change locks this list's own monitor. After clearMessages it is null, and
     * getCount, getItem and getItemId then answer as if it were empty.
     */
    private List<ShortMessage> mMessages = new ArrayList<ShortMessage>();
    private RefreshHandler mHandler;

    /**
     * Refreshes the list on the thread that created the adapter.
     */
    private class RefreshHandler extends Handler {
        public static final int MSG_NONE = 0;
        public static final int MSG_REFRESH = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        Log.d("RefreshableView", "notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    public ChatMessageAdapter(Context context) {
        mContext = context;
        // The Handler binds to the looper of the constructing thread, so the adapter must be built
        // on a looper thread, normally the UI thread, for refreshes to reach the list.
        mHandler = new RefreshHandler();
    }

    /**
     * Replaces the whole list under the list's own lock; a null argument leaves the list empty.
     * Recreates the list if clearMessages dropped it.
     */
    private void replaceMessages(List<ShortMessage> shortMessages) {
        if (mMessages == null) {
            mMessages = new ArrayList<ShortMessage>();
        }
        synchronized (mMessages) {
            mMessages.clear();
            if (shortMessages != null) {
                mMessages.addAll(shortMessages);
            }
        }
    }

    /**
     * Inserts a batch at the given index; for example, offset 0 puts it ahead of every existing
     * message. A null or empty batch is ignored, and an offset outside 0..size makes addAll throw.
     * No refresh is posted here.
     */
    public void insertMessages(int offset, List<ShortMessage> shortMessages) {
        if (mMessages == null) {
            mMessages = new ArrayList<ShortMessage>();
        }
        synchronized (mMessages) {
            if (shortMessages != null && shortMessages.size() > 0) {
                mMessages.addAll(offset, shortMessages);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

    }

    @Override
    public int getCount() {
        return mMessages == null ? 0 : mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages == null ? 0 : mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mMessages == null ? 0 : position;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum code is the view type, so every code must stay within 0..getViewTypeCount()-1,
        // that is, below the number of MessageType2 values.
        MessageType2 messageType = MessageTypeResolver.resolveType(mMessages.get(position));
        return messageType.getCode();
    }

    @Override
    public int getViewTypeCount() {
        return MessageType2.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShortMessage message = mMessages.get(position);

        // The renderer gets the previous row's timestamp to compare against; the first row has no
        // predecessor and gets -1.
        long preTimestamp = -1;
        if (position > 0) {
            preTimestamp = mMessages.get(position - 1).mTimeStamp;
        }
        MessageType2 messageType = MessageTypeResolver.resolveType(message);
        View convert = convertView;
        // A recycled view tagged with a different message type is dropped, so the renderer builds
        // a fresh one. For example, a view built for an image row that is offered for a text
        // message becomes null here.
        if (convertView != null) {
            MessageType2 existedMessageType = (MessageType2) convertView.getTag(R.id.view_type);
            if (existedMessageType != messageType) {
                convert = null;
            }
        }
        // The connected flag on the shared ChatSendManager decides between group-chat and
        // single-chat renderers for every row.
        ChatType currentChatType = ChatSendManager.getInstance(mContext).isConnected() ? ChatType.GroupChat : ChatType.SingleChat;
        View newConvertView = ChatTypeHandler.forChatType(currentChatType).getRenderer(messageType)
                .render(position, preTimestamp, message, convert, parent);
        // Records the type on the returned view so the reuse check above can compare it when this
        // view is recycled.
        newConvertView.setTag(R.id.view_type, messageType);

        return newConvertView;
    }

    /**
     * Empties the list and then drops it, so getCount returns 0 until replaceMessages or
     * insertMessages creates a new list. The list view is not notified.
     */
    public void clearMessages() {
        if (mMessages != null) {
            mMessages.clear();
            mMessages = null;
        }
    }

    @Override
    public void onDataChanged(int event, List<ShortMessage> messages) {

        // Only event 2 carries the full message set and replaces the list. Any other event changes
        // nothing but still posts a refresh below.
        switch (event) {
            case 2:
                // messages是所有消息数据
                replaceMessages(messages);
                break;
        }
        // Posting instead of calling notifyDataSetChanged directly lets this callback arrive on
        // any thread while the list redraws on the handler's thread.
        mHandler.obtainMessage(RefreshHandler.MSG_REFRESH).sendToTarget();
    }
}
