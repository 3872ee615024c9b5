package com.alibaba.aliedu.modle.model.role;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;

/**
 * A chat with a stranger (type 3): mine when one of the user's roles sent it.
 */
public class SingleMessageRoleStrategy extends BaseMessageRoleStrategy {

    @Override
    public String getRole(Context context, ShortMessage msg) {
        return senderRole(context, msg);
    }
}
