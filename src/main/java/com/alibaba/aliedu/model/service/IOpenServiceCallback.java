/*
 * Binder plumbing for a callback interface with no methods. A Stub subclass is the local object,
 * and asInterface turns a received IBinder back into the interface: the same object when it lives
 * in this process, or otherwise a Proxy that only holds the remote binder.
 */
package com.alibaba.aliedu.model.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callback a client of MessageDataModelService registers (hand-written AIDL interface). It has no
 * calls yet: the service only keeps it.
 */
public interface IOpenServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements IOpenServiceCallback {
        private static final String DESCRIPTOR = "com.alibaba.aliedu.model.service.IOpenServiceCallback";

        public Stub() {
            // Registering this stub under DESCRIPTOR lets queryLocalInterface in asInterface find
            // it within the same process, so no Proxy is built there.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOpenServiceCallback) {
                return (IOpenServiceCallback) iin;
            }
            // A binder from another process has no local interface, so it is wrapped. With no
            // methods to forward, the Proxy can only hand the binder back.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IOpenServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
