/*
 * Both send paths work on EmailAsyncTask's serial executor: each locks the message, sets its
 * status to 2, updates the model picked by the conversation type its message type maps to, then
 * hands the message and callback to SendMessageHelper. The single instance keeps only the
 * application context, so no activity is held.
 */
package com.alibaba.aliedu.send;

import android.content.Context;

import com.alibaba.aliedu.model.service.ConversationParseUtil;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.SendMessageHelper;
import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.utility.EmailAsyncTask;

/**
 * Sends a message as it is given, with no recipient sync: it goes to the model of its message
 * type, is stored and queued.
 */
public class DefaultSendManager implements ISendManager {

    private static DefaultSendManager instance;
    private final Context context;

    private DefaultSendManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context creates the instance and later contexts are ignored; synchronized
     * stops two threads from creating two instances.
     */
    static synchronized DefaultSendManager getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultSendManager(context);
        }
        return instance;
    }

    @Override
    public void sendMessage(final ShortMessage message, final ISendMessageCallback callback) {
        // executeSerial runs these tasks one after another off the calling thread, so sends and
        // resends reach SendMessageHelper in call order.
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                // Locking the message keeps the status change, the model write and the handoff
                // together against other code that locks the same object.
                synchronized (message) {
                    message.mMessageStatus = 2;
                    message.mOwner = ShortMessage.ME;
                    ModelManager.getInstance(context)
                            .getModel(ConversationParseUtil.getConversationType(message.mMessageType))
                            .addMessage(message, false);
                    SendMessageHelper.getmInstance(context).sendMessage(message, callback, true);
                }
                return null;
            }
        }.executeSerial((Void[]) null);
    }

    @Override
    public void resendMessage(final ShortMessage message, final ISendMessageCallback callback) {
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized (message) {
                    message.mMessageStatus = 2;
                    // A resend adds nothing to the model; it sets status 2 on the entry with this
                    // server id before the retry.
                    ModelManager.getInstance(context)
                            .getModel(ConversationParseUtil.getConversationType(message.mMessageType))
                            .modifyMessageStatus(message.mServerId, 2);
                    SendMessageHelper.getmInstance(context).retrySendMessage(message, callback);
                }
                return null;
            }
        }.executeSerial((Void[]) null);
    }
}
