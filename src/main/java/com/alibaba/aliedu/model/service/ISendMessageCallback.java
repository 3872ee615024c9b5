/*
 * Carries the two callback calls between processes. The Proxy writes the interface token, the
 * server id and the status int into a Parcel and transacts with one of two codes. On the receiving
 * side, onTransact checks the token, reads the same two values in the same order and calls the
 * Stub's implementation. asInterface gives the local object within the process, or a Proxy
 * otherwise.
 */
package com.alibaba.aliedu.model.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Progress and failure of one message being sent, keyed by its server id (hand-written AIDL
 * interface).
 */
public interface ISendMessageCallback extends IInterface {

    /**
     * @param status upload progress of the attachments, in percent
     */
    public void sendMessageStatus(String serverId, int status) throws RemoteException;

    public void sendMessageFailed(String serverId, int status) throws RemoteException;

    public static abstract class Stub extends Binder implements ISendMessageCallback {
        private static final String DESCRIPTOR = "com.alibaba.aliedu.model.service.ISendMessageCallback";
        /**
         * Codes are positional: sendMessageStatus is FIRST_CALL_TRANSACTION and sendMessageFailed
         * is the next one. Both ends must use the same numbering, or calls reach the wrong method
         * or the default branch.
         */
        static final int TRANSACTION_sendMessageStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMessageFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISendMessageCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISendMessageCallback) {
                return (ISendMessageCallback) iin;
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
                // INTERFACE_TRANSACTION is the framework's descriptor query. Answering with
                // DESCRIPTOR lets the other side check which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendMessageStatus:
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // SecurityException on a mismatch. A parcel for another interface is therefore
                    // rejected before its fields are read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the write order in call: the string first, then the int.
                    sendMessageStatus(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendMessageFailed:
                    data.enforceInterface(DESCRIPTOR);
                    sendMessageFailed(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
            }
            // Codes this stub does not know go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISendMessageCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void sendMessageStatus(String serverId, int status) throws RemoteException {
                call(TRANSACTION_sendMessageStatus, serverId, status);
            }

            @Override
            public void sendMessageFailed(String serverId, int status) throws RemoteException {
                call(TRANSACTION_sendMessageFailed, serverId, status);
            }

            /**
             * Both methods share this path. Flags 0 makes the call synchronous, so the caller
             * blocks until the stub has run, and readException rethrows an exception the remote
             * side wrote into the reply. The finally block recycles both parcels even when
             * transact throws.
             */
            private void call(int code, String serverId, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serverId);
                    data.writeInt(status);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
