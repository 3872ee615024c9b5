package com.alibaba.aliedu.model.service;

import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * Maps a message type code to the kind of conversation that keeps it.
 */
public class ConversationParseUtil {

    /**
     * 1, 2 notice and reply; 3, 4 chat; 5 assistant; 6 service account (kept with the chats);
     * 7, 8 homework and reply.
     */
    public static ConversationType getConversationType(int msgType) {
        switch (msgType) {
            case 1:
            case 2:
                return ConversationType.Notification;
            case 5:
                return ConversationType.Assistant;
            case 6:
                return ConversationType.Service;
            case 7:
            case 8:
                return ConversationType.HomeWork;
            case 3:
            case 4:
            default:
                return ConversationType.Chat;
        }
    }
}
