/*
 * Dispatches by chat type to one shared handler per type; forChatType reads a static map filled
 * once at class load and returns null for any ChatType other than the three registered.
 */
package com.alibaba.aliedu.chat.dispatch;

import com.alibaba.aliedu.chat.config.ChatType;
import com.alibaba.aliedu.chat.config.MessageType2;
import com.alibaba.aliedu.chat.holder.MessageRenderer;

import java.util.HashMap;

public abstract class ChatTypeHandler {
    private static HashMap<ChatType, ChatTypeHandler> HANDLERS  = new HashMap<ChatType, ChatTypeHandler>();
    
    static {
        HANDLERS.put(ChatType.GroupChat, GroupChatHandler.INSTANCE);
        HANDLERS.put(ChatType.SingleChat, SingleChatHandler.INSTANCE);
        HANDLERS.put(ChatType.UnkownGroupChat, UnknownGroupChatHandler.INSTANCE);
    }
    
    public static ChatTypeHandler forChatType(ChatType type) {
        return HANDLERS.get(type);
    }
    
    abstract public MessageRenderer getRenderer(MessageType2 type);

}
