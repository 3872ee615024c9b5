/*
 * Cross-process form of a single call that hands a ShortMessage and an optional
 * ISendMessageCallback to the send queue. The Proxy writes a presence flag, the message's parcel
 * form and the callback's binder. onTransact reverses that: it rebuilds the message through
 * ShortMessage.CREATOR and turns the binder into a callback with
 * ISendMessageCallback.Stub.asInterface. The queue side can then call back to the client across
 * processes.
 */
package com.alibaba.aliedu.model.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alibaba.aliedu.modle.ShortMessage;

/**
 * The send queue of SendMessageService (hand-written AIDL interface).
 */
public interface ISendMessageService extends IInterface {

    public void addSendMessage(ShortMessage shortMessage, ISendMessageCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements ISendMessageService {
        private static final String DESCRIPTOR = "com.alibaba.aliedu.model.service.ISendMessageService";
        static final int TRANSACTION_addSendMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISendMessageService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISendMessageService) {
                return (ISendMessageService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addSendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int tells whether a message follows. A 0 means null, so a null
                    // argument arrives as null; any other value means the message's parcel form
                    // comes next.
                    ShortMessage msg = data.readInt() != 0 ? ShortMessage.CREATOR.createFromParcel(data) : null;
                    // A null binder gives a null callback. A binder from another process becomes
                    // an ISendMessageCallback Proxy, whose calls travel back to the client.
                    addSendMessage(msg, ISendMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISendMessageService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void addSendMessage(ShortMessage shortMessage, ISendMessageCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The 1/0 flag must come before the message exactly as onTransact expects,
                    // because a null message has no writeToParcel to call.
                    if (shortMessage != null) {
                        data.writeInt(1);
                        shortMessage.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The callback travels as a binder reference rather than as copied data; a
                    // null callback writes a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_addSendMessage, data, reply, 0);
                    // This rethrows an exception the service recorded in the reply. On success,
                    // writeNoException on the other side left nothing to throw.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
