/*
 * Mutable holder for a single text value, which stays null until setText is called.
 */
package com.alibaba.aliedu.chat.config;

/**
 * Description:保存文本结果的holder
 */
public class ChatTextHolder {
    private String text = null;

    /**
     * 设置聊天值
     * @param text 文本
     */
    public void setText(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
