/*
 * Builds, without showing, a Dialog in the loading style whose content is the loading layout with
 * its tip text set to the given message.
 */
package com.alibaba.aliedu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.aliedu.R;

/**
 * 自定义loading对话框。
 * <p/>
 * 
 */
public class LoadingDialog {
	/**
	 * 返回loading对话框。
	 * 
	 * @param context
	 *            context
	 * @param msg
	 *            msg
	 * @return Dialog
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		// inflater loading对话框layout
		View v = LayoutInflater.from(context).inflate(R.layout.alm_loading_dialog, null);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		// 提示文字
		tipTextView.setText(msg);
		// 创建自定义样式dialog
		Dialog loadingDialog = new Dialog(context, R.style.alm_loading_style);
		// The dialog is cancelable, so Back can close it before the caller's work ends.
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(v);
		return loadingDialog;
	}
}
