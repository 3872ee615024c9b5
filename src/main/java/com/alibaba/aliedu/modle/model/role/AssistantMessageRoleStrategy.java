package com.alibaba.aliedu.modle.model.role;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;

/**
 * An assistant (public account) message, type 5: always from the other side.
 */
public class AssistantMessageRoleStrategy extends BaseMessageRoleStrategy {

    @Override
    public String getRole(Context context, ShortMessage msg) {
        return ROLE_OTHER;
    }
}
