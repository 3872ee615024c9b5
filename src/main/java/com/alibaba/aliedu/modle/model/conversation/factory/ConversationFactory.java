/*
 * Hands out an anonymous factory that captures the requested type and builds a new, empty
 * conversation on every create call, so a caller can keep the factory and make conversations
 * later. Only notices, homework and assistants get their own classes.
 */
package com.alibaba.aliedu.modle.model.conversation.factory;

import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.AssistantConversation;
import com.alibaba.aliedu.modle.model.conversation.ChatConversation;
import com.alibaba.aliedu.modle.model.conversation.HomeworkConversation;
import com.alibaba.aliedu.modle.model.conversation.NotificationConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * Makes an empty conversation of a type. Service accounts' messages are kept as chats.
 */
public abstract class ConversationFactory {

    public abstract AbsConversation create();

    public static ConversationFactory getConversationFactory(final ConversationType type) {
        return new ConversationFactory() {
            @Override
            public AbsConversation create() {
                switch (type) {
                    case Notification:
                        return new NotificationConversation();
                    case HomeWork:
                        return new HomeworkConversation();
                    case Assistant:
                        return new AssistantConversation();
                    // Chat, Service and any other value fall through to a chat; a null type throws
                    // NullPointerException when create switches on it.
                    case Chat:
                    case Service:
                    default:
                        return new ChatConversation();
                }
            }
        };
    }
}
