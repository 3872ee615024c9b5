/*
 * Keeps one lazily created, shared dispatcher that holds the registered role-disabled listeners
 * and calls onDisabledChanged on each non-null one whenever notifyListeners is invoked. A listener
 * stays in the list until removeListener is called with it, so each add needs a matching remove.
 */
package com.alibaba.aliedu.activity.contacts;

import java.util.ArrayList;

public class RoleDisabledChangeDispatcher {
    private static RoleDisabledChangeDispatcher instance;
    private ArrayList<RoleDisabledChangeListener> listeners = new ArrayList<RoleDisabledChangeListener>();

    public static RoleDisabledChangeDispatcher getInstance(){
        if (instance == null){
            instance = new RoleDisabledChangeDispatcher();
        }
        return instance;
    }

    public void addListener(RoleDisabledChangeListener listener){
        listeners.add(listener);
    }

    public void removeListener(RoleDisabledChangeListener listener){
        listeners.remove(listener);
    }

    public void notifyListeners(){
        for (RoleDisabledChangeListener listener : listeners){
            if (listener != null){
                listener.onDisabledChanged();
            }
        }
    }
}
