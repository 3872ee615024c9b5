/*
 * Singleton ISendManager for chat messages that runs its own tasks instead of BaseSendManager's
 * pipeline. A send runs ChatSendTask serially: it fills sender fields from mFromList when needed,
 * sets the account key, picks message type 4 or 3 from whether the recipient is a known contact,
 * stores the message in the Chat model with status 2, and passes it to SendMessageHelper unless a
 * flag bit is set. A resend runs ChatRetryTask in parallel, which updates the stored status by
 * server id and then calls retrySendMessage. Both tasks lock the message object for their whole
 * run.
 */
package com.alibaba.aliedu.send;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.SendMessageHelper;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.EmailAsyncTask;

public class ChatSendManager implements ISendManager {

    private static ChatSendManager instance;
    private final Context context;

    private ChatSendManager(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to a
        // shorter-lived Context.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked creation: the first caller's context is the one kept, and later context
     * arguments are ignored.
     */
    static ChatSendManager getInstance(Context context) {
        if (ChatSendManager.instance == null) {
            synchronized (ChatSendManager.class) {
                if (ChatSendManager.instance == null) {
                    ChatSendManager.instance = new ChatSendManager(context);
                }
            }
        }
        return ChatSendManager.instance;
    }

    @Override
    public void sendMessage(ShortMessage message, ISendMessageCallback callback) {
        ChatSendTask task = new ChatSendTask(message, callback);
        // Serial execution runs new chat sends one after another, so messages are stored and
        // dispatched in call order.
        task.executeSerial((Void[]) null);
    }

    @Override
    public void resendMessage(ShortMessage message, ISendMessageCallback callback) {
        ChatRetryTask task = new ChatRetryTask(message, callback);
        // Retries run in parallel and so do not wait behind queued sends; the per-message lock
        // still keeps a retry and a send of the same object apart.
        task.executeParallel((Void[]) null);
    }

    private class ChatSendTask extends EmailAsyncTask<Void, Void, Long> {
        private ShortMessage message;
        private ISendMessageCallback callback;

        public ChatSendTask(ShortMessage message, ISendMessageCallback callback) {
            super(null);
            this.message = message;
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(Void... params) {
            synchronized (this.message) {
                // The SendMessageTime logs bracket each main step with a timestamp for timing.
                Log.d("SendMessageTime", "SendShortMessageTask:doInBackground before time =" + System.currentTimeMillis());

                // Sender fields are filled only when mFromEmail is empty, and then mFromList must
                // hold at least one address to unpack.
                if (TextUtils.isEmpty(this.message.mFromEmail)) {
                    final Address from = Address.unpackFirst(this.message.mFromList);
                    this.message.mFromEmail = from.getAddress();
                    this.message.mFromName = from.getPersonal();
                }

                Account account = AliEduAccountModel.getInstance().getAccount();
                this.message.mAccountKey = account.mId;

                Log.d("SendMessageTime", "SendShortMessageTask:doInBackground medum 1 time =" + System.currentTimeMillis());

                //根据to地址判断是否是已知联系人，未知联系人的话要以陌生人的方式发送出去
                final Address to = Address.unpackFirst(this.message.mToList);
                ContactController contactController = ContactController.getInstance(ChatSendManager.this.context);
                // Known recipients end with type 4 and unknown ones with type 3; the type is set
                // before addMessage so the stored message carries it.
                int messageType = 4;
                if (contactController.isKnownEmail(to.getAddress())) {
                    messageType = 4;
                } else {
                    messageType = 3;
                }
                this.message.mMessageType = messageType;

                Log.d("SendMessageTime","SendShortMessageTask:doInBackground medum 2 time =" + System.currentTimeMillis());

                this.message.mMessageStatus = 2;
                // The message is stored with status 2 before the flag check, so a flagged message
                // is still kept in the Chat model.
                ModelManager.getInstance(ChatSendManager.this.context).getModel(ConversationType.Chat).addMessage(this.message, false);

                Log.d("SendMessageTime", "SendShortMessageTask:doInBackground after time =" + System.currentTimeMillis());
                // with this flag set the message is only stored, not sent
                if (0L == (this.message.mFlags & 0x40000000L)) {
                    // Passes true as the third argument, as first sends in the other managers do,
                    // while their retries pass false.
                    SendMessageHelper.getmInstance(context).sendMessage(this.message, this.callback, true);
                }
            }
            return this.message.mId;
        }

        @Override
        protected void onSuccess(Long result) {
        }

    }

    private class ChatRetryTask extends EmailAsyncTask<Void, Void, Long> {
        private ShortMessage message;
        private ISendMessageCallback callback;

        public ChatRetryTask(ShortMessage message, ISendMessageCallback callback) {
            super(null);
            this.message = message;
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(Void... params) {
            synchronized (this.message) {
                this.message.mMessageStatus = 2;//消息发送状态
                ModelManager.getInstance(ChatSendManager.this.context).getModel(ConversationType.Chat).modifyMessageStatus(this.message.mServerId, 2);
                SendMessageHelper.getmInstance(context).retrySendMessage(this.message, this.callback);
            }
            // Returns 0L instead of mId; onSuccess ignores the result either way.
            return 0L;
        }

        @Override
        protected void onSuccess(Long result) {
        }

    }

}
