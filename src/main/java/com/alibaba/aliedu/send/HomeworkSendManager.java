/*
 * BaseSendManager subclass for homework conversations, handling message types 7 and 8. A type 7
 * message first has its recipients resolved through ContactController.syncMembersThenNotify, and
 * the callback either replaces mToList with the resolved list and sends, or, on an empty result,
 * sets status 4 and saves the message to the outbox. Type 8 goes straight to SendMessageHelper.
 * Retries follow the same split but pass false as the third argument to sendMessage.
 */
package com.alibaba.aliedu.send;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.SendMessageHelper;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

public class HomeworkSendManager extends BaseSendManager {

    private static final String TAG = "HomeworkSendManager";
    /**
     * volatile lets the double-checked getInstance publish a fully constructed instance to other
     * threads.
     */
    private static volatile HomeworkSendManager instance;

    private HomeworkSendManager(Context context) {
        super(context);
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance.
     */
    static HomeworkSendManager getInstance(Context context) {
        if (HomeworkSendManager.instance == null) {
            synchronized (HomeworkSendManager.class) {
                if (HomeworkSendManager.instance == null) {
                    instance = new HomeworkSendManager(context);
                }
            }
        }
        return HomeworkSendManager.instance;
    }

    @Override
    protected void validateMessage(ShortMessage message) {
        // This check runs only when Java assertions are enabled; otherwise any type passes
        // through.
        assert ((8 == message.mMessageType) || (7 == message.mMessageType));
    }

    @Override
    protected ConversationType getConversationType() {
        return ConversationType.HomeWork;
    }

    @Override
    protected void doSend(final ShortMessage message, final ISendMessageCallback callback) {
        // For type 7 the actual send happens inside the callback, so delivery depends on
        // syncMembersThenNotify invoking loadNotificationMessageTo.
        if (7 == message.mMessageType) {
            ContactController.getInstance(this.context).syncMembersThenNotify(message.mToList, new ContactControllerCallback() {
                @Override
                public void loadNotificationMessageTo(String to) {
                    // An empty resolved list means no recipients could be loaded, so the message
                    // goes to the outbox with status 4 instead of being sent.
                    if (TextUtils.isEmpty(to)) {
                        message.mMessageStatus = 4;
                        SendMessageHelper.getmInstance(context).saveMessage2Outbox(message);
                    } else {
                        message.mToList = to;
                        SendMessageHelper.getmInstance(context).sendMessage(message, callback, true);
                    }
                }
            });
        } else if (8 == message.mMessageType) {
            SendMessageHelper.getmInstance(context).sendMessage(message, callback, true);
        }
    }

    @Override
    protected void doRetry(final ShortMessage message, final ISendMessageCallback callback) {
        if (7 == message.mMessageType) {
            Log.d(TAG, "retry send notification, sync contact");
            ContactController.getInstance(this.context).syncMembersThenNotify(message.mToList, new ContactControllerCallback() {
                @Override
                public void loadNotificationMessageTo(String to) {
                    if (TextUtils.isEmpty(to)) {
                        message.mMessageStatus = 4;
                        SendMessageHelper.getmInstance(context).saveMessage2Outbox(message);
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
