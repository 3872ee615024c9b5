/*
 * Stops a chat from being started with the user's own address, and shows the toast for a user who
 * is no longer in a group.
 */
package com.alibaba.aliedu.activity.contacts;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.util.ToastHelper;

public class ContactChatHelper {


    /**
     * 检查不能与自己聊天
     */
    public static boolean isNotSelf(Context context,String email) {
        Account account = ContactController.getInstance(context).getAccountByName(email);
        // Only an account whose name equals the email exactly blocks the chat; when no account is
        // found, the method returns true.
        if (account != null && account.getAccountName().equals(email)) {
            ToastHelper.show("不能与自己聊天");
            return false;
        }
        return true;
    }

    /**
     * Toast提示，你已经不是该群的成员
     */
    public static void showNotMemberToast(Context context){
        Toast.makeText(context.getApplicationContext(), "你已经不是该群的成员, 不能发送消息", Toast.LENGTH_SHORT).show();
    }
}
