/*
 * Static view helpers: dp and px conversion using a screen density read once, an alpha setter that
 * falls back to a held zero-length AlphaAnimation below API 11, and a one-second click debounce
 * that shares one static timestamp.
 */
package com.alibaba.aliedu.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.alibaba.aliedu.Email;

public class ViewUtils {
    private static long lastClickTime;
    
    /**
     * This is read when the class loads, so Email.instance must already exist by then.
     */
    static final float displayDensity = Email.instance.getResources().getDisplayMetrics().density;
    
    public static int dpToPx(float dp) {
        return (int) (displayDensity * dp + 0.5f);
    }
    
    public static int pxToDp(float px) {
        return (int) (px / displayDensity + 0.5f);
    }
    
    @TargetApi(11)
    public static void setViewAlpha(View v, int alpha) {
        if (Build.VERSION.SDK_INT >= 11) {
            v.setAlpha(alpha);
        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            v.startAnimation(alphaAnimation);
        }
    }
    
    // 距上次记录的点击不足1秒时返回true，否则记录本次时间
    public static boolean isFastClick() {
        long nowTime = System.currentTimeMillis(); 
        long timeLimit = nowTime - lastClickTime;
        // On the first call lastClickTime is 0, so the gap is huge and the click counts as not
        // fast. A clock set backwards gives a negative gap, which also counts as not fast.
        if (0 < timeLimit && timeLimit < 1000) {
            return true;
        }
        lastClickTime = nowTime;
        return false;
    }
}
