/*
 * Sends and resends image messages through ChatSendManager. Each call passes a new Binder callback
 * that records upload progress in the IMAGE entry of SendStatusRegistry, where views can read it
 * by server id.
 */
package com.alibaba.aliedu.chat.send;

import android.content.Context;
import android.os.RemoteException;

import com.alibaba.aliedu.chat.ChatSendManager;
import com.alibaba.aliedu.chat.send.status.SendStatusRegistry;
import com.alibaba.aliedu.model.service.ISendMessageCallback;
import com.alibaba.aliedu.modle.ShortMessage;

public class ImageSend implements ISend{

    private Context context;

    public ImageSend(Context context){
        this.context = context;
    }

    @Override
    public void sendMessage(ShortMessage message) {
        ISendMessageCallback callback = createCallback();
        ChatSendManager.getInstance(context).sendMessage(message,callback);
    }

    @Override
    public void resend(ShortMessage message) {
        ISendMessageCallback callback = createCallback();
        ChatSendManager.getInstance(context).resendMessage(message, callback);
    }

    /**
     * A fresh stub is made per call; progress is stored under the server id, and ImageSendStatus
     * treats a value of 100 as finished.
     */
    private ISendMessageCallback createCallback() {
        return new ISendMessageCallback.Stub() {

            @Override
            public void sendMessageStatus(String serverId,int totalFrames) throws RemoteException {
                // update progress to statusRegistry
                SendStatusRegistry.getStatus(SendType.IMAGE).setProgress(serverId,totalFrames);
            }

            // Failures are not recorded, so the registry keeps the last progress value for that
            // id.
            @Override
            public void sendMessageFailed(String serverId,int framesSent) throws RemoteException {
            }
        };
    }
}
