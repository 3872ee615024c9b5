package com.alibaba.aliedu;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.newmessage.NotificationController;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

/**
 * The application. It keeps itself in instance for the code that has no context at hand, the
 * screen density for pixel sizes, and the debug switch; the login screen's environment switcher
 * goes through setEnvironment.
 */
public class Email extends Application {

    private static final String TAG = "Email";

    /** Set in onCreate, before any screen, service or provider of the app runs. */
    public static Email instance;

    /** Cleared by the launcher while it decides where to go on start. */
    public static boolean initialized = false;

    /** Extra logging of the account model. */
    public static boolean debugMode = false;

    /** StrictMode checks of the image preview. */
    public static final boolean STRICT_MODE_ENABLED = false;

    /** The display's density (pixels per dip); 1 until onCreate has read it. */
    public static float density = 1.0f;

    /** When the home screen last asked the contacts push sync to run, in ms; 0 for never. */
    private long mLastPushSyncTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        density = getResources().getDisplayMetrics().density;
        // turns the new-message flags the models raise (sp_new_msg) into status-bar notifications
        NotificationController.getInstance(this);
    }

    public long getLastPushSyncTime() {
        return mLastPushSyncTime;
    }

    public void setLastPushSyncTime(long time) {
        mLastPushSyncTime = time;
    }

    public static float getDensity() {
        return density;
    }

    /**
     * Switches the servers the app talks to: 0 正式环境, 1 预发环境, 2 测试环境.
     */
    public static void setEnvironment(int environment) {
        ApiUrls.setEnvironment(environment);
    }

    public static void logDebug(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }

    /**
     * Whether the account services have anything to do, that is whether an account is set up;
     * the mail service is started only then.
     */
    public static boolean syncAccountComponents(Context context) {
        return EmailContent.count(context, Account.CONTENT_URI) > 0;
    }
}
