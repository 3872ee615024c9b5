/*
 * Opens the contact detail screen for the sender of the clicked message. The first address in the
 * message's sender list supplies the email and display name. ChatSendManager supplies the current
 * session id and folder, which are passed along to ContactDetailActivity.
 */
package com.alibaba.aliedu.chat.event;

import android.content.Context;
import android.view.View;

import com.alibaba.aliedu.activity.contacts.ContactDetailActivity;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.data.ChatDataManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.mail.Address;

/**
 * 点击联系人头像事件
 */
public class ContactDetailClick implements IClick {

    /**
     * 点击
     * @param v 被点击的view
     * @param position 位置
     */
    @Override
    public void onItemClick(View v, int position) {
        ShortMessage msg = (ShortMessage) ChatDataManager.getInstance().getMessages().get(position);
        Context context = v.getContext();
        Address address = Address.unpackFirst(msg.mFromList);
        ChatSendManager sendManager = ChatSendManager.getInstance(context);
        String sessionId = sendManager.getSessionId();
        ContactDetailActivity.startByEmailWithClass(context, address.getAddress(),
                                                    address.getPersonal(), sessionId, sendManager.getFolder());

    }
}
