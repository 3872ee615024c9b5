/*
 * Renders an incoming image message row: the first attachment's image through ImageLoader, the
 * sender's avatar, and the sender's name except in single chats. The image view is tagged with the
 * message. When the row is first inflated, bindEvents attaches preview and long-click handlers to
 * the image and contact handlers to the avatar.
 */
package com.alibaba.aliedu.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.ChatMessageLongClick;
import com.alibaba.aliedu.chat.event.ContactDetailClick;
import com.alibaba.aliedu.chat.event.ImageMessageLongClick;
import com.alibaba.aliedu.chat.event.ImagePreviewClick;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.chat.loader.ImageLoader;
import com.alibaba.aliedu.chat.view.ChatImageView;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;

/**
 * 图片消息from holder
 */
public class ImageFromRenderer extends MessageRenderer {

    public static ImageFromRenderer GROUP_INSTANCE = new ImageFromRenderer(ChatType.GroupChat);

    public static ImageFromRenderer SINGLE_INSTANCE = new ImageFromRenderer(ChatType.SingleChat);

    public static ImageFromRenderer UNKNOWN_INSTANCE = new ImageFromRenderer(ChatType.UnkownGroupChat);

    private ImageFromRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_chat_image_from;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        // The holder's own context is passed as is to ImageLoader. It is converted to the
        // application context only for ContactController.
        Context context = viewHolder.getContext();

        // 加载图片
        ChatImageView imageView = (ChatImageView) viewHolder.findView(R.id.image);
        // The tag is overwritten on every bind, so a recycled image view always carries the
        // message it now shows.
        imageView.setTag(message);
        // ImageFrom类消息，只取第一张
        String attachmentId = message.mAttachments.get(0).mAttachmentId;
        // Only the first attachment's id is used, so the list must not be empty, and any further
        // images are not shown in this row.
        ImageLoader.getInstance(context).displayImage(attachmentId, imageView, null);

        String senderEmailAddr = message.mFromEmail;
        ContactController contactController = ContactController
                .getInstance(context.getApplicationContext());

        /**
         * 设置发送人的头像
         */
        viewHolder.setImageResource(R.id.contact, R.drawable.edu_default_photo);
        contactController.displayPhoto((ImageView) viewHolder.findView(R.id.contact), senderEmailAddr);
        viewHolder.setText(R.id.display_name, message.mFromName);

        /**
         * 设置发送人的名字
         */
        int nameVisible = View.VISIBLE;
        // SingleChat hides the name; every other chat type keeps it visible.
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
        binder.register(R.id.image, new ImagePreviewClick());
        binder.register(R.id.contact, new ContactDetailClick());
        binder.register(R.id.contact, new ChatMessageLongClick());
        binder.register(R.id.image, new ImageMessageLongClick());
    }
}
