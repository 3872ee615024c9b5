/*
 * Callback for code that must react when the current role, given as an Account, changes.
 */
package com.alibaba.aliedu.activity.setup.settings;

import com.alibaba.aliedu.contacts.model.Account;

/**
 * 角色变动回调接口
 */
public interface RoleChangeListener {

	void onRoleChanged(Account account);

}
