/*
 * Adds nothing to TextView; only the constructor used when inflating from XML is provided.
 */
package com.alibaba.aliedu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示含表情文字的TextView。表情是Unicode字符，由系统字体绘制。
 */
public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
