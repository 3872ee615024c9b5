package com.alibaba.aliedu.message.launch;

import android.app.Activity;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.activity.feed.FeedListActivity;
import com.alibaba.aliedu.activity.service.ServiceListActivity;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.ChatConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * What a tap on a conversation opens: a chat its chat screen, a notice or homework domain its
 * message list, an assistant its feed list, a service account its reminder list.
 */
public abstract class LaunchFactory {

    public abstract void launch(Activity activity, AbsConversation conversation);

    public static LaunchFactory forConversation(AbsConversation conversation) {
        ConversationType type = conversation == null ? null : conversation.getType();
        if (type == ConversationType.Notification || type == ConversationType.HomeWork) {
            return NH_LAUNCH;
        } else if (type == ConversationType.Assistant) {
            return ASSISTANT_LAUNCH;
        } else if (type == ConversationType.Service || (conversation instanceof ChatConversation
                && ((ChatConversation) conversation).getChatMessageType() == 6)) {
            // a service account's reminders are kept with the chats (type 6, as its notification tells)
            return SERVICE_LAUNCH;
        }
        return CHAT_LAUNCH;
    }

    private static final LaunchFactory CHAT_LAUNCH = new LaunchFactory() {
        @Override
        public void launch(Activity activity, AbsConversation conversation) {
            // from: the role this account chats as; to: the other side (a person or a group)
            AliEduController.getInstance(activity).postEvent(AliEduController.EventType.OPEN_CHAT,
                    conversation.getFromName(), conversation.getFromEmail(), conversation.getToEmail(),
                    conversation.getTitle());
        }
    };

    private static final LaunchFactory NH_LAUNCH = new LaunchFactory() {
        @Override
        public void launch(Activity activity, AbsConversation conversation) {
            AliEduController.getInstance(activity).postEvent(AliEduController.EventType.OPEN_MESSAGE_LIST,
                    ((BaseNHConversation) conversation).getDomain(), conversation.getType().name());
        }
    };

    private static final LaunchFactory ASSISTANT_LAUNCH = new LaunchFactory() {
        @Override
        public void launch(Activity activity, AbsConversation conversation) {
            // an assistant conversation is keyed by the public account's address
            FeedListActivity.start(activity, conversation.getToEmail(), conversation.getTitle());
        }
    };

    private static final LaunchFactory SERVICE_LAUNCH = new LaunchFactory() {
        @Override
        public void launch(Activity activity, AbsConversation conversation) {
            ServiceListActivity.launch(activity, conversation.getFromEmail(), conversation.getToEmail());
        }
    };
}
