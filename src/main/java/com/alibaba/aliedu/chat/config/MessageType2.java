/*
 * Message categories, each holding the int code given in its declaration, 0 through 9 in order.
 * MessageTypeResolver chooses among them for a given message.
 */
package com.alibaba.aliedu.chat.config;

/**
 * Description:消息类型
 */
public enum MessageType2 {
    /*
        接受到的没有定义的，发送的没有定义的，系统消息，文本、图片、语音的接收和发送
     */
    UnkownMessage(0), UnkownMessageFrom(1), UnkownMessageTo(2), SYSTEM(3),
    TextMessageFrom(4), TextMessageTo(5), ImageMessageFrom(6),
    ImageMessageTo(7), AudioMessageFrom(8), AudioMessageTo(9);
    private int code;
    MessageType2(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
