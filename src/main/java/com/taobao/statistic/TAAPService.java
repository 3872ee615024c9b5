/*
 * Binder interface with one call, sendEvent, which passes a string to a service and returns a
 * string; it follows the shape of a generated AIDL stub. A service subclasses Stub and implements
 * sendEvent. A client turns the binder it receives into the interface with asInterface, which
 * hands back the local object when both share a process, or otherwise a Proxy that marshals the
 * call across processes.
 */
package com.taobao.statistic;

public interface TAAPService extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements com.taobao.statistic.TAAPService {
        private static final java.lang.String DESCRIPTOR = "com.taobao.statistic.TAAPService";
        static final int TRANSACTION_sendEvent = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. queryLocalInterface finds the object that the Stub constructor
         * registered when caller and service share a process, so those calls skip parceling.
         */
        public static com.taobao.statistic.TAAPService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof com.taobao.statistic.TAAPService) {
                    return (com.taobao.statistic.TAAPService) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Runs on a binder thread in the service. The descriptor check makes a call fail
            // unless the caller wrote the same interface token, and the reply is written in the
            // order the Proxy reads it.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.sendEvent(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.taobao.statistic.TAAPService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public java.lang.String sendEvent(java.lang.String content) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content);
                    mRemote.transact(Stub.TRANSACTION_sendEvent, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

    }

    public java.lang.String sendEvent(java.lang.String content) throws android.os.RemoteException;
}
