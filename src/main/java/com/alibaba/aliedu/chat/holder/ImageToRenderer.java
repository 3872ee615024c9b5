/*
 * Renders an outgoing image message row: the first attachment's image, the avatar, and a send
 * state chosen from mMessageStatus. While sending, it also shows a percentage read from the image
 * send-status registry. ImageLoader is given both the local content URI and the attachment id for
 * the image. Handlers for resend, preview, long click and the avatar are registered once, for each
 * freshly inflated row.
 */
package com.alibaba.aliedu.chat.holder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.adapter.ViewHolder;
import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.event.ContactDetailClick;
import com.alibaba.aliedu.chat.event.ImageMessageLongClick;
import com.alibaba.aliedu.chat.event.ImagePreviewClick;
import com.alibaba.aliedu.chat.event.ViewEventBinder;
import com.alibaba.aliedu.chat.event.option.ImageResendEvent;
import com.alibaba.aliedu.chat.loader.ImageLoader;
import com.alibaba.aliedu.chat.send.SendType;
import com.alibaba.aliedu.chat.send.status.SendStatusRegistry;
import com.alibaba.aliedu.chat.view.ChatImageView;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;

/**
 * 图片消息to holder
 */
public class ImageToRenderer extends MessageRenderer {

    public static ImageToRenderer GROUP_INSTANCE = new ImageToRenderer(ChatType.GroupChat);

    public static ImageToRenderer SINGLE_INSTANCE = new ImageToRenderer(ChatType.SingleChat);

    public static ImageToRenderer UNKNOWN_INSTANCE = new ImageToRenderer(ChatType.UnkownGroupChat);

    private ImageToRenderer(ChatType chatType) {
        super(chatType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edu_chat_image_to;
    }

    @Override
    protected void bindView(ViewHolder viewHolder, ShortMessage message) {
        Context context = viewHolder.getContext();

        // 加载图片
        ChatImageView imageView = (ChatImageView) viewHolder.findView(R.id.image);
        // The message is tagged on each bind, so a recycled image view carries the message it now
        // shows.
        imageView.setTag(message);
        // Only the first attachment is read; its mContentUri and mAttachmentId both go to
        // displayImageWithFallback below.
        ShortMessageAttachment attachment = message.mAttachments.get(0);
        // ImageTo类消息，只取第一个展示
        ImageLoader.getInstance(context).displayImageWithFallback(attachment.mContentUri, attachment.mAttachmentId, imageView, null);

        String senderEmailAddr = message.mFromEmail;
        ContactController contactController = ContactController.getInstance(context.getApplicationContext());

        /**
         * 设置发送人的头像
         */
        viewHolder.setImageResource(R.id.contact, R.drawable.edu_default_photo);
        contactController.displayPhoto((ImageView) viewHolder.findView(R.id.contact), senderEmailAddr);

        /**
         * 判断消息发送的状态
         *  SUCCESS  隐藏发送progress View
         *  SENDING 显示发送progress View
         *  FAILED 隐藏发送progress View, 显示“消息发送失败，点击重发”View
         */
        switch (message.mMessageStatus) {
            case 1:
                viewHolder.setVisibility(R.id.progress_layout, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
            case 2:
                // Progress is read from the IMAGE entry of SendStatusRegistry, keyed by mServerId,
                // once per bind.
                int progress = SendStatusRegistry.getStatus(SendType.IMAGE)
                        .getProgress(message.mServerId);
                Log.d("ImageLoader", "ImageMessageToHolderHelper progress = " + progress);
                // Below 100 the progress layout shows: for example, 45 gives a visible "45%". At
                // 100 the layout is hidden, although the text is still set to "100%".
                viewHolder.setVisibility(R.id.progress_layout, progress < 100 ? View.VISIBLE : View.GONE);
                viewHolder.setText(R.id.progress_text, progress + "%");
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
            // Only status 4 reveals send_status, the view that bindEvents wires to
            // ImageResendEvent.
            case 4:
                viewHolder.setVisibility(R.id.progress_layout, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.VISIBLE);
                break;
            // Any other status hides both views, so a reused row drops the state of its previous
            // message.
            default:
                viewHolder.setVisibility(R.id.progress_layout, View.GONE);
                viewHolder.setVisibility(R.id.send_status, View.GONE);
                break;
        }
    }

    @Override
    protected void bindEvents(ViewEventBinder binder) {
        // These handlers are added only when render inflates a new row; later rebinds keep them.
        binder.register(R.id.send_status, new ImageResendEvent());
        binder.register(R.id.image, new ImagePreviewClick());
        binder.register(R.id.contact, new ContactDetailClick());
        binder.register(R.id.image, new ImageMessageLongClick());
    }
}
