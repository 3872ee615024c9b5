package com.alibaba.aliedu.modle.model.role;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;

/**
 * A chat with a contact or a group (type 4): mine when one of the user's roles sent it.
 */
public class GroupMessageRoleStrategy extends BaseMessageRoleStrategy {

    @Override
    public String getRole(Context context, ShortMessage msg) {
        return senderRole(context, msg);
    }
}
