/*
 * Provides rules for modules. It reads them synchronously from a WapRuleParser cache or from a
 * registered fallback handler, and downloads them in the background. getRuleInfo returns the
 * stored rule and starts a silent refresh when the rule is stale. getRuleInfoAync starts a
 * download at most once per module name at a time. Download results arrive in callback, which
 * saves the rule and posts a status Message to a main-looper Handler. handleMessage then reports
 * it to the last registered RuleInfoListener on the main thread.
 */
package android.taobao.windvane.module.rule;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.windvane.connect.WebListener;
import android.taobao.windvane.h5UrlPlugin.RuleTokenException;
import android.taobao.windvane.h5UrlPlugin.WVH5UrlPluginRuleModel;
import android.taobao.windvane.h5UrlPlugin.WVH5UrlPluginService;
import android.taobao.windvane.thread.WVThreadPool;
import android.taobao.windvane.util.TaoLog;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;

public class ModuleRule implements Handler.Callback,WebListener{

	private static final String TAG="ModuleRule";
	public static final String MODULE_NAME="moduleName";
	public static final int RULE_ERROR_UNKNOW=1;
	public static final int RULE_ERROR_TOKEN=2;
	public static final int RULE_SUCCESS=0;
	private WapRuleParser mParser;
	/**
	 * Names of modules whose download is in flight, guarded by synchronizing on the set itself.
	 */
	private HashSet<String> mThreadSet;
	/** 异步获取规则数据 */
	private RuleInfoListener mListener;
	private Handler  mHandler;

	public ModuleRule(Application application){
		this.mParser=new WapRuleParser();
		this.mThreadSet=new HashSet<String>();
		// Posting through the main looper makes RuleInfoListener calls run on the main thread,
		// whichever pool thread ran the download.
		this.mHandler = new Handler(Looper.getMainLooper(), this);
	}

	/**
	 * <p>通过组件名称获得组件的具体规则。
	 * 1,先从网络中决定是否请求规则。
	 * 2,从本地存储中获得。本地不存在，则获取初始化的规则。</p>
	 * @param moduleName 组件的名称
	 * @return 规则的对象，错误或者不存在的放回null
	 */
	public WVH5UrlPluginRuleModel getRuleInfo(String moduleName){
		WVH5UrlPluginRuleModel model=null;
		if(moduleName==null){
			return model;
		}
		model=mParser.getRule(moduleName);
		if (model != null) {
			// 判断是否需要更新，5为静默下载，结果不回调
			if (mParser.isRuleNeedUpdate(moduleName)) {
				WVThreadPool.getInstance().execute(
						new RuleDownloader(moduleName, this, 5));
			}
		} else if (WVH5UrlPluginService.isRegisteredH5UrlPluginRuleHandler()) {
			model=WVH5UrlPluginService.registeredH5UrlPluginRuleHandler().getRuleInfo(moduleName);
		}
		return model;
	}
	
	/**
	 * 异步通过组件名下载组件的具体规则，结果通过监听返回。
	 * @param moduleName 组件的名称
	 * @param listener 回调监听对象
	 */
	public void getRuleInfoAync(String moduleName, RuleInfoListener listener){
		// 同一组件只启动一个下载线程
		synchronized (this.mThreadSet) {
			// A repeated request for a module already downloading starts nothing new. The caller
			// then waits on the running download's result.
			if (!this.mThreadSet.contains(moduleName)) {
				this.mThreadSet.add(moduleName);
				WVThreadPool.getInstance().execute(
						new RuleDownloader(moduleName, this, 4));
			}else{
				if(TaoLog.getLogStatus()) TaoLog.d(TAG, "getRuleInfoAync-"+moduleName+" thread is running");
			}
		}
		// One listener is shared by all modules, and the latest caller replaces it. It is set even
		// when no new download starts.
		mListener=listener;
	}
	
	public void destroy(){
		if(this.mParser!=null){
			this.mParser.destroy();
		}
		if(this.mThreadSet!=null){
			synchronized (this.mThreadSet) {
				this.mThreadSet.clear();
			}
		}
	}

	/**
	 * 下载规则后的回调
	 */
	@Override
	public void callback(byte[] content, Map<String, String> params,
			int reserve) {
		Message msg=Message.obtain();
		// The status starts as the unknown error and becomes success only after saveRule returns.
		msg.what=RULE_ERROR_UNKNOW;
		String moduleName= params!=null?params.get(MODULE_NAME):null;
		String result=null;
		try {
			if(content!=null&&params!=null){
				result=new String(content, "UTF-8");
				if(TaoLog.getLogStatus()) 
					TaoLog.d(TAG, "callback. content="+result+";silent"+reserve);
				if(this.mParser!=null){
					moduleName=params.get(MODULE_NAME);
					WVH5UrlPluginRuleModel model= this.mParser.saveRule(moduleName, result);
					// saveRule can return null, for example for empty content, and handleMessage
					// then reports an unknown error instead of success.
					msg.what=RULE_SUCCESS;
					msg.obj=model;
				}
			}
		} catch (UnsupportedEncodingException e) {
		} catch (JSONException e) {
			TaoLog.e(TAG, "callback error. JSONException: module="+moduleName+";content="+result);
		} catch (RuleTokenException e) {
			TaoLog.e(TAG, "callback error. RuleTokenException: module="+moduleName+";content="+result);
			msg.what=RULE_ERROR_TOKEN;
		}finally{
			if(mThreadSet!=null){
				synchronized (mThreadSet) {
					// Removing the name in finally lets a later request download again, even after
					// an exception.
					mThreadSet.remove(moduleName);
				}
			}
			// 静默下载不通知监听
			if(reserve!=5){
				this.mHandler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean result=false;
		switch (msg.what) {
		case RULE_SUCCESS:
			result=true;
			if(mListener!=null){
				if(msg.obj!=null){
					WVH5UrlPluginRuleModel model=(WVH5UrlPluginRuleModel)msg.obj;
					mListener.onRuleGetResult(RULE_SUCCESS, "SUCCESS", model.module, model);
				}else{
					mListener.onRuleGetResult(RULE_ERROR_UNKNOW, "系统错误", "", null);
				}
			}
			break;
		case RULE_ERROR_TOKEN:
			result=true;
			if(mListener!=null){
				mListener.onRuleGetResult(RULE_ERROR_TOKEN, "数据校验出错", "", null);
			}
			break;
		case RULE_ERROR_UNKNOW:
			result=true;
			if (mListener != null) {
				mListener.onRuleGetResult(RULE_ERROR_UNKNOW,
						"未知错误", "", null);
			}
			break;
		}
		// Returns false only for a what value other than the three rule codes.
		return result;
	}
}
