/*
 * BaseSendManager subclass for notification conversations, handling message types 1 and 2. A type
 * 1 message first has its recipients resolved through ContactController.syncMembersThenNotify; on
 * success mToList is replaced and the message is sent, and on an empty result the stored status
 * becomes 4 by server id and a toast is shown. The first send also saves the failed message to the
 * outbox, while a retry does not. Type 2 sends directly, and retries pass false as the third
 * argument to sendMessage.
 */
package com.alibaba.aliedu.send;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.SendMessageHelper;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.ToastUtils;

public class NotificationSendManager extends BaseSendManager {

    private static final String TAG = "NotificationSendManager";
    /**
     * volatile lets the double-checked getInstance publish a fully constructed instance to other
     * threads.
     */
    private static volatile NotificationSendManager instance;

    private NotificationSendManager(Context context) {
        super(context);
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance.
     */
    static NotificationSendManager getInstance(Context context) {
        if (NotificationSendManager.instance == null) {
            synchronized (NotificationSendManager.class) {
                if (NotificationSendManager.instance == null) {
                    instance = new NotificationSendManager(context);
                }
            }
        }
        return NotificationSendManager.instance;
    }

    @Override
    protected void validateMessage(ShortMessage message) {
        // This check runs only when Java assertions are enabled; otherwise any type passes
        // through.
        assert ((2 == message.mMessageType) || (1 == message.mMessageType));
    }

    @Override
    protected ConversationType getConversationType() {
        return ConversationType.Notification;
    }

    @Override
    protected void doSend(final ShortMessage message, final ISendMessageCallback callback) {
        if (1 == message.mMessageType) {
            Log.d(TAG, "send notification, sync contact");
            // The send finishes inside the callback, so whether a type 1 message is sent depends
            // on syncMembersThenNotify invoking loadNotificationMessageTo.
            ContactController.getInstance(this.context).syncMembersThenNotify(message.mToList, new ContactControllerCallback() {
                @Override
                public void loadNotificationMessageTo(String to) {
                    if (TextUtils.isEmpty(to)) {
                        Log.d(TAG, "send notification, sync contact failed");
                        // Unlike the homework manager, the failure status is written to the model
                        // by mServerId rather than set on the message object.
                        ModelManager.getInstance(context).getModel(getConversationType()).modifyMessageStatus(message.mServerId, 4);
                        ToastUtils.show("通知发送失败");  // TODO: hardcode
                        SendMessageHelper.getmInstance(context).saveMessage2Outbox(message);
                    } else {
                        Log.d(TAG, "send notification, sync contact success");
                        // The resolved recipient string replaces mToList before sending, so the
                        // stored object carries the expanded list afterwards.
                        message.mToList = to;
                        SendMessageHelper.getmInstance(context).sendMessage(message, callback, true);
                    }
                }
            });
        } else if (2 == message.mMessageType) {
            SendMessageHelper.getmInstance(context).sendMessage(message, callback, true);
        }
    }

    @Override
    protected void doRetry(final ShortMessage message, final ISendMessageCallback callback) {
        if (1 == message.mMessageType) {
            Log.d(TAG, "retry send notification, sync contact");
            ContactController.getInstance(this.context).syncMembersThenNotify(message.mToList, new ContactControllerCallback() {
                @Override
                public void loadNotificationMessageTo(String to) {
                    if (TextUtils.isEmpty(to)) {
                        Log.d(TAG, "retry send notification, sync contact failed");
                        ModelManager.getInstance(context).getModel(getConversationType()).modifyMessageStatus(message.mServerId, 4);
                        ToastUtils.show("通知发送失败");  // TODO: hardcode
                    } else {
                        Log.d(TAG, "retry send notification, sync contact success");
                        message.mToList = to;
                        SendMessageHelper.getmInstance(context).sendMessage(message, callback, false);
                    }
                }
            });
        } else {
            SendMessageHelper.getmInstance(this.context).sendMessage(message, callback, false);
        }
    }

}
