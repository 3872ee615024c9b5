/*
 * Callback that receives an action bar event as an int type plus an action string.
 */
package com.alibaba.aliedu.activity;

public interface ActionBarListener {
	void onActionBarEvent(int event_type,
			String action );
}
