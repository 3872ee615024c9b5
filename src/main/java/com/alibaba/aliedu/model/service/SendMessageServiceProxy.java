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

/**
 * Proxy to the send-message service. Calls are wrapped in ProxyTasks through setTask, and their
 * bodies use mService, which is set only in onConnected.
 */
public class SendMessageServiceProxy extends ServiceProxy implements ISendMessageService {

    public static final String SENDMESSAGE_SERVICE_INTENT = "com.alibaba.aliedu.sendmessageservice";

    private boolean isRemote;

    private ISendMessageService mService;
    
    private ISendMessageCallback mCallback;

    /**
     * Creates a proxy for the given service class without a callback
     */
    public SendMessageServiceProxy(Context _context, Class<?> _class) {
        this(_context, _class, null);
    }
    /**
     * Generic proxy ctor for a local service class
     * 
     * @param _context the caller's context
     * @param _class the class that we'll use for the Service
     */
    public SendMessageServiceProxy(Context _context, Class<?> _class, ISendMessageCallback callback) {
        // Uses an explicit intent for the given class, so isRemote is false. The callback argument
        // is not stored here, and the common setup is not run.
        super(_context, new Intent(_context, _class));
        isRemote = false;
    }

    /**
     * Remote service proxy constructor; runs the common setup and saves the callback
     * 
     * @param context the caller's context
     * @param intent the intent used to bind the service
     * @param callback the callback used by the service
     */
    public SendMessageServiceProxy(Context context, Intent intent, ISendMessageCallback callback) {
    	// Only this constructor runs EmailCommonSetup and EmailProviderSetup. An IOException from
    	// either is swallowed, so construction still completes.
    	super(context,intent);
    	
    	try {
    		EmailCommonSetup.init(context);
    		EmailProviderSetup.init(context);
    	} catch (IOException e) {
    	}
    			
    	this.mCallback = callback;
        isRemote = true;
    }
    
    /**
     * Uses an implicit intent built from an action string. It does not run the common setup.
     */
    public SendMessageServiceProxy(Context context, String intentName, ISendMessageCallback callback) {
        super(context, new Intent(intentName));
        this.mCallback = callback;
        isRemote = true;
    }

    /**
     * isRemote keeps its default of false, and mCallback stays null.
     */
    public SendMessageServiceProxy(Context _context, Intent intent) {
        super(_context, intent);
    }

    public boolean isRemote() {
        return isRemote;
    }
    
    /**
     * Get a parcelable for our service; we convert here from the raw binder class
     * 
     * @param binder the IBinder for the sevice
     */
    public void onConnected(IBinder binder) {
        // Task bodies dereference mService, so they must not run before this assignment.
        mService = ISendMessageService.Stub.asInterface(binder);
    }
    
    public IBinder asBinder() {
        return null;
    }
    
    public static void startMailPushService(Context _context) {
        startService(_context, SENDMESSAGE_SERVICE_INTENT);
    }
    
    /**
     * The name is used as an intent action, not a class name.
     */
    public static void startService(Context _context, String className) {
        Intent i = new Intent(className);
        _context.startService(i);
    }

    @Override
    public void addSendMessage(final ShortMessage shortMessage, final ISendMessageCallback callback) 
            throws RemoteException {
    	// "addSendMessage" is the label passed along with the task.
    	setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.addSendMessage(shortMessage, callback);
            }
        }, "addSendMessage");
    }
    
    public static ISendMessageService getMessageDataModelService(Context context, IEmailServiceCallback_GAN callback) {
        // Each call builds a new proxy bound by action name, with no callback.
        ISendMessageService service = new SendMessageServiceProxy(context, SENDMESSAGE_SERVICE_INTENT, null);
        return service;
    }
    
    public static ISendMessageService getMessageDataModelService() {
    	// Requires Email.instance to be set before this is called.
    	return getMessageDataModelService(Email.instance.getApplicationContext(), null);
    }
    
}
