package com.alibaba.aliedu.send;

import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.ShortMessage;

public interface ISendManager {

    /**
     * Sends a new message; resendMessage sends one that is already stored again.
     */
    public void sendMessage(final ShortMessage message, final ISendMessageCallback callback);

    public void resendMessage(final ShortMessage message, final ISendMessageCallback callback);

}
