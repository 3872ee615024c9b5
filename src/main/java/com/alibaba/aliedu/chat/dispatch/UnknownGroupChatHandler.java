/*
 * Picks the UNKNOWN_INSTANCE variant of the message renderer for each message type. Its INSTANCE
 * is what ChatTypeHandler registers under ChatType.UnkownGroupChat. getRenderer only reads a
 * static map that is filled once at class load with ten entries: the three unknown kinds, system,
 * and the from and to forms of text, image and audio, each mapped to the matching renderer's
 * UNKNOWN_INSTANCE.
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

public class UnknownGroupChatHandler extends ChatTypeHandler {
    
    public static UnknownGroupChatHandler INSTANCE = new UnknownGroupChatHandler();
    
    /**
     * Keyed by message type; a MessageType2 outside the ten keys makes getRenderer return null, so
     * a caller gets no renderer from this handler for it.
     */
    private static HashMap<MessageType2, MessageRenderer> RENDERERS  = new HashMap<MessageType2, MessageRenderer>();
    
    static {
        RENDERERS.put(MessageType2.UnkownMessage, UnknownRenderer.UNKNOWN_INSTANCE);
        RENDERERS.put(MessageType2.UnkownMessageFrom, UnknownFromRenderer.UNKNOWN_INSTANCE);
        RENDERERS.put(MessageType2.UnkownMessageTo, UnknownToRenderer.UNKNOWN_INSTANCE);
        
        RENDERERS.put(MessageType2.SYSTEM, SystemRenderer.UNKNOWN_INSTANCE);
        
        RENDERERS.put(MessageType2.TextMessageFrom, TextFromRenderer.UNKNOWN_INSTANCE);
        RENDERERS.put(MessageType2.TextMessageTo, TextToRenderer.UNKNOWN_INSTANCE);
        
        RENDERERS.put(MessageType2.ImageMessageFrom, ImageFromRenderer.UNKNOWN_INSTANCE);
        RENDERERS.put(MessageType2.ImageMessageTo, ImageToRenderer.UNKNOWN_INSTANCE);
        
        RENDERERS.put(MessageType2.AudioMessageFrom, AudioFromRenderer.UNKNOWN_INSTANCE);
        RENDERERS.put(MessageType2.AudioMessageTo, AudioToRenderer.UNKNOWN_INSTANCE);
    }
    
    @Override
    public MessageRenderer getRenderer(MessageType2 type) {
        return RENDERERS.get(type);
    }

}
