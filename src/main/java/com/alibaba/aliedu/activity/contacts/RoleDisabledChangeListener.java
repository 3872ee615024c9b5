/*
 * Callback interface whose only method, onDisabledChanged, takes no arguments and returns nothing.
 */
package com.alibaba.aliedu.activity.contacts;

public interface RoleDisabledChangeListener {

    public void onDisabledChanged();
}
