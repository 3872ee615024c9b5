/*
 * Renders a placeholder row for messages handled this way: it inflates edu_unkown_chat and binds
 * no data or handlers. The only per-message content is the time header set by
 * MessageRenderer.render.
 */
package com.alibaba.aliedu.chat.holder;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.modle.ShortMessage;

public class UnknownRenderer extends MessageRenderer {

    public static UnknownRenderer GROUP_INSTANCE = new UnknownRenderer(ChatType.GroupChat);

    public static UnknownRenderer SINGLE_INSTANCE = new UnknownRenderer(ChatType.SingleChat);

    public static UnknownRenderer UNKNOWN_INSTANCE = new UnknownRenderer(
            ChatType.UnkownGroupChat);

    /**
     * The constructor is protected, so subclasses may reuse this empty binding.
     */
    protected UnknownRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_unkown_chat;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        //DO NOTHING
    }

    @Override
    protected void bindEvents(ViewEventBinder binder) {
        //DO NOTHING
    }
}
