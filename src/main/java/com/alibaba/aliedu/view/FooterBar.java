package com.alibaba.aliedu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Bottom bar laid over a full-screen view (the image preview), holding the views of its layout.
 * It can slide out downwards and back in.
 */
public class FooterBar extends RelativeLayout {

    private static final long ANIMATION_DURATION = 200;

    public FooterBar(Context context) {
        super(context);
    }

    public FooterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FooterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Slides down out of sight and becomes GONE. The parent keeps drawing it while the animation
     * runs.
     */
    public void hide() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = new TranslateAnimation(0, 0, 0, getHeight());
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
        setVisibility(View.GONE);
    }

    /**
     * Becomes VISIBLE and slides up into place.
     */
    public void show() {
        if (getVisibility() == View.VISIBLE) {
            return;
        }
        setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(0, 0, getHeight(), 0);
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }
}
