/*
 * Chat kinds, each carrying a fixed int code; the error state uses code 5, not 2.
 */
package com.alibaba.aliedu.chat.config;

/**
 * Description: 聊天类型（群聊，单聊，出错状态）
 */
public enum ChatType {
    GroupChat(0), SingleChat(1), UnkownGroupChat(5);
    private int code;
    ChatType(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
