package com.alibaba.aliedu.modle.model.conversation;

import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * A chat with one person or a group, or the messages of a service account.
 */
public class ChatConversation extends AbsConversation {

    @Override
    public ConversationType getType() {
        return ConversationType.Chat;
    }

    /**
     * The message type of the newest message: 3 stranger, 4 contact or group, 6 service; 0 when
     * empty.
     */
    public int getChatMessageType() {
        ShortMessage last = getLastMessage();
        return last == null ? 0 : last.mMessageType;
    }
}
