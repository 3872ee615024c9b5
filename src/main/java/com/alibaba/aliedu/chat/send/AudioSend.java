/*
 * Sends and resends audio messages by handing them straight to the shared ChatSendManager with no
 * progress callback, so no send status is tracked for them.
 */
package com.alibaba.aliedu.chat.send;

import android.content.Context;

import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.modle.ShortMessage;

public class AudioSend implements ISend{
    private Context context;

    public AudioSend(Context context){
        this.context = context;
    }

    @Override
    public void sendMessage(ShortMessage message) {
        ChatSendManager.getInstance(context).sendMessage(message, null);
    }

    @Override
    public void resend(ShortMessage message) {
        ChatSendManager.getInstance(context).resendMessage(message, null);
    }
}
