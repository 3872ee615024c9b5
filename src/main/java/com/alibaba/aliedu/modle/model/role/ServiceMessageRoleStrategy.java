package com.alibaba.aliedu.modle.model.role;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;

/**
 * A service account message, type 6: always from the other side.
 */
public class ServiceMessageRoleStrategy extends BaseMessageRoleStrategy {

    @Override
    public String getRole(Context context, ShortMessage msg) {
        return ROLE_OTHER;
    }
}
