/*
 * Renders an incoming message of an unrecognized kind as an avatar plus sender name, with no
 * content binding. The name is hidden for single chats and shown otherwise. The avatar's
 * contact-detail click is the only handler, registered when the row is first inflated.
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

public class UnknownFromRenderer extends MessageRenderer {

    public static UnknownFromRenderer GROUP_INSTANCE = new UnknownFromRenderer(ChatType.GroupChat);

    public static UnknownFromRenderer SINGLE_INSTANCE = new UnknownFromRenderer(ChatType.SingleChat);

    public static UnknownFromRenderer UNKNOWN_INSTANCE = new UnknownFromRenderer(
            ChatType.UnkownGroupChat);

    private UnknownFromRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_unkown_chat_from;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        Context context = viewHolder.getContext();
        String senderEmailAddr = message.mFromEmail;
        ContactController contactController = ContactController.getInstance(context);

        /**
         * 设置发送人的头像
         */
        viewHolder.setImageResource(R.id.contact, R.drawable.edu_default_photo);
        // Setting the default photo first means a recycled row starts from the placeholder, not
        // the previous sender's photo, before displayPhoto runs.
        contactController.displayPhoto((ImageView) viewHolder.findView(R.id.contact), senderEmailAddr);
        viewHolder.setText(R.id.display_name, message.mFromName);

        /**
         * 设置发送人的名字
         */
        int nameVisible = View.VISIBLE;
        // SingleChat hides the name; GroupChat and UnkownGroupChat leave it visible, as does any
        // value no case matches.
        switch (chatType) {
            case SingleChat:
                nameVisible = View.GONE;
                break;
            case GroupChat:
                nameVisible = View.VISIBLE;
                break;
            case UnkownGroupChat:
                nameVisible = View.VISIBLE;
                break;
        }
        viewHolder.setVisibility(R.id.display_name, nameVisible);
    }

    @Override
    protected void bindEvents(ViewEventBinder binder) {
        // No handler is attached to any message content, only to the avatar.
        binder.register(R.id.contact, new ContactDetailClick());
    }
}
