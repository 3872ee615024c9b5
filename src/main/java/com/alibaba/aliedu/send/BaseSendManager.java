/*
 * Shared send pipeline for the conversation-specific managers: sendMessage and resendMessage each
 * wrap the message in a background task run with executeSerial, so tasks started here queue behind
 * one another. The send task calls validateMessage, fills in status, account key and sender
 * fields, stores the message in the model for getConversationType, and then hands it to doSend.
 * The retry task sets status 2 on the object and in the model before calling doRetry. Both tasks
 * lock the ShortMessage itself while they run, so a send and a resend of the same object cannot
 * interleave, and subclasses supply the four abstract hooks.
 */
package com.alibaba.aliedu.send;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.model.AccountSender;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.utility.EmailAsyncTask;

public abstract class BaseSendManager implements ISendManager {

    /**
     * Stored as passed in and used by subclasses for ContactController, ModelManager and
     * SendMessageHelper lookups.
     */
    final protected Context context;

    /**
     * Package-private, so concrete managers must live in this package.
     */
    BaseSendManager(Context context) {
        this.context = context;
    }

    @Override
    public void sendMessage(ShortMessage message, ISendMessageCallback callback) {
        SendTask task = new SendTask(message, callback);
        task.executeSerial();
    }

    @Override
    public void resendMessage(ShortMessage message, ISendMessageCallback callback) {
        RetrySendTask task = new RetrySendTask(message, callback);
        task.executeSerial();
    }

    /**
     * Reloads the model for this manager's conversation type; neither task below calls it.
     */
    protected void refreshConversationModel() {
        ConversationType type = getConversationType();
        ModelManager.getInstance(this.context).getModel(type).refresh();
    }

    protected abstract ConversationType getConversationType();
    protected abstract void validateMessage(ShortMessage message);
    protected abstract void doSend(ShortMessage message, ISendMessageCallback callback);
    protected abstract void doRetry(ShortMessage message, ISendMessageCallback callback);

    private class SendTask extends EmailAsyncTask<Void, Void, Long> {
        private ShortMessage message;
        private ISendMessageCallback callback;

        public SendTask(ShortMessage message, ISendMessageCallback callback) {
            super(null);
            this.message = message;
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(Void... params) {
            // Locking on the message object keeps this work apart from any other task holding the
            // same ShortMessage, including a RetrySendTask.
            synchronized (this.message) {
                validateMessage(message);
                message.mMessageStatus = 2;//消息发送状态
                message.mAccountKey = AliEduAccountModel.getInstance().getAccount().mId;
                // With no sender set, the first address in mToList is looked up as a sender
                // (second argument false), and its Address fills mFromList, mFromEmail and
                // mFromName; for mToList "A <a@x>" the lookup key is "a@x".
                if (TextUtils.isEmpty(message.mFromList)) {
                    Address[] fromAddressArray = Address.parse(message.mToList);
                    ContactController contactController = ContactController.getInstance(context);
                    AccountSender accountSender = contactController.getSenderByEmail(fromAddressArray[0].getAddress(),
                        false);
                    Address senderAddress = null;
                    if (accountSender != null) {
                        senderAddress = accountSender.getAddress();
                    }
                    assert (senderAddress != null);
                    message.mFromList = senderAddress.toString();
                    message.mFromEmail = senderAddress.getAddress();
                    message.mFromName = senderAddress.getPersonal();
                } else if (TextUtils.isEmpty(message.mFromName)) {
                    Address emailAddress = Address.unpackFirst(message.mFromList);
                    message.mFromName = emailAddress.getPersonal();
                    message.mFromEmail = emailAddress.getAddress();
                }
                message.mOwner = 1;
                ConversationType type = getConversationType();
                // The message is added to the local model before doSend, so it is stored while
                // delivery is attempted.
                ModelManager.getInstance(context).getModel(type).addMessage(message, false);
                doSend(message, callback);
            }
            // Returns mId after addMessage and doSend have run; onSuccess does nothing with it.
            return message.mId;
        }

        @Override
        protected void onSuccess(Long result) {
        }

    }

    private class RetrySendTask extends EmailAsyncTask<Void, Void, Long> {
        private ShortMessage message;
        private ISendMessageCallback callback;

        public RetrySendTask(ShortMessage message, ISendMessageCallback callback) {
            super(null);
            this.message = message;
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(Void... params) {
            synchronized (this.message) {
                message.mMessageStatus = 2;//消息发送状态
                ConversationType type = getConversationType();
                // The status change goes to the model by mServerId, so the stored row matches the
                // object before doRetry runs.
                ModelManager.getInstance(context).getModel(type).modifyMessageStatus(message.mServerId, 2);
                doRetry(message, callback);
            }
            return message.mId;
        }

        @Override
        protected void onSuccess(Long result) {
        }

    }

}
