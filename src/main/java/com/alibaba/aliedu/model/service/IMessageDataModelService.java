package com.alibaba.aliedu.model.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alibaba.aliedu.modle.ShortMessage;

import java.util.List;

/**
 * The conversation models as MessageDataModelService offers them to the sync adapters and
 * parsers (hand-written AIDL interface). msgType is a message type code; it picks the model.
 */
public interface IMessageDataModelService extends IInterface {

    public void addMessages(List<ShortMessage> msgList, int msgType, boolean isSync) throws RemoteException;

    public void updateMessage(String oldServerId, ShortMessage message, boolean isSync) throws RemoteException;

    public void modifyMessageStatus(String serverId, int status, int msgType) throws RemoteException;

    public void modifyMessageReadFlag(String serverId, int read, int msgType, boolean isSync) throws RemoteException;

    public void modifyMessageLoadFlag(String serverId, int flagLoad, int msgType, boolean isSync) throws RemoteException;

    public void reomveMessage(String serverId, int msgType) throws RemoteException;

    public void setCallback(IOpenServiceCallback callback) throws RemoteException;

    public void clear(int messageType) throws RemoteException;

    public static abstract class Stub extends Binder implements IMessageDataModelService {
        private static final String DESCRIPTOR = "com.alibaba.aliedu.model.service.IMessageDataModelService";
        static final int TRANSACTION_addMessages = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateMessage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_modifyMessageStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_modifyMessageReadFlag = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_modifyMessageLoadFlag = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_reomveMessage = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setCallback = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMessageDataModelService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMessageDataModelService) {
                return (IMessageDataModelService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static ShortMessage readMessage(Parcel data) {
            return data.readInt() != 0 ? ShortMessage.CREATOR.createFromParcel(data) : null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_addMessages || code > TRANSACTION_clear) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_addMessages:
                    addMessages(data.createTypedArrayList(ShortMessage.CREATOR), data.readInt(), data.readInt() != 0);
                    break;
                case TRANSACTION_updateMessage: {
                    String oldServerId = data.readString();
                    updateMessage(oldServerId, readMessage(data), data.readInt() != 0);
                    break;
                }
                case TRANSACTION_modifyMessageStatus:
                    modifyMessageStatus(data.readString(), data.readInt(), data.readInt());
                    break;
                case TRANSACTION_modifyMessageReadFlag:
                    modifyMessageReadFlag(data.readString(), data.readInt(), data.readInt(), data.readInt() != 0);
                    break;
                case TRANSACTION_modifyMessageLoadFlag:
                    modifyMessageLoadFlag(data.readString(), data.readInt(), data.readInt(), data.readInt() != 0);
                    break;
                case TRANSACTION_reomveMessage:
                    reomveMessage(data.readString(), data.readInt());
                    break;
                case TRANSACTION_setCallback:
                    setCallback(IOpenServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_clear:
                    clear(data.readInt());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IMessageDataModelService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static void writeMessage(Parcel data, ShortMessage message) {
                if (message != null) {
                    data.writeInt(1);
                    message.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public void addMessages(List<ShortMessage> msgList, int msgType, boolean isSync) throws RemoteException {
                Parcel data = begin();
                data.writeTypedList(msgList);
                data.writeInt(msgType);
                data.writeInt(isSync ? 1 : 0);
                call(TRANSACTION_addMessages, data);
            }

            @Override
            public void updateMessage(String oldServerId, ShortMessage message, boolean isSync) throws RemoteException {
                Parcel data = begin();
                data.writeString(oldServerId);
                writeMessage(data, message);
                data.writeInt(isSync ? 1 : 0);
                call(TRANSACTION_updateMessage, data);
            }

            @Override
            public void modifyMessageStatus(String serverId, int status, int msgType) throws RemoteException {
                Parcel data = begin();
                data.writeString(serverId);
                data.writeInt(status);
                data.writeInt(msgType);
                call(TRANSACTION_modifyMessageStatus, data);
            }

            @Override
            public void modifyMessageReadFlag(String serverId, int read, int msgType, boolean isSync) throws RemoteException {
                Parcel data = begin();
                data.writeString(serverId);
                data.writeInt(read);
                data.writeInt(msgType);
                data.writeInt(isSync ? 1 : 0);
                call(TRANSACTION_modifyMessageReadFlag, data);
            }

            @Override
            public void modifyMessageLoadFlag(String serverId, int flagLoad, int msgType, boolean isSync) throws RemoteException {
                Parcel data = begin();
                data.writeString(serverId);
                data.writeInt(flagLoad);
                data.writeInt(msgType);
                data.writeInt(isSync ? 1 : 0);
                call(TRANSACTION_modifyMessageLoadFlag, data);
            }

            @Override
            public void reomveMessage(String serverId, int msgType) throws RemoteException {
                Parcel data = begin();
                data.writeString(serverId);
                data.writeInt(msgType);
                call(TRANSACTION_reomveMessage, data);
            }

            @Override
            public void setCallback(IOpenServiceCallback callback) throws RemoteException {
                Parcel data = begin();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_setCallback, data);
            }

            @Override
            public void clear(int messageType) throws RemoteException {
                Parcel data = begin();
                data.writeInt(messageType);
                call(TRANSACTION_clear, data);
            }
        }
    }
}
