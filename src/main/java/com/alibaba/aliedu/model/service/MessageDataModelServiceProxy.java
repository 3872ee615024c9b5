package com.alibaba.aliedu.model.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.EmailCommonSetup;
import com.android.emailcommon.EmailProviderSetup;
import com.android.emailcommon.service.IEmailServiceCallback_GAN;
import com.android.emailcommon.service.ServiceProxy;

import java.io.IOException;
import java.util.List;

public class MessageDataModelServiceProxy extends ServiceProxy implements IMessageDataModelService {

    /**
     * Intent action used to bind to the remote message data model service.
     */
    public static final String MESSAGEDATAMODEL_SERVICE_INTENT = "com.alibaba.aliedu.messagedatamodelservice";

    /**
     * Assigned only in onConnected; null until the binding delivers a binder.
     */
    private IMessageDataModelService mService;

    /**
     * Used only by the clear task, which registers it just before clearing. Both static factories
     * leave it null.
     */
    private IOpenServiceCallback mCallback = null;

    /**
     * True for the action and intent constructors that take a callback, and false for the
     * class-based ones. The two-argument intent constructor leaves it at its default of false.
     */
    private boolean isRemote = false;

    /**
     * Returns a new proxy to the remote message data model service.
     *
     * @param context
     *            The caller's context.
     * @param callback
     *            Not used; the proxy is created without a callback.
     * @return the interface to the service
     */
    public static IMessageDataModelService getMessageDataModelService(final Context context,
            IEmailServiceCallback_GAN callback) {
        // The action string selects the String overload, which builds an implicit intent for
        // MESSAGEDATAMODEL_SERVICE_INTENT and marks the proxy remote.
        return new MessageDataModelServiceProxy(context, MESSAGEDATAMODEL_SERVICE_INTENT, null);
    }

    public static IMessageDataModelService getMessageDataModelService() {
        // Relies on the Email application singleton already being set; its application context
        // serves as the caller context.
        Email app = Email.instance;
        return getMessageDataModelService(app.getApplicationContext(), null);
    }

    /**
     * Standard constructor for local service
     *
     * @param _context
     * @param _class
     */
    public MessageDataModelServiceProxy(final Context _context, final Class<?> _class) {
        this(_context, _class, null);
    }

    /**
     * local service
     *
     * @param _context
     * @param _class
     * @param callback
     */
    public MessageDataModelServiceProxy(final Context _context, final Class<?> _class, IOpenServiceCallback callback) {
        // Connect to MessageDataModelService
        super(_context, new Intent(_context, _class));
        // The class-based constructors bind by explicit component and mark the proxy local.
        mCallback = callback;
        isRemote = false;
    }

    /**
     * remote service
     *
     * @param _context
     * @param _intent
     * @param callback
     */
    public MessageDataModelServiceProxy(final Context _context, final Intent _intent,
            final IOpenServiceCallback callback) {
        // Connect to MessageDataModelService
        super(_context, _intent);
        // If EmailCommonSetup.init throws IOException, EmailProviderSetup.init is skipped, and
        // construction continues either way.
        try {
            EmailCommonSetup.init(_context);
            EmailProviderSetup.init(_context);
        } catch (IOException e) {

        }
        mCallback = callback;
        isRemote = true;
    }

    /**
     * remote service
     *
     * @param _context
     * @param _action
     * @param callback
     */
    public MessageDataModelServiceProxy(final Context _context, final String _action,
            final IOpenServiceCallback callback) {
        // Connect to MessageDataModelService
        super(_context, new Intent(_action));
        mCallback = callback;
        isRemote = true;
    }

    /**
     * Leaves mCallback null and isRemote false, and binds to whatever the caller-built intent
     * names.
     */
    public MessageDataModelServiceProxy(final Context _context, Intent serviceIntent) {
        super(_context, serviceIntent);
    }

    public boolean isRemote() {
        return isRemote;
    }

    @Override
    public void onConnected(final IBinder _binder) {
        // Wrap the binder in the IMessageDataModelService interface
        mService = IMessageDataModelService.Stub.asInterface(_binder);
    }

    @Override
    public IBinder asBinder() {
        // This is only for appearances, since we don't directly support the
        // required
        // functionality
        return null;
    }

    @Override
    public void addMessages(final List<ShortMessage> msgList, final int msgType, final boolean isSync) throws RemoteException {

        // The list reference, not a copy, is captured for the task. Any exception from the remote
        // call, including one from a null mService, is caught and discarded, so the caller
        // receives no failure signal.
        ProxyTask task = new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                try {
                    mService.addMessages(msgList, msgType, isSync);
                } catch (Exception e) {
                }
            };
        };
        setTask(task, "addMessages");
    };

    @Override
    public void updateMessage(final String oldServerId, final ShortMessage msg, final boolean isSync) {
        ProxyTask task = new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                try {
                    mService.updateMessage(oldServerId, msg, isSync);
                } catch (Exception e) {
                }

            };
        };
        setTask(task, "updateMessage");
    };

    @Override
    public void modifyMessageStatus(final String serverId, final int status, final int msgType) {
        ProxyTask task = new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                try {
                    mService.modifyMessageStatus(serverId, status, msgType);
                } catch (Exception e) {
                }
            }

        };
        setTask(task, "modifyMessageStatus");
    };

    @Override
    public void modifyMessageReadFlag(final String serverId, final int read, final int msgType, final boolean isSync) {
        ProxyTask task = new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                try {
                    mService.modifyMessageReadFlag(serverId, read, msgType, isSync);
                } catch (Exception e) {
                }
            }

        };
        setTask(task, "modifyMessageReadFlag");
    };

    @Override
    public void modifyMessageLoadFlag(final String serverId, final int flagLoad, final int msgType, final boolean isSync) throws RemoteException {
        ProxyTask task = new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                try {
                    mService.modifyMessageLoadFlag(serverId, flagLoad, msgType, isSync);
                } catch (Exception e) {
                }
            }

        };
        setTask(task, "modifyMessageLoadFlag");
    };

    @Override
    public void reomveMessage(final String serverId, final int msgType) throws RemoteException {
        ProxyTask task = new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                try {
                    mService.reomveMessage(serverId, msgType);
                } catch (Exception e) {
                }
            };
        };
        setTask(task, "deleteConversationMessage");
    };

    @Override
    public void setCallback(final IOpenServiceCallback callback) throws RemoteException {
        // Unlike the message calls, this task does not catch exceptions, so a RemoteException or a
        // null mService propagates out of run to whatever executes the task.
        ProxyTask task = new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.setCallback(callback);
            };
        };
        setTask(task, "setCallback");
    }

    @Override
    public void clear(final int messageType) throws RemoteException {
        ProxyTask task = new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                // The stored callback is registered again before every clear. Because the service
                // appends without deduplication, each clear on a proxy with a callback adds
                // another entry.
                if (mCallback != null) {
                    mService.setCallback(mCallback);
                }
                mService.clear(messageType);
            }
        };
        setTask(task, "clear");
    }
}
