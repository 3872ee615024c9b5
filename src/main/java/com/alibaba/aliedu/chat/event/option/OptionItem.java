/*
 * Value holder for one option menu entry: an integer code such as ITEM_DELETE or ITEM_RESEND, and
 * a label text that the resend menus pass as null.
 */
package com.alibaba.aliedu.chat.event.option;

public class OptionItem {
    public static final int ITEM_DELETE = 1;
    public static final int ITEM_RESEND = 2;
    private int code;
    private String text;

    public OptionItem(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
