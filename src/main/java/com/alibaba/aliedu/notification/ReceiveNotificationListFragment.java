package com.alibaba.aliedu.notification;

import com.alibaba.aliedu.modle.NotificationMessage;
import com.alibaba.aliedu.modle.NotificationModel;

import java.util.List;

/**
 * The notices the current role has received; a tap opens the detail in receive form.
 */
public class ReceiveNotificationListFragment extends NotificationListFragment {

    public static ReceiveNotificationListFragment newInstance() {
        return new ReceiveNotificationListFragment();
    }

    @Override
    protected List<NotificationMessage> loadMessages(NotificationModel model) {
        return model.getCurrentRoleReceiveNotificationMessage();
    }

    @Override
    protected int getDetailFrom() {
        return NotificationDetailActivity.FROM_RECEIVE;
    }
}
