/*
 * Defines the one-way callback channel an email service uses to report sync, attachment, search,
 * send, message, mailbox and mailbox-list progress across processes. A receiver wraps an IBinder
 * with Stub.asInterface and gets back either the local Stub or a Proxy. Each Proxy method writes
 * the interface token and its arguments into a Parcel and sends them under a transaction code. On
 * the receiving side, Stub.onTransact checks the token, reads the arguments back in the same order
 * and calls the matching abstract method. Both sides must agree on codes and argument order, and
 * since calls are one-way, no result or exception travels back.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEmailServiceCallback extends IInterface {
    public void onSyncFinished() throws RemoteException;

    public void onAttachmentStatus(long attachmentId, long messageId, int status, int progress)
        throws RemoteException;

    public void onSearchResult(long accountId, String mailboxId, int loadStatus, int totalResults)
        throws RemoteException;

    public void onSendMessageStatus(long messageId, int resultStatus) throws RemoteException;

    public void onMessageStatus(long messageId, int loadStatus, int progress) throws RemoteException;

    public void onMailboxStatus(long mailboxId, int statusCode, int progress) throws RemoteException;

    public void onMailboxListStatus(long accountId, int statusCode, int progress)
        throws RemoteException;

    /**
     * Receiving side: a subclass implements the seven callbacks, and Binder routes each incoming
     * transaction through onTransact to the matching one.
     */
    public static abstract class Stub extends Binder implements IEmailServiceCallback {
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailServiceCallback";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; the sender's Proxy and the receiver's
         * Stub must use identical numbering, or a call is dispatched to the wrong method and its
         * arguments are misread.
         */
        static final int TRANSACTION_onMessageStatus = (Stub.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onMailboxStatus = (Stub.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onAttachmentStatus = (Stub.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onSendMessageStatus = (Stub.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onSearchResult = (Stub.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onMailboxListStatus = (Stub.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onSyncFinished = (Stub.FIRST_CALL_TRANSACTION + 6);

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object for
            // in-process callers, so asInterface hands it back directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IEmailServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IEmailServiceCallback asInterface(IBinder binder) {
            IEmailServiceCallback callback = null;
            // A null binder yields a null callback rather than a Proxy around nothing.
            if (binder == null) {
                callback = null;
            } else {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                // With no local object (the binder lives in another process), or a local object of
                // another type under this descriptor, the binder is wrapped in a Proxy that
                // marshals every call.
                if (iinterface == null || !(iinterface instanceof IEmailServiceCallback)) {
                    callback = new Proxy(binder);
                } else {
                    callback = (IEmailServiceCallback) iinterface;
                }
            }
            return callback;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts true so every matched case reports the transaction as handled; only the
            // default branch can turn it false.
            boolean consumed = true;
            switch (code)
            {
                case INTERFACE_TRANSACTION: {
                    // Answers the descriptor query that identifies which interface this binder
                    // implements.
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_onSyncFinished: {
                    // Rejects a Parcel whose interface token does not match, so a transaction
                    // meant for another interface is not parsed as this one.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSyncFinished();
                    break;
                }
                case TRANSACTION_onMessageStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the write order in Proxy.onMessageStatus exactly, one long
                    // then two ints; for example, id 42, status 0 and progress 100 arrive as those
                    // three values in sequence.
                    long long0 = data.readLong();
                    int int0 = data.readInt();
                    int int1 = data.readInt();
                    this.onMessageStatus(long0, int0, int1);
                    break;
                }
                case TRANSACTION_onMailboxStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    long long1 = data.readLong();
                    int int2 = data.readInt();
                    int int3 = data.readInt();
                    this.onMailboxStatus(long1, int2, int3);
                    break;
                }
                case TRANSACTION_onAttachmentStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two longs come first, attachment id then message id, matching
                    // Proxy.onAttachmentStatus; swapping the reads would silently exchange the two
                    // ids.
                    long long2 = data.readLong();
                    long long3 = data.readLong();
                    int int4 = data.readInt();
                    int int5 = data.readInt();
                    this.onAttachmentStatus(long2, long3, int4, int5);
                    break;
                }
                case TRANSACTION_onSendMessageStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    long long4 = data.readLong();
                    int int6 = data.readInt();
                    this.onSendMessageStatus(long4, int6);
                    break;
                }
                case TRANSACTION_onSearchResult: {
                    data.enforceInterface(DESCRIPTOR);
                    long long5 = data.readLong();
                    // The mailbox id travels as a String in this call, unlike the long ids in the
                    // other callbacks.
                    String string0 = data.readString();
                    int int7 = data.readInt();
                    int int8 = data.readInt();
                    this.onSearchResult(long5, string0, int7, int8);
                    break;
                }
                case TRANSACTION_onMailboxListStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    long long6 = data.readLong();
                    int int9 = data.readInt();
                    int int10 = data.readInt();
                    this.onMailboxListStatus(long6, int9, int10);
                    break;
                }
                default:
                    // Unknown codes go to Binder's default handling, which reports whether it
                    // consumed them.
                    consumed = super.onTransact(code, data, reply, flags);
                    break;
            }
            return consumed;
        }

        private static class Proxy implements IEmailServiceCallback {
            /**
             * Remote binder that every call is sent through; asBinder exposes it so this callback
             * can itself be written into another Parcel.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onMessageStatus(long messageId, int statusCode, int progress) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact throws
                // RemoteException.
                Parcel data = Parcel.obtain();
                try {
                    // The token written first is what the Stub's enforceInterface checks before
                    // reading any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(messageId);
                    data.writeInt(statusCode);
                    data.writeInt(progress);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // receiver to run the callback, so the sender learns nothing of its outcome.
                    mRemote.transact(Stub.TRANSACTION_onMessageStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onMailboxStatus(long mailboxId, int statusCode, int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(mailboxId);
                    data.writeInt(statusCode);
                    data.writeInt(progress);
                    mRemote.transact(Stub.TRANSACTION_onMailboxStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onAttachmentStatus(long attachmentId, long messageId, int statusCode,
                    int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(attachmentId);
                    data.writeLong(messageId);
                    data.writeInt(statusCode);
                    data.writeInt(progress);
                    mRemote.transact(Stub.TRANSACTION_onAttachmentStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onSendMessageStatus(long messageId, int statusCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(messageId);
                    data.writeInt(statusCode);
                    mRemote.transact(Stub.TRANSACTION_onSendMessageStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onSearchResult(long accountId, String mailboxId, int loadStatus,
                    int totalResults) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeString(mailboxId);
                    data.writeInt(loadStatus);
                    data.writeInt(totalResults);
                    mRemote.transact(Stub.TRANSACTION_onSearchResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onMailboxListStatus(long accountId, int statusCode, int progress)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(accountId);
                    data.writeInt(statusCode);
                    data.writeInt(progress);
                    mRemote.transact(Stub.TRANSACTION_onMailboxListStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onSyncFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token; the transaction code alone identifies the
                    // event.
                    mRemote.transact(Stub.TRANSACTION_onSyncFinished, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
