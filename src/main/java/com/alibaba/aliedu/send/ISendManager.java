package com.alibaba.aliedu.send;

import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.ShortMessage;

public interface ISendManager {

    /**
     * Sends a new message; retryMessage resends one that is already stored.
     */
    public void sendMessage(final ShortMessage message, final ISendMessageCallback callback);

    public void resendMessage(final ShortMessage message, final ISendMessageCallback callback);

}
