/*
 * Message kinds used to choose a sender; each code equals its declaration position, 0 to 3.
 */
package com.alibaba.aliedu.chat.send;

public enum SendType {
    TEXT(0),IMAGE(1),AUDIO(2),UNKOWN(3);

    int code;

    SendType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
