/*
 * Maps a ShortMessage to a MessageType2 from its content type and owner field. A system content
 * type wins regardless of owner. Otherwise the owner picks the sent (To) or received (From)
 * family, and the content type picks text, image or audio within it.
 */
package com.alibaba.aliedu.chat.util;

import com.alibaba.aliedu.chat.config.Config;
import com.alibaba.aliedu.chat.config.MessageType2;
import com.alibaba.aliedu.modle.ShortMessage;

/**
 * Description:消息类型进行分类
 */
public class MessageTypeResolver {
    /**
     * 解析消息的类型
     * @param shortMessage shortMessage
     * @return 返回类型
     */
    public static MessageType2 resolveType(ShortMessage shortMessage) {
        // Null input yields UnkownMessage rather than an exception.
        if (shortMessage == null) {
            return MessageType2.UnkownMessage;
        }

        // Stays UnkownMessage when the owner matches neither branch, e.g. mOwner 0 or 4.
        MessageType2 type = MessageType2.UnkownMessage;

        int contentType = shortMessage.mContentType;
        if (Config.SYSTEM_CONTENT == shortMessage.mContentType) {                   //系统消息4
            type = MessageType2.SYSTEM;
        } else if ((shortMessage.mOwner & 1) != 0) {                                //是从自己发出去的消息
            switch (contentType) {
                case Config.TEXT_TYPE:                                              //文本1
                    type = MessageType2.TextMessageTo;
                    break;
                case Config.IMAGE_TYPE:                                             //图片2
                    type = MessageType2.ImageMessageTo;
                    break;
                // Audio is matched by AUDIO_CONTENT (5). Other content types, including VIDEO_TYPE
                // (3), fall to the unknown case.
                case Config.AUDIO_CONTENT:
                    type = MessageType2.AudioMessageTo;
                    break;
                default:
                    type = MessageType2.UnkownMessageTo;
                    break;
            }
        } else if (2 == shortMessage.mOwner) {                      //不是自己发出去的消息
            switch (contentType) {
                case Config.TEXT_TYPE:                              //文本
                    type = MessageType2.TextMessageFrom;
                    break;
                case Config.IMAGE_TYPE:                             //图片
                    type = MessageType2.ImageMessageFrom;
                    break;
                case Config.AUDIO_CONTENT:
                    type = MessageType2.AudioMessageFrom;
                    break;
                default:
                    type = MessageType2.UnkownMessageFrom;
                    break;
            }
        }
        return type;
    }
}
