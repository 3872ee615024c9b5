/*
 * Renders an outgoing message of an unrecognized kind as the avatar plus a send state: a progress
 * view while sending and a send_status marker on failure. Unlike the outgoing text and audio rows,
 * no resend handler is registered. Only the avatar gets a contact-detail click, added when the row
 * is first inflated.
 */
package com.alibaba.aliedu.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.ContactDetailClick;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;

public class UnknownToRenderer extends MessageRenderer {

    public static UnknownToRenderer GROUP_INSTANCE = new UnknownToRenderer(ChatType.GroupChat);

    public static UnknownToRenderer SINGLE_INSTANCE = new UnknownToRenderer(ChatType.SingleChat);

    public static UnknownToRenderer UNKNOWN_INSTANCE = new UnknownToRenderer(
            ChatType.UnkownGroupChat);

    /**
     * The protected constructor allows subclasses beside the three shared instances.
     */
    protected UnknownToRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_unkown_chat_to;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        Context context = viewHolder.getContext().getApplicationContext();
        String senderEmailAddr = message.mFromEmail;
        ContactController contactController = ContactController.getInstance(context);

        /**
         * 设置发送人的头像
         */
        viewHolder.setImageResource(R.id.contact, R.drawable.edu_default_photo);
        // The placeholder is set before displayPhoto, so a recycled row does not start from the
        // previous sender's photo.
        contactController.displayPhoto((ImageView) viewHolder.findView(R.id.contact), senderEmailAddr);

        /**
         * 判断消息发送的状态
         *  SUCCESS  隐藏发送progress View
         *  SENDING 显示发送progress View
         *  FAILED 隐藏发送progress View, 显示“消息发送失败，点击重发”View
         */
        switch (message.mMessageStatus) {
            // Statuses 1, 2 and 4 are handled. Any other value hides both views, so a reused row
            // does not keep the visibility left by its previous message.
            case 1:
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
            // Status 2 shows only the progress view; no percentage is shown for this row type.
            case 2:
                viewHolder.setVisibility(R.id.progress, View.VISIBLE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
            case 4:
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.VISIBLE);
                break;
            default:
                viewHolder.setVisibility(R.id.progress, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
        }
    }

    @Override
    protected void bindEvents(ViewEventBinder binder) {
        // The avatar is the only view with a handler in this row type.
        binder.register(R.id.contact, new ContactDetailClick());
    }
}
