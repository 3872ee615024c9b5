/*
 * An ImageView subclass with only the three standard constructors, so it can be created in code or
 * inflated from XML with attributes and a style.
 */
package com.alibaba.aliedu.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 会话列表、消息列表中的头像视图；头像由ContactController.displayPhoto填入。
 */
public class ContactView extends ImageView {

    public ContactView(Context context) {
        super(context);
    }

    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
