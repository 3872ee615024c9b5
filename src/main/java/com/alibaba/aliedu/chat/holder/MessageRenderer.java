/*
 * Base for every chat row renderer. render gets or reuses a ViewHolder for the subclass layout,
 * shows or hides the relative time header, lets the subclass fill the row through bindView, and
 * then binds events. Subclasses supply only the layout id, the data binding and the event
 * registrations.
 */
package com.alibaba.aliedu.chat.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.util.TimeUtil;

public abstract class MessageRenderer {

    private static final String TAG = "BaseHolderHelper";
    private static final boolean DEBUG = false;

    /**
     * Set once by the constructor and read by subclasses, for example to hide the sender name in
     * single chats.
     */
    protected ChatType chatType;

    protected MessageRenderer(ChatType chatType) {
        this.chatType = chatType;
    }

    /**
     * 获取item对应的view
     *
     * @param position 当前消息列表的index
     * @param groupTimeStamp 分组时间戳
     * @param message 待绑定的消息实体
     * @param convertView 用于复用的view
     * @param parent 父容器
     * @return 构建好的view
     */
    public View render(int position, long groupTimeStamp, ShortMessage message, View convertView,
            ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder viewHolder = ViewHolder.get(context, convertView, getLayoutId(), position);
        /* 时间戳显示 */
        String formatTime = TimeUtil
                .formatRelativeTime(context.getApplicationContext(), groupTimeStamp,
                        message.mTimeStamp, 1);
        // An empty or null result from formatRelativeTime hides the header, so only rows that
        // receive a label show one.
        if (TextUtils.isEmpty(formatTime)) {
            viewHolder.setVisibility(R.id.time_view, View.GONE);
        } else {
            viewHolder.setVisibility(R.id.time_view, View.VISIBLE);
            viewHolder.setText(R.id.time_view, formatTime);
        }

        bindView(viewHolder, message);

        View itemView = viewHolder.getItemView();
        ViewEventBinder binder = ViewEventBinder.bind(context, itemView, position);
        // Events are registered only for a newly inflated row. A reused convertView keeps the
        // handlers it got when it was first built, while bind still receives the current position.
        if (convertView == null) {
            bindEvents(binder);
        }
        return itemView;
    }

    protected abstract int getLayoutId();

    protected abstract void bindView(ViewHolder viewHolder, ShortMessage message);

    protected abstract void bindEvents(ViewEventBinder binder);
}
