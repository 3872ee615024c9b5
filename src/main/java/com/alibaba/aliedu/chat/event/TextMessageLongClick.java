/*
 * Shows and handles the long-press menu for a text message taken from the view's tag. The dialog
 * is created, tagged with the message and shown before its items are set. Copy is always present,
 * so the press is always consumed with a short vibration. onMenuItemClick reads the message back
 * from the dialog tag to resend it as text, delete it, or copy its snippet to the clipboard.
 */
package com.alibaba.aliedu.chat.event;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.send.SendFactory;
import com.alibaba.aliedu.chat.send.SendType;
import com.alibaba.aliedu.menu.MenuDialog;
import com.alibaba.aliedu.menu.MenuItem2;
import com.alibaba.aliedu.modle.ShortMessage;

import java.util.ArrayList;

/**
 * 文本消息长按菜单事件
 */
public class TextMessageLongClick implements ILongClick, MenuDialog.OnMenuItemClickListener {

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
        // There is no early return here, so the dialog appears for every text message.
        MenuDialog menuDialog = new MenuDialog(v.getContext());
        menuDialog.setTag(msg);
        menuDialog.show();
        menuDialog.setOnMenuItemClickListener(this);
        menuDialog.setHeaderTitle(msg.mFromName);
        menuDialog.setWindowGravity(Gravity.CENTER);

        ArrayList<MenuItem2> menuitems = new ArrayList<MenuItem2>();
        menuitems.add(new MenuItem2(3,
                                          res.getString(android.R.string.copy), true));

        // 4: 发送失败
        if (4 == status) {
            menuitems.add(new MenuItem2(4,
                                              res.getString(R.string.edu_resend), true));
        }

        // Delete appears for a failed message, or when the message id is non-empty and not equal
        // to the server id.
        if (4 == msg.mMessageStatus
                || (!TextUtils.isEmpty(msg.mMessageId)
                    && !msg.mMessageId.equals(msg.mServerId))) {
            menuitems.add(new MenuItem2(2,
                                              res.getString(R.string.aliedu_delete), true));
        }


        menuDialog.setItems(menuitems);

        Vibrator vibrator = (Vibrator) appContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        return true;
    }

    /**
     * 菜单点击事件
     *
     * @param menuItem   被点击的menu
     * @param menuDialog menu的dialog
     */
    @Override
    public void onMenuItemClick(MenuItem2 menuItem, MenuDialog menuDialog) {
        ShortMessage message = (ShortMessage) menuDialog.getTag();
        int id = menuItem.getId();
        // The application context serves the sender, ChatSendManager and the clipboard service;
        // the toast below uses the dialog's own context.
        Context context = menuDialog.getContext().getApplicationContext();
        switch (id) {
            case 4: {
                SendFactory.getSender(context, SendType.TEXT).resend(message);
                break;
            }
            case 2: {
                ChatSendManager.getInstance(context).deleteMessage(message);
                break;
            }
            case 3: {
                ClipboardManager cm = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies mSnippet, the same text the double-click popup previews.
                cm.setText(message.mSnippet);
                Toast.makeText(menuDialog.getContext(), "已复制", Toast.LENGTH_SHORT).show();
                break;
            }
        }

        // Only checkable items close the dialog. Clearing the tag first leaves no message on the
        // dismissed dialog.
        boolean dismiss = menuItem.isCheckable();
        if (dismiss) {
            menuDialog.setTag(null);
            menuDialog.dismiss();
        }
    }
}
