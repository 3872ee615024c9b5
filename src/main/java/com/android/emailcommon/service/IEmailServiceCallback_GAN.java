/*
 * Declares a callback interface with no methods of its own, carrying only the standard Binder
 * plumbing so an instance can be passed across processes, as IEmailService_GAN.setCallback does.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEmailServiceCallback_GAN extends IInterface {
    public static abstract class Stub extends Binder implements IEmailServiceCallback_GAN {
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailServiceCallback_GAN";
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        public static IEmailServiceCallback_GAN asInterface(IBinder binder) {
            IEmailServiceCallback_GAN emailservicecallback_gan = null;
            if (binder == null) {
                emailservicecallback_gan = null;
            } else {
                IInterface iinterface = binder.queryLocalInterface(DESCRIPTOR);
                // A binder from another process, or a local object that does not implement this
                // interface, is wrapped in a Proxy; a local Stub is returned as is.
                if (iinterface == null || !(iinterface instanceof IEmailServiceCallback_GAN)) {
                    emailservicecallback_gan = new Proxy(binder);
                } else {
                    emailservicecallback_gan = (IEmailServiceCallback_GAN) iinterface;
                }
            }
            return emailservicecallback_gan;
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
            // The descriptor query is the only transaction this stub answers itself; every other
            // code falls to Binder's default handling, since the interface defines no calls.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                bool = true;
                break;

            default:
                bool = super.onTransact(code, data, reply, flags);
                break;
            }
            return bool;
        }

        private static class Proxy implements IEmailServiceCallback_GAN {
            /**
             * Holds the remote binder so the proxy can be written back into a Parcel through
             * asBinder.
             */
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
        }
    }
}
