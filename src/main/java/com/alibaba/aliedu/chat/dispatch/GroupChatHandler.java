/*
 * Picks the group variant of the message renderer for each message type. Its INSTANCE is what
 * ChatTypeHandler registers under ChatType.GroupChat. getRenderer only reads a static map that is
 * filled once at class load with ten entries: the three unknown kinds, system, and the from and to
 * forms of text, image and audio, each mapped to the matching renderer's GROUP_INSTANCE.
 */
package com.alibaba.aliedu.chat.dispatch;

import com.alibaba.aliedu.chat.config.MessageType2;
import com.alibaba.aliedu.chat.holder.AudioFromRenderer;
import com.alibaba.aliedu.chat.holder.AudioToRenderer;
import com.alibaba.aliedu.chat.holder.ImageFromRenderer;
import com.alibaba.aliedu.chat.holder.ImageToRenderer;
import com.alibaba.aliedu.chat.holder.MessageRenderer;
import com.alibaba.aliedu.chat.holder.SystemRenderer;
import com.alibaba.aliedu.chat.holder.TextFromRenderer;
import com.alibaba.aliedu.chat.holder.TextToRenderer;
import com.alibaba.aliedu.chat.holder.UnknownFromRenderer;
import com.alibaba.aliedu.chat.holder.UnknownRenderer;
import com.alibaba.aliedu.chat.holder.UnknownToRenderer;

import java.util.HashMap;

public class GroupChatHandler extends ChatTypeHandler {
    
    public static GroupChatHandler INSTANCE = new GroupChatHandler();
    
    /**
     * Keyed by message type; a MessageType2 outside the ten keys makes getRenderer return null, so
     * a caller gets no group renderer for it.
     */
    private static HashMap<MessageType2, MessageRenderer> RENDERERS  = new HashMap<MessageType2, MessageRenderer>();
    
    static {
        RENDERERS.put(MessageType2.UnkownMessage, UnknownRenderer.GROUP_INSTANCE);
        RENDERERS.put(MessageType2.UnkownMessageFrom, UnknownFromRenderer.GROUP_INSTANCE);
        RENDERERS.put(MessageType2.UnkownMessageTo, UnknownToRenderer.GROUP_INSTANCE);
        
        RENDERERS.put(MessageType2.SYSTEM, SystemRenderer.GROUP_INSTANCE);
        
        RENDERERS.put(MessageType2.TextMessageFrom, TextFromRenderer.GROUP_INSTANCE);
        RENDERERS.put(MessageType2.TextMessageTo, TextToRenderer.GROUP_INSTANCE);
        
        RENDERERS.put(MessageType2.ImageMessageFrom, ImageFromRenderer.GROUP_INSTANCE);
        RENDERERS.put(MessageType2.ImageMessageTo, ImageToRenderer.GROUP_INSTANCE);
        
        RENDERERS.put(MessageType2.AudioMessageFrom, AudioFromRenderer.GROUP_INSTANCE);
        RENDERERS.put(MessageType2.AudioMessageTo, AudioToRenderer.GROUP_INSTANCE);
    }
    
    @Override
    public MessageRenderer getRenderer(MessageType2 type) {
        return RENDERERS.get(type);
    }

}
