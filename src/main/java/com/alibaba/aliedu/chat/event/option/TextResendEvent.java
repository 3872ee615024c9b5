/*
 * Delete/resend menu for text messages. A press on delete removes the message at the stored
 * position through ChatSendManager, and a press on resend passes it to the TEXT sender. Both paths
 * then close the dialog through the base class.
 */
package com.alibaba.aliedu.chat.event.option;

import android.content.Context;
import android.view.View;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.send.SendFactory;
import com.alibaba.aliedu.chat.send.SendType;
import com.alibaba.aliedu.modle.ShortMessage;

public class TextResendEvent extends BaseOptionMenu {
    @Override
    protected int getLayoutId() {
        return R.layout.edu_msg_resend_layout;
    }

    @Override
    protected void initContent(View view) {
        View delete = view.findViewById(R.id.delete);
        View resend = view.findViewById(R.id.resend);

        OptionMenuHelper helper = new OptionMenuHelper();
        helper.setListener(this);
        helper.addItem(delete, new OptionItem(OptionItem.ITEM_DELETE, null));
        helper.addItem(resend, new OptionItem(OptionItem.ITEM_RESEND, null));
    }

    @Override
    public void onItemClick(int position, View view, OptionItem item) {
        // The switch uses the clicked view's id. The position argument is the helper's item index
        // (0 delete, 1 resend), not the message index read by getMessage.
        int id = view.getId();
        Context context = view.getContext();
        Context appContext = context.getApplicationContext();
        ChatSendManager sendManager = ChatSendManager.getInstance(appContext);
        ShortMessage message = getMessage();
        switch (id) {
            case R.id.delete:
                sendManager.deleteMessage(message);
                break;
            case R.id.resend:
                SendFactory.getSender(appContext, SendType.TEXT).resend(message);
                break;
        }
        // Always reached, whichever branch ran or if none did, so the popup is dismissed and
        // cleared.
        super.onItemClick(position, view, item);
    }
}
