/*
 * Opens module links in an activity. A singleton WapPlugin remembers the target context, activity
 * class and optional parcelable parameters, then asks a lazily created WapModule to resolve the
 * link. WapModule answers through callback, which starts the activity for a resolved URL or shows
 * a toast on failure. After either outcome it clears the context, so each gotoModule call is
 * matched by a single handled callback. addRule parses rule content and saves it.
 */
package android.taobao.windvane.module;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.taobao.windvane.h5UrlPlugin.WVH5UrlPluginModelInterface;
import android.taobao.windvane.h5UrlPlugin.WVH5UrlPluginRuleModel;
import android.taobao.windvane.module.rule.WapRuleParser;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.webview.ParamsParcelable;
import android.widget.Toast;

public class WapPlugin implements WVH5UrlPluginModelInterface, WapModuleListener {
	private Context context;
	private Class<?> cls;
	private WapModule wapModule;
	private static WapPlugin wapPlugin;
	private ParamsParcelable params;
		
	/**
	 * Lazily created and synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized WapPlugin getInstance() {
		if (wapPlugin == null) {
			wapPlugin = new WapPlugin();

		}
		return wapPlugin;
	} 
	
	@Override
	public void gotoModule(Context context, String url, Class<?> cls) {
		gotoModule(context, url, cls, null);
	}

	private WapPlugin() {
	}
	
	@Override
	public void gotoModule(Context context, String url, Class<?> cls, ParamsParcelable params) {
		// These fields are overwritten on every call and are read later by callback, which may run
		// after the rule download completes.
		this.cls = cls; 
		this.context = context;
		this.params=params;
		
		// Created only once, using the application context, so the rule parser and its cache
		// outlive individual activities.
		if (wapModule == null)
			wapModule = new WapModule((Application) context
					.getApplicationContext());
		wapModule.getRealUrl(url, this);

	}
	
	/**
	 * jump to targert url
	 * 
	 * @param url
	 *            target url
	 */
	private void jumpTo(String url, byte[] data) {
		// The target activity receives the resolved URL under "URL", the POST body (null for GET)
		// under "DATA", and the parameters under "PARAMS" only when they were given.
		Intent intent = new Intent();
		intent.setClass(context, cls);
		intent.putExtra("URL", url);
		intent.putExtra("DATA", data);
		if(params!=null){
			intent.putExtra("PARAMS", params);
		}
		// A missing activity is only logged, so the caller gets no error.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			TaoLog.e("WapPlugin", "ActivityNotFoundException, jumpTo module fail. cls: "
					+ cls.getName() + ";url: " + url);
		}
	}
	
	/**
	 * Uses a new WapRuleParser, so the rule goes to persistent storage and this parser's own
	 * memory cache. Returns null if the content is empty or unsuccessful, or if parsing throws, in
	 * which case the stack trace is printed.
	 */
	public WVH5UrlPluginRuleModel addRule(String module, String content){
		WapRuleParser parser = new WapRuleParser();
		WVH5UrlPluginRuleModel model = null;
		try {
			model = parser.saveRule(module, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	@Override
	public void callback(String moduleName, String url, byte[] data, int resCode, String errorDiscription) {
		if (context == null) {
			TaoLog.w("WapPlugin", "callback without context, result dropped. moduleName: "
					+ moduleName + ";url: " + url + ";resCode: " + resCode);
			return;
		}
		// A success code with a null URL does nothing visible, but the context is still cleared
		// below.
		if (resCode == 1 && url != null) {
			if(TaoLog.getLogStatus()) TaoLog.d("WapPlugin",
					"gotoModule module success. moduleName: " + moduleName
							+ ";url: " + url);
			jumpTo(url, data);
		}
		if (resCode == 0) {
			if(TaoLog.getLogStatus()) TaoLog.w("WapPlugin", "gotoModule module not exist. moduleName: "
					+ moduleName + ";url: " + url + ";resCode: "
					+ resCode + ";errorDiscription: " + errorDiscription);
			Toast.makeText(context, "对不起，系统出现异常", Toast.LENGTH_SHORT).show();
		}
		// Further callbacks are dropped with a warning until the next gotoModule call sets the
		// context again.
		context = null;
	}
}
