package com.alibaba.aliedu.modle.model.role;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.mail.Address;

/**
 * Tells who a message belongs to, as a ";"-separated list of "me" (sent from one of the user's
 * roles) and "other"; ModelUtil.setMsgOwner turns it into the owner bits.
 */
public abstract class BaseMessageRoleStrategy {

    public static final String ROLE_ME = "me";
    public static final String ROLE_OTHER = "other";

    public abstract String getRole(Context context, ShortMessage msg);

    /**
     * Whether the sender is one of the user's own roles.
     */
    protected boolean isSentByMe(Context context, ShortMessage msg) {
        String from = msg.mFromEmail;
        if (TextUtils.isEmpty(from) && !TextUtils.isEmpty(msg.mFromList)) {
            Address address = Address.unpackFirst(msg.mFromList);
            from = address == null ? null : address.getAddress();
        }
        return !TextUtils.isEmpty(from) && ContactController.getInstance(context).isAccountEmail(from);
    }

    protected String senderRole(Context context, ShortMessage msg) {
        return isSentByMe(context, msg) ? ROLE_ME : ROLE_OTHER;
    }
}
