/*
 * Sets up the shared EditBaseNHActivity editor for notifications: content type 3 like the homework
 * editor, message type 1, the notification edit title and the Notification sender. start is a
 * static entry point that forwards to launch.
 */
package com.alibaba.aliedu.notification;

import android.content.Context;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.send.SendType;

public class EditNotificationDetailActivity extends EditBaseNHActivity {

    /**
     * Opens the editor for the default account (AliEduController's notification-editor event).
     */
    public static void start(Context context) {
        launch(context);
    }

    @Override
    protected int getContentType() {
        return 3;
    }

    @Override
    protected int getMessageType() {
        return 1;
    }

    @Override
    protected int getTitleResId() {
        return R.string.aliedu_notification_edit_title;
    }

    @Override
    protected SendType getSender() {
        return SendType.Notification;
    }
}
