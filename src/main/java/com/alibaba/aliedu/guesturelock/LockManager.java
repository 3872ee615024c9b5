/*
 * Keeps gesture-lock settings in a private SharedPreferences file through static helpers for the
 * on/off switch, the pattern string, the first-login flag and the forgot flag; every write is
 * committed synchronously. A lazily created singleton holds OnLockListener objects, which
 * LockActivity notifies after a correct pattern. navigateIfLocked combines the stored flags into a
 * launch decision, choosing account setup over the lock screen when the forgot flag is set.
 */
package com.alibaba.aliedu.guesturelock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.aliedu.activity.setup.AccountSetupBasics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用锁弹框管理
 */
public class LockManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LockManager instance;

    /**
     * These keys are public, and LockActivity reads PREF_NAME and PASSWORD_KEY directly, so
     * renaming one changes where both classes look.
     */
    public static String PREF_NAME = "lock";
    public static String SWITCH_KEY = "lock_switch_key";
    public static String PASSWORD_KEY = "lock_key";
    public static String FIRST_LOGIN_KEY = "is_first_login_success";
    public static String FORGOT_KEY = "lock_forgot_key";

    /**
     * Every method that touches the list synchronizes on the list itself.
     */
    private List<OnLockListener> listeners;

    private LockManager() {
        listeners = new ArrayList<OnLockListener>();
    }

    public static LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    public void addListener(OnLockListener listener) {
        synchronized (listeners){
            // A null listener is ignored, and one already present by equals is not added twice.
            if(listener != null && !listeners.contains(listener)){
                listeners.add(listener);
            }
        }
    }

    public void removeListener(OnLockListener listener) {
        synchronized (listeners){
            if(listener != null && listeners.contains(listener)){
                listeners.remove(listener);
            }
        }
    }

    /**
     * Calls each listener in registration order while holding the list lock.
     */
    public void notifyLockStart() {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                OnLockListener listener = (OnLockListener)iterator.next();
                if(listener == null){
                    listeners.remove(listener);
                    continue;
                }
                listener.onLockStart();
            }
        }
    }

    public void notifyLockUpdated(){
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                OnLockListener listener = (OnLockListener)iterator.next();
                if(listener == null){
                    listeners.remove(listener);
                    continue;
                }
                listener.onLockUpdated();
            }
        }
    }


    /**
     * A fresh install has no FIRST_LOGIN_KEY, which defaults to false, so this returns true until
     * the flag is stored as true.
     */
    public static boolean isFirstLoginPending(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean isFirstLogin = settings.getBoolean(FIRST_LOGIN_KEY, false);
        return !isFirstLogin;
    }

    public static String getPassword(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when no pattern has been saved.
        return settings.getString(PASSWORD_KEY, null);
    }

    /**
     * 清除密码
     */
    public static void clearPassword(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        settings.edit().remove(LockManager.PASSWORD_KEY).commit();
    }

    /**
     * 清除所有手势密码相关设定
     */
    public static void clearAll(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // clear removes every key in the file: switch, pattern, first-login and forgot flags.
        settings.edit().clear().commit();
    }

    public static void setLockSwitch(Context context, boolean on) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(LockManager.SWITCH_KEY, on).commit();
    }

    public static boolean isLockEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(LockManager.SWITCH_KEY, false);
    }

    public static boolean isLockSet(Context context) {
        // Both parts are needed: with the switch on but no pattern stored, this returns false.
        return isLockEnabled(context) && getPassword(context) != null;
    }

    public static boolean isForgotKeySet(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(LockManager.FORGOT_KEY, false);
    }

    public static void setForgotFlag(Context context) {
        // Because clearAll runs first, the first-login flag is also dropped, so
        // isFirstLoginPending becomes true again and only the forgot key remains.
        clearAll(context);
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(LockManager.FORGOT_KEY, true).commit();
    }

    public static void clearForgotFlag(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        settings.edit().remove(LockManager.FORGOT_KEY).commit();
    }

    /**
     * The forgot flag is checked before the lock. Either branch casts the context to Activity, so
     * a non-Activity context throws ClassCastException. Returns true only when it started another
     * screen.
     */
    public static boolean navigateIfLocked(Context context) {
        if (isForgotKeySet(context)) {
            AccountSetupBasics.startWithTitle((Activity) context, null);
            return true;
        } else if (isLockSet(context)) {
            LockActivity.start((Activity) context);
            return true;
        }
        return false;
    }


    public interface OnLockListener{
        void onLockStart();
        void onLockCleared();
        void onLockUpdated();
        void onLockEnded();
    }
}
