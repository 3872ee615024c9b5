/*
 * Renders a system notice row that shows only the message's mSnippet text. The base render still
 * adds the time header, and no handlers are registered.
 */
package com.alibaba.aliedu.chat.holder;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.modle.ShortMessage;

public class SystemRenderer extends MessageRenderer {

    public static SystemRenderer GROUP_INSTANCE = new SystemRenderer(ChatType.GroupChat);

    public static SystemRenderer SINGLE_INSTANCE = new SystemRenderer(ChatType.SingleChat);

    public static SystemRenderer UNKNOWN_INSTANCE = new SystemRenderer(ChatType.UnkownGroupChat);

    /**
     * The protected constructor allows subclasses beside the three shared instances.
     */
    protected SystemRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_system_chat;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        // No sender data or send status is shown here, only the snippet.
        viewHolder.setText(R.id.content, message.mSnippet);
    }

    @Override
    protected void bindEvents(ViewEventBinder binder) {
        // no event needed
    }
}
