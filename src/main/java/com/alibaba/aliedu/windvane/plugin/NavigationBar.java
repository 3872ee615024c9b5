package com.alibaba.aliedu.windvane.plugin;

import android.app.Activity;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.alibaba.aliedu.windvane.WindvaneActivity.HardwareBackKeyListener;

import org.json.JSONObject;

/**
 * JS object "Edu.WVNavigationBar": the container's title bar as the page sees it. The page sets
 * the title ("setTitle", data.title) or closes the container ("close"). The back button and the
 * hardware back key first go back in the page's history and close the container when there is
 * none.
 */
public class NavigationBar extends WVApiPlugin implements HardwareBackKeyListener, OnClickListener {

	@Override
	public boolean execute(String action, String params, WVCallBackContext callback) {
		if (TextUtils.isEmpty(action)) {
			return false;
		}

		Activity activity = (Activity) mContext;
		try {
			if (action.equals("setTitle")) {
				JSONObject data = new JSONObject(params).getJSONObject("data");
				activity.setTitle(data.optString("title"));
			} else if (action.equals("close")) {
				activity.finish();
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		WVResult result = new WVResult();
		result.setSuccess();
		callback.success(result);
		return true;
	}

	@Override
	public boolean onHardwareBackKey() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if (!onHardwareBackKey()) {
			((Activity) mContext).finish();
		}
	}
}
