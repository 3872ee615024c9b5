/*
 * Hands out one sender per SendType, creating it on first request and caching it in a static map
 * for the life of the process.
 */
package com.alibaba.aliedu.chat.send;

import android.content.Context;

import java.util.HashMap;

public class SendFactory {
    private static HashMap<SendType, ISend> sendersByType = new HashMap<SendType, ISend>();

    /**
     * A cached sender keeps the Context passed when it was created; later calls reuse it and
     * ignore their own context. A null type throws NullPointerException at the switch.
     */
    public static ISend getSender(Context context, SendType type) {
        ISend result = null;
        if (sendersByType.containsKey(type)) {
            result = sendersByType.get(type);
        } else {
            switch (type) {
                case TEXT:
                    result = new TextSend(context);
                    break;
                case IMAGE:
                    result = new ImageSend(context);
                    break;
                case AUDIO:
                    result = new AudioSend(context);
                    break;
                case UNKOWN:
                    result = new UnknownSend(context);
                    break;
            }
            // put cache
            if (result != null) {
                sendersByType.put(type, result);
            }
        }

        return result;
    }


}
