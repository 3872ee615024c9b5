/*
 * Forwards a long press on a chat message to ChatActivity's UI handler as a Message with what 4
 * and, as obj, the message at that position in ChatDataManager, consuming the press. Outside
 * ChatActivity the press is returned unconsumed.
 */
package com.alibaba.aliedu.chat.event;

import android.content.Context;
import android.os.Message;
import android.view.View;

import com.alibaba.aliedu.chat.activity.ChatActivity;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.modle.ShortMessage;

/**
 *
 * 聊天消息的长按事件
 */
public class ChatMessageLongClick implements ILongClick {

    /*
     * 长按
     * @param v 被点击的view
     * @param position 位置
     */
    @Override
    public boolean onItemLongClick(View v, int position) {
        Context context = v.getContext();
        if (context instanceof ChatActivity) {
            ShortMessage msg = (ShortMessage) ChatDataManager.getInstance().getMessages().get(position);
            Message message = new Message();
            message.obj = msg;
            message.what = 4;
            ((ChatActivity) context).getUiHandler().sendMessage(message);
            return true;
        } else {
            return false;
        }
    }
}
