/*
 * Creates a new AudioPlayListener for the given context on each call.
 */
package com.alibaba.aliedu.chat.audio;

import android.content.Context;

public class PlayListenerFactory {

    public static ChatAudioManager.OnPlayListener createPlayListener(Context context) {

        return new AudioPlayListener(context);
    }
}
