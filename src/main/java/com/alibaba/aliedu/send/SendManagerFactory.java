/*
 * Maps a SendType to the singleton manager for that conversation kind, creating it on first use
 * with the given context.
 */
package com.alibaba.aliedu.send;

import android.content.Context;

public class SendManagerFactory {

    public static ISendManager getManager(Context context, SendType sendType) {
        ISendManager manager = null;
        switch (sendType) {
            case Chat:
                manager = ChatSendManager.getInstance(context);
                break;
            case Notification:
                manager = NotificationSendManager.getInstance(context);
                break;
            case Homework:
                manager = HomeworkSendManager.getInstance(context);
                break;
            // All three SendType constants have cases above, so this branch is reached only if the
            // enum gains another constant.
            default:
                manager = DefaultSendManager.getInstance(context);
                break;
        }
        return manager;
    }

}
