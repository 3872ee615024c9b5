/*
 * Defines a request/reply service for validating a server configuration, registering a callback,
 * deleting account data, looking up a provider domain, and fetching configuration, accounts and
 * capabilities as Bundles. A client gets an instance through Stub.asInterface and calls the Proxy.
 * The Proxy writes the interface token and arguments, blocks on transact, then reads the exception
 * header and the result from the reply. The service subclasses Stub, whose onTransact verifies the
 * token, unpacks the arguments, calls the implementation and writes writeNoException followed by
 * the result. Nullable objects cross as an int flag: 1 followed by the object, or 0 alone.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.android.emailcommon.provider.HostAuth;

public interface IEmailService_GAN extends IInterface {
    public static abstract class Stub extends Binder implements
            IEmailService_GAN {
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailService_GAN";
        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION; client and service must share
         * the same numbering, since the code alone selects the method in onTransact.
         */
        static final int TRANSACTION_validateConfig = (Stub.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setCallback = (Stub.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_deleteAccountData = (Stub.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getProviderDomain = (Stub.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getConfig = (Stub.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getAccounts = (Stub.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getCapabilities = (Stub.FIRST_CALL_TRANSACTION + 6);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        public static IEmailService_GAN asInterface(IBinder binder) {
            IEmailService_GAN emailservice_gan = null;
            if (binder == null) {
                emailservice_gan = null;
            } else {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                // Same-process callers get the Stub itself and skip parceling; all other callers
                // go through a marshalling Proxy.
                if (iinterface == null || !(iinterface instanceof IEmailService_GAN)) {
                    emailservice_gan = new Proxy(binder);
                } else {
                    emailservice_gan = (IEmailService_GAN) iinterface;
                }
            }
            return emailservice_gan;
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            boolean bool = false;
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                bool = true;
                break;
            case TRANSACTION_validateConfig:
                data.enforceInterface(DESCRIPTOR);
                // A nonzero flag means a HostAuth follows and is built from the Parcel's next
                // bytes; a zero flag means the caller passed null, so validateConfig can receive
                // null.
                HostAuth hostauth = data.readInt() != 0 ?
                        HostAuth.CREATOR.createFromParcel(data) : null;
                Bundle bundle = this.validateConfig(hostauth);
                // The exception header must come before the result, because the Proxy calls
                // readException before reading any reply data.
                reply.writeNoException();
                // Null-flag convention for the returned Bundle: 1 plus the Bundle, or 0 alone,
                // which the Proxy turns back into null.
                if (bundle != null) {
                	reply.writeInt(1);
                	bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                	reply.writeInt(0);
                }
                bool = true;
                break;
            case TRANSACTION_setCallback:
                data.enforceInterface(DESCRIPTOR);
                IEmailServiceCallback_GAN callbackGAN =
                		IEmailServiceCallback_GAN.Stub.asInterface(data.readStrongBinder());
                this.setCallback(callbackGAN);
                reply.writeNoException();
                bool = true;
                break;
            case TRANSACTION_deleteAccountData:
                data.enforceInterface(DESCRIPTOR);
                String accountName = data.readString();
                this.deleteAccountData(accountName);
                reply.writeNoException();
                bool = true;
                break;
            case TRANSACTION_getProviderDomain:
                data.enforceInterface(DESCRIPTOR);
                // accountName and bundle are declared in earlier cases; all cases of this
                // brace-less switch share one scope, so later cases reassign them instead of
                // redeclaring.
                accountName = data.readString();
                String domain = this.getProviderDomain(accountName);
                reply.writeNoException();
                // A null domain is written as a null string and reads back as null on the client.
                reply.writeString(domain);
                bool = true;
                break;
            case TRANSACTION_getConfig:
                data.enforceInterface(DESCRIPTOR);
                bundle = this.getConfig();
                reply.writeNoException();
                if (bundle != null) {
                	reply.writeInt(1);
                	bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                	reply.writeInt(0);
                }
                bool = true;
                break;
            case TRANSACTION_getAccounts:
                data.enforceInterface(DESCRIPTOR);
                bundle = this.getAccounts();
                reply.writeNoException();
                if (bundle != null) {
                	reply.writeInt(1);
                	bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                	reply.writeInt(0);
                }
                bool = true;
                break;
            case TRANSACTION_getCapabilities:
                data.enforceInterface(DESCRIPTOR);
                bundle = this.getCapabilities();
                reply.writeNoException();
                if (bundle != null) {
                	reply.writeInt(1);
                	bundle.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                	reply.writeInt(0);
                }
                bool = true;
                break;
            default:
                // Codes not listed above go to Binder's default handling, which decides whether
                // the transaction was consumed.
                bool = super.onTransact(code, data, reply, flags);
                break;
            }
            return bool;
        }

        private static class Proxy implements IEmailService_GAN {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public Bundle validateConfig(HostAuth config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle bundle;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Mirrors the Stub's read: writes the presence flag, then the HostAuth only
                    // when it is non-null.
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking call: transact returns only after the service
                    // has filled the reply.
                    mRemote.transact(Stub.TRANSACTION_validateConfig, data, reply, 0);
                    // Rethrows on the client an exception the service wrote into the reply header;
                    // it must run before the result is read.
                    reply.readException();
                    if (reply.readInt() != 0) {
                    	bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                    	bundle = null;
                    }
                } finally {
                    // Both Parcels are recycled even if transact or readException throws; bundle
                    // is returned only after a successful read.
                    reply.recycle();
                    data.recycle();
                }
                return bundle;
            }

            public void setCallback(IEmailServiceCallback_GAN callBack) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback's binder is sent, not the object; a null callback goes as a
                    // null binder, which the Stub turns back into null.
                    data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void deleteAccountData(String accountId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(accountId);
                    mRemote.transact(Stub.TRANSACTION_deleteAccountData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getProviderDomain(String account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    mRemote.transact(Stub.TRANSACTION_getProviderDomain, data, reply, 0);
                    reply.readException();
                    // Read after readException, at the position where the Stub wrote it.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public Bundle getConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle bundle;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConfig, data, reply, 0);
                    reply.readException();
                    // A zero flag means the service returned null; otherwise the Bundle is rebuilt
                    // from the rest of the reply.
                    if (reply.readInt() != 0) {
                    	bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                    	bundle = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return bundle;
            }

            public Bundle getAccounts() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle bundle;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAccounts, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                    	bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                    	bundle = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return bundle;
            }

            public Bundle getCapabilities() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle bundle;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCapabilities, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                    	bundle = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                    	bundle = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return bundle;
            }

        }
    }

    /**
     * Through a Proxy, each of these is a blocking remote call that throws RemoteException if the
     * binder transaction fails.
     */
    public Bundle validateConfig(HostAuth config) throws RemoteException;
    public void setCallback(IEmailServiceCallback_GAN callBack) throws RemoteException;
    public void deleteAccountData(String accountId) throws RemoteException;
    public String getProviderDomain(String account) throws RemoteException;
    public Bundle getConfig() throws RemoteException;
    public Bundle getAccounts() throws RemoteException;
    public Bundle getCapabilities() throws RemoteException;
}
