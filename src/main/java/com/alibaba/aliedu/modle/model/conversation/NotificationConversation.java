/*
 * Gives the shared notice model its type, Notification; storage and counting all come from
 * BaseNHConversation.
 */
package com.alibaba.aliedu.modle.model.conversation;

import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * The notices of one school domain.
 */
public class NotificationConversation extends BaseNHConversation {

    @Override
    public ConversationType getType() {
        return ConversationType.Notification;
    }
}
