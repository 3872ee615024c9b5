/*
 * Handles the bridge's "openPage" action by hiding the current hybrid view and stacking a new
 * full-height web view, in its own container, into the activity's root layout. The hardware back
 * key and the on-screen back button are then routed to this plugin. goBack steps back through the
 * new page's history, and once none is left it destroys the page, removes the container, shows the
 * hidden view again and hands both back controls to the navigation bar. goBack relies on the
 * webView, container, activity and navBar fields that execute and openPage set beforehand.
 */
package com.alibaba.aliedu.windvane.plugin;

import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.webview.WVWebView;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.aliedu.windvane.MyHybridViewController;
import com.alibaba.aliedu.windvane.WindvaneActivity;
import com.alibaba.aliedu.windvane.WindvaneActivity.HardwareBackKeyListener;

import org.json.JSONObject;

public class NavigationPlugin extends WVApiPlugin implements HardwareBackKeyListener {

	private WindvaneActivity activity;
	
	private WVWebView webView;
	
	private NavigationBar navBar;
	
	private RelativeLayout container;
	
	@Override
	public boolean execute(String action, String params, WVCallBackContext callback) {
		boolean result = false;
		
		if(TextUtils.isEmpty(action) || TextUtils.isEmpty(params)) {
			result = false;
		} else {
			// Captured on every call, before the action is checked, so that goBack can later
			// restore navBar as the back handler; the context must be a WindvaneActivity or the
			// cast throws outside the try.
			activity = (WindvaneActivity)mContext;
			navBar = (NavigationBar) mWebView.getJsObject("Edu.WVNavigationBar");
			
			try {
				JSONObject paramsObject = new JSONObject(params);
				// A missing "data" object throws here, and the catch turns it into a false result.
				JSONObject data = paramsObject.getJSONObject("data");
				
				if(action.equals("openPage")) {
					String url = data.getString("url");
					openPage(url);
				} 
				// Any action other than "openPage" also returns true, with no effect, as long as
				// params holds a "data" object.
				result = true;
			} catch(Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onHardwareBackKey() {
		goBack();
		return true;
	}
	
	private void openPage(String url) {
		ViewGroup root = (ViewGroup) activity.findViewById(10000);
		MyHybridViewController topView = (MyHybridViewController) root.findViewById(20000);
		topView.setVisibility(View.GONE);
		
		webView = new WVWebView(mContext);
		webView.getWvUIModel().enableShowLoading();
		container = new RelativeLayout(mContext);
		container.addView(webView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// Height 0 with weight 1 makes the container take all space left over in the root, which
		// this code treats as a LinearLayout.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
		layoutParams.weight = 1;
		
		root.addView(container, layoutParams);
		webView.loadUrl(url);
		
		// From here on both back controls call goBack instead of the navigation bar.
		activity.setBackKeyListener(this);
		activity.getBackButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
	}
	
	private void goBack() {
		// Each back press pops one history entry; only when the history is empty is the page torn
		// down.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			webView.destroy();
			ViewGroup root = (ViewGroup) activity.findViewById(10000);
			root.removeView(container);
			MyHybridViewController topView = (MyHybridViewController) root.findViewById(20000);
			topView.setVisibility(View.VISIBLE);
			
			// hand back key and back button to the navigation bar again
			activity.setBackKeyListener(navBar);
			activity.getBackButton().setOnClickListener(navBar);
		}
	}
	
}
