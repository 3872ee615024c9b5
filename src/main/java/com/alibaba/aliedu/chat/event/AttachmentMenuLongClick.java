/*
 * Builds and handles the long-press menu for an attachment message whose view carries the
 * ShortMessage as its tag. onItemLongClick picks items from the message status and its first
 * attachment, stores the message as the dialog tag, shows the dialog and vibrates briefly.
 * onMenuItemClick later reads that tag back to resend it through the audio sender, delete it, or
 * open VoiceTransTextUI for the attachment. If no item applies, the long press is returned
 * unconsumed.
 */
package com.alibaba.aliedu.chat.event;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.send.SendFactory;
import com.alibaba.aliedu.chat.send.SendType;
import com.alibaba.aliedu.chat.voicetranstext.VoiceTransTextUI;
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.menu.MenuItem2;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.ShortMessageAttachment;

import java.util.ArrayList;

/**
 * 录音文本长按菜单事件
 */
public class AttachmentMenuLongClick implements ILongClick, MenuDialog.OnMenuItemClickListener {

    /**
     * 长按事件
     */
    @Override
    public boolean onItemLongClick(View v, int position) {
        ShortMessage message = (ShortMessage) v.getTag();
        int status = message.mMessageStatus;
        Context appContext = v.getContext().getApplicationContext();
        Resources res = appContext.getResources();
        ArrayList<MenuItem2> menuitems = new ArrayList<MenuItem2>();

        // 4: 发送失败
        if (4 == status) {
            menuitems.add(new MenuItem2(4,
                    res.getString(R.string.edu_resend), true));
        }

        // Expects at least one attachment; only the first one decides the delete and convert
        // items.
        ShortMessageAttachment attach = message.mAttachments.get(0);

        // Delete is offered for a failed message or once the attachment has an id. With neither,
        // and no resend, the list stays empty.
        if (4 == message.mMessageStatus
                || !TextUtils.isEmpty(attach.mAttachmentId)) {
            menuitems.add(new MenuItem2(2,
                    res.getString(R.string.aliedu_delete), true));
        }

        // Conversion needs the attachment id, because onMenuItemClick passes it to
        // VoiceTransTextUI.
        if (!TextUtils.isEmpty(attach.mAttachmentId)) {
            menuitems.add(new MenuItem2(5, "转换为文字（仅普通话）", true));
        }

        if (menuitems.isEmpty()) {
            return false;
        }

        MenuDialog menuDialog = new MenuDialog(v.getContext());
        // The tag is the only link to the message when onMenuItemClick runs, so it must be set
        // before any item can be clicked.
        menuDialog.setTag(message);
        menuDialog.show();
        menuDialog.setOnMenuItemClickListener(this);
        menuDialog.setHeaderTitle(message.mFromName);
        menuDialog.setWindowGravity(Gravity.CENTER);
        menuDialog.setItems(menuitems);

        Vibrator vibrator = (Vibrator) appContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        return true;
    }

    /**
     * 菜单点击事件
     *
     * @param menuItem 被点击的menu
     * @param menuDialog menu的dialog
     */
    @Override
    public void onMenuItemClick(MenuItem2 menuItem, MenuDialog menuDialog) {
        ShortMessage message = (ShortMessage) menuDialog.getTag();
        int id = menuItem.getId();
        Context context = menuDialog.getContext();
        switch (id) {
            case 4: {
                SendFactory.getSender(context, SendType.AUDIO)
                        .resend(message);
                break;
            }
            case 2: {
                ChatSendManager.getInstance(context).deleteMessage(message);
                break;
            }
            case 5: {
                ShortMessageAttachment attach = message.mAttachments.get(0);
                VoiceTransTextUI.start(context, attach.mAttachmentId, message.mServerId, attach.mFileName);
            }
        }
        // Whether the dialog closes depends only on the clicked item reporting checkable. The tag
        // is cleared first so the dismissed dialog holds no message.
        boolean dismiss = menuItem.isCheckable();
        if (dismiss) {
            menuDialog.setTag(null);
            menuDialog.dismiss();
        }
    }
}
