/*
 * Background service that sends short messages through three producer and consumer pairs, each
 * sharing its own blocking queue: one for ordinary messages, one for messages with attachments,
 * and one for a background case. The binder's addSendMessage records an optional status callback
 * by server id and routes the message to one producer. onCreate creates each pair and starts each
 * consumer with Utility.runAsync, and the consumers read from the queues. Static helpers let other
 * code report send results back to the registered client by server id. onStartCommand and
 * onDestroy both act to keep the service running.
 */
package com.alibaba.aliedu.model.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.DebugConfig;
import com.android.emailcommon.utility.Utility;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SendMessageService extends Service {

    public static String TAG = "SendMessageService";

    /**
     * Static and guarded by synchronizing on the map itself. Because it is keyed by mServerId, a
     * second message with the same id replaces the earlier callback, and an entry stays until
     * removeSendMessagCallback is called.
     */
    private static HashMap<String, ISendMessageCallback> mCallbackMap = new HashMap<String, ISendMessageCallback>();

    private ShortMessageProductor mBackgroundSendShortMessageProductor;

    private ShortMessageProductor mLargeSendShortMessageProductor;

    private ShortMessageProductor mSendShortMessageProductor;

    private ShortMessageConsumer mSendShortMessageConsumer;
    private ShortMessageConsumer mLargeSendShortMessageConsumer;

    private ShortMessageConsumer mBackgroundSendShortMessageConsumer;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final ISendMessageService.Stub mBinder = new ISendMessageService.Stub() {

        @Override
        public void addSendMessage(ShortMessage shortMessage, ISendMessageCallback callback) throws RemoteException {
            if (callback != null) {
                synchronized (mCallbackMap) {
                    mCallbackMap.put(shortMessage.mServerId, callback);
                }
            }
            if (DebugConfig.enabled) {
                Log.d(TAG, "addSendShortMessage shortMessage " + shortMessage);
            }
            // Order of the checks matters: owner bit 1 set together with message type 2 goes to
            // the background queue even when there is an attachment. Otherwise an mHasAttachment
            // of 1 selects the large queue, and everything else takes the ordinary one. For
            // example, owner 3, type 2, attachment 1 goes to background.
            if ((shortMessage.mOwner & 1) != 0 && shortMessage.mMessageType == 2) {
                mBackgroundSendShortMessageProductor.addSendShortMesssage(shortMessage);
            } else if (shortMessage.mHasAttachment == 1) {
                mLargeSendShortMessageProductor.addSendShortMesssage(shortMessage);
            } else {
                mSendShortMessageProductor.addSendShortMesssage(shortMessage);
            }
        }
    };

    /**
     * onCreate hands each queue to exactly one producer and one consumer.
     */
    BlockingQueue<ShortMessage> mSendShortMessageQueue = new LinkedBlockingQueue<ShortMessage>();

    BlockingQueue<ShortMessage> mLargeSendShortMessageQueue = new LinkedBlockingQueue<ShortMessage>();

    BlockingQueue<ShortMessage> mBackgroundSendShortMessageQueue = new LinkedBlockingQueue<ShortMessage>();

    public static void sendMessageCallback(String serverId, int status) {
        try {
            ISendMessageCallback callback;
            synchronized (mCallbackMap) {
                callback = mCallbackMap.get(serverId);
            }
            // The callback is invoked outside the lock, so a slow remote call does not hold up
            // threads that register or remove callbacks. A RemoteException is only printed.
            if (callback != null) {
                callback.sendMessageStatus(serverId, status);
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public static void sendMessageFailedCallback(String serverId, int status) {
        try {
            ISendMessageCallback callback;
            synchronized (mCallbackMap) {
                callback = mCallbackMap.get(serverId);
            }
            if (callback != null) {
                callback.sendMessageFailed(serverId, status);
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public static void removeSendMessagCallback(String serverId) {
        synchronized (mCallbackMap) {
            mCallbackMap.remove(serverId);
        }
    }


    @Override
    public void onCreate() {
        if (DebugConfig.enabled) {
            Log.d(TAG, "Service onCreate() sevice = " + this);
        }
        // The null checks stop onCreate from replacing pairs that already exist on this instance.
        // Only the background pair gets true as its last constructor argument.
        if (mBackgroundSendShortMessageProductor == null) {
            mBackgroundSendShortMessageProductor = new ShortMessageProductor(getApplicationContext(),
                    mBackgroundSendShortMessageQueue, true);
        }

        if (mLargeSendShortMessageProductor == null) {
            mLargeSendShortMessageProductor = new ShortMessageProductor(getApplicationContext(),
                    mLargeSendShortMessageQueue, false);
        }

        if (mSendShortMessageProductor == null) {
            mSendShortMessageProductor = new ShortMessageProductor(getApplicationContext(),
                    mSendShortMessageQueue, false);
        }

        if (mSendShortMessageConsumer == null) {
            mSendShortMessageConsumer = new ShortMessageConsumer(getApplicationContext(), mSendShortMessageQueue, false);
            Utility.runAsync(mSendShortMessageConsumer);
        }

        if (mLargeSendShortMessageConsumer == null) {
            mLargeSendShortMessageConsumer = new ShortMessageConsumer(getApplicationContext(), mLargeSendShortMessageQueue, false);
            Utility.runAsync(mLargeSendShortMessageConsumer);
        }

        if (mBackgroundSendShortMessageConsumer == null) {
            mBackgroundSendShortMessageConsumer = new ShortMessageConsumer(getApplicationContext(), mBackgroundSendShortMessageQueue, true);
            Utility.runAsync(mBackgroundSendShortMessageConsumer);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DebugConfig.enabled) {
            Log.d(TAG, "Service onStartCommand()");
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (DebugConfig.enabled) {
            Log.d(TAG, "Service onDestory() sevice = " + this);
        }
        // Calling startService from onDestroy means that stopping the service is followed by a
        // request to start it again.
        startMySelf();
    }


    /**
     * Leaves every producer and consumer null, and only onCreate creates them again, so an
     * addSendMessage call on this instance after clear would throw.
     */
    public void clear() {
        mLargeSendShortMessageProductor = null;
        mSendShortMessageProductor = null;
        mBackgroundSendShortMessageProductor = null;
        mLargeSendShortMessageQueue.clear();
        mBackgroundSendShortMessageQueue.clear();
        mSendShortMessageQueue.clear();

        mBackgroundSendShortMessageConsumer.clear();
        mBackgroundSendShortMessageConsumer = null;
        mLargeSendShortMessageConsumer.clear();
        mLargeSendShortMessageConsumer = null;
        mSendShortMessageConsumer.clear();
        mSendShortMessageConsumer = null;
    }

    private void startMySelf() {
        if (DebugConfig.enabled) {
            Log.d(TAG, "Service startMySelf()");
        }
        Intent i = new Intent(SendMessageService.this, SendMessageService.class);
        startService(i);
    }
}
