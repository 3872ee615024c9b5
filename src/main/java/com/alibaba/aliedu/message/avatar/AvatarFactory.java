package com.alibaba.aliedu.message.avatar;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.view.ContactView;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

/**
 * Fills the avatar of a conversation row by conversation type: a person's or a group's photo for
 * chats, fixed icons for notices and homework, the account photo for assistants and services.
 */
public abstract class AvatarFactory {

    public abstract void showAvatar(Context context, ContactView view, AbsConversation conversation);

    public static AvatarFactory getAvatar(ConversationType type) {
        if (type == ConversationType.Notification) {
            return NOTICE_AVATAR;
        } else if (type == ConversationType.HomeWork) {
            return HOMEWORK_AVATAR;
        } else if (type == ConversationType.Chat) {
            return CHAT_AVATAR;
        }
        return PHOTO_AVATAR;
    }

    private static final AvatarFactory NOTICE_AVATAR = new AvatarFactory() {
        @Override
        public void showAvatar(Context context, ContactView view, AbsConversation conversation) {
            view.setTag(null);
            view.setImageResource(R.drawable.aliedu_notification_portrait_default_48);
        }
    };

    private static final AvatarFactory HOMEWORK_AVATAR = new AvatarFactory() {
        @Override
        public void showAvatar(Context context, ContactView view, AbsConversation conversation) {
            view.setTag(null);
            view.setImageResource(R.drawable.edu_homework_portrait);
        }
    };

    private static final AvatarFactory PHOTO_AVATAR = new AvatarFactory() {
        @Override
        public void showAvatar(Context context, ContactView view, AbsConversation conversation) {
            ContactController.getInstance(context).displayPhoto(view, conversation.getToEmail());
        }
    };

    private static final AvatarFactory CHAT_AVATAR = new AvatarFactory() {
        @Override
        public void showAvatar(Context context, final ContactView view, AbsConversation conversation) {
            final String toEmail = conversation.getToEmail();
            ContactController controller = ContactController.getInstance(context);
            if (controller.getGroupByEmail(toEmail, false) == null) {
                controller.displayPhoto(view, toEmail);
                return;
            }
            // a group chat: the composite of the members' photos; the row may be recycled while
            // it is built, so the bitmap is applied only if the row still shows this group
            view.setTag(toEmail);
            view.setImageResource(R.drawable.edu_group_custom);
            controller.getGroupAvatarByEmail(toEmail, new OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (bitmap != null && toEmail.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                }
            }, true);
        }
    };
}
