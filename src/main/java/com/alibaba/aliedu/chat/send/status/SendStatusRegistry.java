/*
 * Static lookup from SendType to its progress store; only IMAGE is registered, so every other type
 * returns null.
 */
package com.alibaba.aliedu.chat.send.status;

import com.alibaba.aliedu.chat.send.SendType;

import java.util.HashMap;

public class SendStatusRegistry {
    private static HashMap<SendType,ISendStatus> statusByType = new HashMap<SendType,ISendStatus>();
    static {
        statusByType.put(SendType.IMAGE, new ImageSendStatus());
    }

    public static ISendStatus getStatus(SendType type) {
        return statusByType.get(type);
    }
}
