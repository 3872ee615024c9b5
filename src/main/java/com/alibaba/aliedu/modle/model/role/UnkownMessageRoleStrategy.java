package com.alibaba.aliedu.modle.model.role;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;

/**
 * Any other message type: decided by the sender alone.
 */
public class UnkownMessageRoleStrategy extends BaseMessageRoleStrategy {

    @Override
    public String getRole(Context context, ShortMessage msg) {
        return senderRole(context, msg);
    }
}
