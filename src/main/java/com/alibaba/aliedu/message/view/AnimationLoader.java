package com.alibaba.aliedu.message.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Loads the dialogs' animations from res/anim. An anim file whose root is a set gives an
 * AnimationSet, which is what the dialogs cast the modal and mark animations to.
 */
public class AnimationLoader {

    public static Animation loadAnimation(Context context, int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
