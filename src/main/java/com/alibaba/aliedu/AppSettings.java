package com.alibaba.aliedu;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept in the "AndroidMail.Main" preferences: for now the level of one-time
 * initialisation done on this device (see EmailBroadcastProcessorService).
 */
public class AppSettings {

    private static final String PREFERENCES_FILE = "AndroidMail.Main";

    private static final String ONE_TIME_INITIALIZATION_PROGRESS = "oneTimeInitializationProgress";

    private static AppSettings sInstance;

    private final SharedPreferences mPreferences;

    private AppSettings(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppSettings(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /** 0 when nothing was done yet. */
    public int getInitLevel() {
        return mPreferences.getInt(ONE_TIME_INITIALIZATION_PROGRESS, 0);
    }

    public void setInitLevel(int level) {
        mPreferences.edit().putInt(ONE_TIME_INITIALIZATION_PROGRESS, level).commit();
    }
}
