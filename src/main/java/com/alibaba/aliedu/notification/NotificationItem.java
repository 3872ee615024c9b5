package com.alibaba.aliedu.notification;

import com.alibaba.aliedu.modle.NotificationMessage;

/**
 * A row of a notice list waiting to be shown: the notice and whether it was sent by this
 * account.
 */
public class NotificationItem {
    public NotificationMessage message;
    public boolean sent;
}
