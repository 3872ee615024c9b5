package com.alibaba.aliedu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm receiver for mailbox-level sync requests.
 */
public class MailboxAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which goes on to onMailboxAlarm. Only an explicit 0 starts the
        // whole service.
        long mailbox = intent.getLongExtra("mailbox", -1);
        if (mailbox == 0) {
            // A mailbox of zero starts the whole service
            context.startService(new Intent(context, MailPushService.class));
        } else {
            MailPushService.onMailboxAlarm(context, mailbox);
        }
    }

}
