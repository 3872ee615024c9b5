/*
 * Keeps one lazily created RoleManager that holds a list of role-change listeners. switchRole asks
 * ModelUtilities to change the account's role. Once the model reports that loading has finished,
 * every registered listener is told about the account. A listener must be added before that
 * callback fires in order to hear about it.
 */
package com.alibaba.aliedu.activity.setup.settings;

import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ModelUtilities;

import java.util.ArrayList;

public class RoleManager {
    private static RoleManager instance;

    private ArrayList<RoleChangeListener> listeners = new ArrayList<RoleChangeListener> ();

    public static RoleManager getInstance() {
        if (instance == null) {
            instance = new RoleManager();
        }

        return instance;
    }

    public void addListener(RoleChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RoleChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added, each with the same account that was
     * passed in here.
     */
    public void switchRole(final Account account) {
        ModelUtilities.changeRole(account, new ModelManager.LoadFinishedCallback() {
            @Override
            public void onLoadFinshed() {
                for (RoleChangeListener listener : listeners) {
                    listener.onRoleChanged(account);
                }
            }
        });
    }
}
