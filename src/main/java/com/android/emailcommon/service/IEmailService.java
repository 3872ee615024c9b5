/*
 * Defines the binder interface through which clients ask the mail service to turn syncing of one
 * mailbox on or off, with the usual Stub and Proxy pair. A client turns a binder into an
 * IEmailService with Stub.asInterface, which gives the Stub itself when the service lives in the
 * same process and a Proxy otherwise. The Proxy packs the mailbox id and the flag into a Parcel
 * and transacts; Stub.onTransact unpacks them and calls the service's setSyncEnabled. Both sides
 * must agree on the transaction code and on the order of the arguments.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The mail sync service as its clients see it (SendMessageHelper, through
 * EmailServiceUtils.getService).
 */
public interface IEmailService extends IInterface {

    /**
     * Turns syncing of the mailbox on or off; the service starts or stops its sync.
     */
    public void setSyncEnabled(long mailboxId, boolean enabled) throws RemoteException;

    public static abstract class Stub extends Binder implements IEmailService {
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailService";

        /**
         * The Proxy and onTransact must both use this code; a second method would take
         * FIRST_CALL_TRANSACTION + 1.
         */
        static final int TRANSACTION_setSyncEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so
            // in-process callers skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface of the binder: the object itself within this process, a Proxy otherwise.
         */
        public static IEmailService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEmailService) {
                return (IEmailService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the standard query for the interface name with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setSyncEnabled:
                    // Checks the interface token the Proxy wrote first and rejects a call whose
                    // token differs.
                    data.enforceInterface(DESCRIPTOR);
                    long mailboxId = data.readLong();
                    // A Parcel has no boolean slot, so the flag travels as an int: the Proxy
                    // writes 1 or 0, and any nonzero value reads as true.
                    boolean enabled = data.readInt() != 0;
                    this.setSyncEnabled(mailboxId, enabled);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEmailService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setSyncEnabled(long mailboxId, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The write order (token, long, int) must match the read order in onTransact.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(mailboxId);
                    data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(TRANSACTION_setSyncEnabled, data, reply, 0);
                    // Rethrows here any exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Releasing in finally returns both pooled Parcels even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
