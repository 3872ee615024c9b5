package com.alibaba.aliedu.modle.model.conversation;

import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * The homework of one school domain; shown and handled like notices.
 */
public class HomeworkConversation extends NotificationConversation {

    @Override
    public ConversationType getType() {
        return ConversationType.HomeWork;
    }
}
