/*
 * Declares a binder interface of six account operations and writes both ends of its transport by
 * hand. AccountServiceStub, which the service extends, receives each transaction by its numeric
 * code, checks the interface token, reads the arguments in the order the proxy wrote them, calls
 * the matching method and writes any reply. AccountServiceProxy does the reverse for each call and
 * is what asInterface returns for a binder with no local object. notifyAccount and removeAccount
 * are one-way: they are sent with FLAG_ONEWAY and no reply parcel, so they return without waiting
 * and carry back no remote exception.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountService extends android.os.IInterface {
    void notifyAccount(long accountId) throws RemoteException;

    void removeAccount(long accountId) throws RemoteException;

    void setAccountField(String field, String value) throws RemoteException;

    int getAccountStatus(long accountId) throws RemoteException;

    Bundle getAccountInfo(String field) throws RemoteException;

    String getAccountKey() throws RemoteException;

    abstract class AccountServiceStub extends Binder implements IAccountService {
        /**
         * Interface token that every proxy call writes first and enforceInterface checks in
         * onTransact. asInterface also uses it to find a local object.
         */
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IAccountService";

        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and each must be the same
         * in the stub and the proxy.
         */
        static final int TRANSACTION_notifyAccount = 1;

        static final int TRANSACTION_removeAccount = 2;

        static final int TRANSACTION_setAccountField = 3;

        static final int TRANSACTION_getAccountStatus = 4;

        static final int TRANSACTION_getAccountInfo = 5;

        static final int TRANSACTION_getAccountKey = 6;

        public AccountServiceStub() {
            // Registers this object under the descriptor so queryLocalInterface finds it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAccountService asInterface(android.os.IBinder obj) {
            // A null binder gives null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);
            // In the same process the object itself is returned, so calls skip parceling.
            if (((iin != null) && (iin instanceof IAccountService))) {
                return ((IAccountService) iin);
            }
            return new AccountServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyAccount: {
                    // Throws SecurityException when the token the caller wrote differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    // One-way call: nothing is written to reply, which matches the proxy's null
                    // reply parcel.
                    this.notifyAccount(_arg0);
                    return true;
                }
                case TRANSACTION_removeAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    this.removeAccount(_arg0);
                    return true;
                }
                case TRANSACTION_setAccountField: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.setAccountField(_arg0, _arg1);
                    // Written before any value so that the proxy's readException finds the
                    // no-exception marker first.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAccountStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    int _result = this.getAccountStatus(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAccountInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    android.os.Bundle _result = this.getAccountInfo(_arg0);
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the bundle, or 0 for null. The
                    // proxy reads them back in the same order.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the bundle as being written as a
                        // return value.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAccountKey: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAccountKey();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class AccountServiceProxy implements IAccountService {
            /**
             * Binder of the remote stub, which every proxy call transacts on.
             */
            private IBinder remote;

            AccountServiceProxy(IBinder _remote) {
                remote = _remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void notifyAccount(long accountId) throws RemoteException {
                // Parcels come from a pool and go back in finally, even when transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // stub to run.
                    remote.transact(TRANSACTION_notifyAccount, _data,
                            null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void removeAccount(long accountId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    remote.transact(TRANSACTION_removeAccount, _data,
                            null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setAccountField(String field, String value) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(field);
                    _data.writeString(value);
                    remote.transact(TRANSACTION_setAccountField, _data, _reply, 0);
                    // Rethrows any exception the stub wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getAccountStatus(long accountId) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    remote.transact(TRANSACTION_getAccountStatus, _data,
                            _reply, 0);
                    _reply.readException();
                    // Read after readException, in the order the stub wrote them: first the status
                    // marker, then the int.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle getAccountInfo(String accountKey) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountKey);
                    remote.transact(TRANSACTION_getAccountInfo, _data,
                            _reply, 0);
                    _reply.readException();
                    // 0 means the stub returned a null bundle; otherwise the bundle follows.
                    if ((0 != _reply.readInt())) {
                        _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getAccountKey() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getAccountKey, _data,
                            _reply, 0);
                    _reply.readException();
                    // Gives null when the stub wrote a null key.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
