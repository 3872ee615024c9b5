/*
 * Wraps a single string, and toString returns it unchanged.
 */
package com.alibaba.aliedu.message;

public class MessageText {
    public String text = "";
    public MessageText(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
