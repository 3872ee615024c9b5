/*
 * Shows text through one shared Toast that is built from Email.instance when the class first
 * loads, so each call replaces the visible text rather than queuing a new toast.
 */
package com.alibaba.aliedu.util;

import android.annotation.SuppressLint;
import android.widget.Toast;

import com.alibaba.aliedu.Email;

public class ToastHelper {
	@SuppressLint("ShowToast")
	private static final Toast toast = Toast.makeText(Email.instance, "",
			3000);

	/**
	 * @param content
	 *            确保在UI线程中调用
	 */
	public static final void show(final String content) {
		toast.setText(content);
		toast.show();
	}
}
