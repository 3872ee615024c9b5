/*
 * Fallback sender for the UNKOWN type; its send and resend do nothing, so such messages are
 * dropped rather than failing.
 */
package com.alibaba.aliedu.chat.send;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;

public class UnknownSend implements ISend {

    private Context context;

    public UnknownSend(Context context){
        this.context = context;
    }

    @Override
    public void sendMessage(ShortMessage message) {
        // do nothing
    }

    @Override
    public void resend(ShortMessage message) {
        // do nothing
    }
}
