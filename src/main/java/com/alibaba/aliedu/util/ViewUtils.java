/*
 * Measures text height with a new Paint at the given size: its font's descent minus ascent,
 * rounded up.
 */
package com.alibaba.aliedu.util;

import android.graphics.Paint;

/**
 * 文字尺寸工具（TabView计算角标文字位置用）。
 */
public class ViewUtils {

    /**
     * 给定字号（px）的一行文字高度，向上取整。
     */
    public static int getFontHeight(int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }
}
