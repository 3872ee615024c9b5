/*
 * Shows and handles the long-press menu for an image message taken from the view's tag. The menu
 * may hold resend and delete items. The message reaches onMenuItemClick as the dialog tag: resend
 * goes through the image sender and delete goes through ChatSendManager. With no applicable item,
 * no dialog or vibration happens and the press stays unconsumed.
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
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.menu.MenuItem2;
import com.alibaba.aliedu.modle.ShortMessage;

import java.util.ArrayList;

/**
 * 图片消息长按菜单事件
 */
public class ImageMessageLongClick implements ILongClick, MenuDialog.OnMenuItemClickListener {

    /**
     * 长按
     *
     * @param v        被点击的view
     * @param position 位置
     */
    @Override
    public boolean onItemLongClick(View v, int position) {
        ShortMessage msg = (ShortMessage) v.getTag();
        int status = msg.mMessageStatus;
        Context appContext = v.getContext().getApplicationContext();
        Resources res = appContext.getResources();
        ArrayList<MenuItem2> menuitems = new ArrayList<MenuItem2>();

        // 4: 发送失败
        if (4 == status) {
            menuitems.add(new MenuItem2(4,
                                              res.getString(R.string.edu_resend), true));
        }

        // Delete is offered for a failed message, or when the message has an id that differs from
        // its server id. For example, id "a" with server id "a" gives no delete item.
        if (4 == msg.mMessageStatus
                || (!TextUtils.isEmpty(msg.mMessageId)
                && !msg.mMessageId.equals(msg.mServerId))) {
            menuitems.add(new MenuItem2(2,
                                              res.getString(R.string.aliedu_delete), true));
        }


        // Returning false here lets the view treat the long press as unhandled.
        if (menuitems.isEmpty()) {
            return false;
        }
        MenuDialog menuDialog = new MenuDialog(v.getContext());
        menuDialog.show();
        menuDialog.setWindowGravity(Gravity.CENTER);
        menuDialog.setOnMenuItemClickListener(this);
        menuDialog.setHeaderTitle(msg.mFromName);
        // onMenuItemClick reads this tag back, so it must be in place before any item is clicked.
        menuDialog.setTag(msg);
        menuDialog.setItems(menuitems);

        Vibrator vibrator = (Vibrator) appContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        return true;
    }

    /**
     * 菜单点击事件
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
                SendFactory.getSender(context, SendType.IMAGE)
                        .resend(message);
                break;
            }
            case 2: {
                ChatSendManager.getInstance(context).deleteMessage(message);
                break;
            }
        }
        // Only checkable items close the dialog. The tag is cleared first so the closed dialog
        // keeps no message reference.
        boolean dismiss = menuItem.isCheckable();
        if (dismiss) {
            menuDialog.setTag(null);
            menuDialog.dismiss();
        }
    }
}
