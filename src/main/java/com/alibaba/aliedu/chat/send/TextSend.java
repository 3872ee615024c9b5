/*
 * Sends and resends text messages by passing them directly to the shared ChatSendManager with a
 * null callback, so no progress is reported.
 */
package com.alibaba.aliedu.chat.send;

import android.content.Context;

import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.modle.ShortMessage;

public class TextSend implements ISend{

    private Context context;

    public TextSend(Context context){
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
