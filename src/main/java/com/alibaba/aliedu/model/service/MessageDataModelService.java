/*
 * Exposes the message data model to other components through Android binding: onBind hands out one
 * stub, and each stub method logs where relevant and then forwards its arguments, together with
 * the application context, to the static helpers in MessageDataModelServiceUtil. The stub keeps no
 * per-client state. The only shared state is the static callback list, which each setCallback call
 * adds to and which outlives any single service instance.
 */
package com.alibaba.aliedu.model.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageDataModelService extends Service {

    public static final String TAG = "MessageDataModelService";

    public static boolean isDebug = true;

    /**
     * Static, so registrations belong to the class rather than to one bound service instance. The
     * copy-on-write list lets readers iterate while binder threads add entries, without further
     * locking.
     */
    public static List<IOpenServiceCallback> mCallbockList = new CopyOnWriteArrayList<IOpenServiceCallback>();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each method passes getApplicationContext() rather than the service itself, so the helpers
     * receive a context that is not tied to this service instance's lifetime.
     */
    private final IMessageDataModelService.Stub mBinder = new IMessageDataModelService.Stub() {

        @Override
        public void reomveMessage(String serverId, int msgType) throws RemoteException {
            MessageDataModelServiceUtil.reomveMessage(MessageDataModelService.this.getApplicationContext(), serverId, msgType);
        }

        @Override
        public void addMessages(List<ShortMessage> msgList, int msgType, boolean isSync) throws RemoteException {
            // msgList must be non-null: its size is read for logging before the call is delegated,
            // so a null list throws here instead of reaching the model.
            LogUtil.log("MESSAGE_PUSH_NOTIFY_" + this.getClass().getSimpleName(), "addConversationMessage isSync=" + isSync + ", msgType = " + msgType + ", size = " + msgList.size());
            Log.d(TAG, "addConversationMessage isSync=" + isSync + ", msgType = " + msgType + ", size = " + msgList.size());
            MessageDataModelServiceUtil.addMessages(MessageDataModelService.this.getApplicationContext(), msgList, msgType, isSync);
        };


        @Override
        public void updateMessage(String oldServerId, ShortMessage message, boolean isSync) {
            LogUtil.log("MESSAGE_PUSH_NOTIFY_" + this.getClass().getSimpleName(), "updateMessage isSync=" + isSync + ", oldServerId = " + oldServerId);
            Log.d(TAG, "updateMessage isSync=" + isSync + ", oldServerId = " + oldServerId);
            MessageDataModelServiceUtil.updateMessage(MessageDataModelService.this.getApplicationContext(), oldServerId, message, isSync);
        };


        @Override
        public void modifyMessageStatus(String serverId, int status, int msgType) {
            LogUtil.log("MESSAGE_PUSH_NOTIFY_" + this.getClass().getSimpleName(), "modifyMessageStatus serverId = " + serverId + ", status = " + status);
            // Only the status is logged here; serverId appears in the LogUtil line above but not
            // in this one.
            Log.d(TAG, "modifyMessageStatus isSync=" + ", status = " + status);
            MessageDataModelServiceUtil.modifyMessageStatus(MessageDataModelService.this.getApplicationContext(), serverId, status, msgType);
        };


        @Override
        public void modifyMessageReadFlag(String serverId, int read, int msgType, boolean isSync) throws RemoteException {
            LogUtil.log("MESSAGE_PUSH_NOTIFY_" + this.getClass().getSimpleName(), "modifyMessageStatus serverId = " + serverId + ", read = " + read);
            Log.d(TAG, "modifyMessageStatus isSync=" + ", read = " + read);
            MessageDataModelServiceUtil
            .modifyMessageReadFlag(
                    MessageDataModelService.this.getApplicationContext(),
                    serverId,
                    read,
                    msgType,
                    isSync);
        };


        @Override
        public void modifyMessageLoadFlag(String serverId, int flagLoad, int msgType, boolean isSync) throws RemoteException {
            LogUtil.log("MESSAGE_PUSH_NOTIFY_" + this.getClass().getSimpleName(), "modifyMessageStatus serverId = " + serverId + ", flagLoad = " + flagLoad);
            Log.d(TAG, "modifyMessageStatus isSync=" + ", flagLoad = " + flagLoad);
            MessageDataModelServiceUtil.modifyMessageLoadFlag(MessageDataModelService.this.getApplicationContext(), serverId, flagLoad, msgType, isSync);
        };

        @Override
        public void setCallback(IOpenServiceCallback callback) throws RemoteException {
            // Appends without checking for duplicates, so the same callback registered twice
            // appears twice. No method in this class removes entries.
            mCallbockList.add(callback);
        }

        @Override
        public void clear(int messageType) throws RemoteException {
            // The integer type is mapped to a conversation type in the utility, and all messages
            // in that model are cleared, not just one.
            MessageDataModelServiceUtil.clear(MessageDataModelService.this.getApplicationContext(), messageType);
        };

    };
}
