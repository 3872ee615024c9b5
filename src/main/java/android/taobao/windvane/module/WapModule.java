package android.taobao.windvane.module;

import android.app.Application;
import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.h5UrlPlugin.WVH5UrlPluginRuleModel;
import android.taobao.windvane.module.rule.ModuleRule;
import android.taobao.windvane.module.rule.RuleInfoListener;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.util.WVUrlUtil;
import android.text.TextUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WapModule implements RuleInfoListener{
	private static String TAG="WapModule";
	public static final String MODULE_PROTOCOL="waplugin://";
	private WapModuleListener listener;
	/**
	 * Non-greedy match of a "${...}" placeholder with no whitespace inside, used to blank out any
	 * placeholder still left after substitution.
	 */
	private static Pattern param_pat=Pattern.compile("\\$\\{\\S*?\\}");
	private static final String MODULE_PARAM_TTID="${ttid}";
	private ModuleRule moduleRule;
	private ModuleInfo moduleInfo;
	
	/**
	 * Holds the finished request: the URL and, for rules whose request type is post, the body
	 * split off from the query string. For GET rules postData stays null.
	 */
	private class RequestInfo{
		private String url;
		private byte[] postData;
		private String getUrl() {
			return url;
		}
		private void setUrl(String url) {
			this.url = url;
		}
		private byte[] getPostData() {
			return postData;
		}
		private void setPostData(byte[] postData) {
			this.postData = postData;
		}
	}
	
	public WapModule(Application application){
		this.moduleRule = new ModuleRule(application);
	}
	
	/**
	 * 根据协议获取真实的URL和post值。
	 * <p>根据协议，通过配置文件获取真实的URL，和post值。处理完成后，将真实URL，
	 * post值回调。如果协议不存在或错误，回调实参url(是否协议的判断)。
	 * @param mUrl  需要根据协议获取真实的URL。
	 * @param listener  回调实例
	 */
	public void getRealUrl(String mUrl, WapModuleListener listener){
		if(TaoLog.getLogStatus())
			TaoLog.d(TAG, "getRealUrl, mUrl="+mUrl);

		ModuleInfo info = getModuleInfo(mUrl);
		// A plain URL that is not a module link is passed straight back with resCode 1. Any other
		// input that is not a module link gives a null info, which toRealUrl reports as a format
		// error.
		if(info==null&&WVUrlUtil.isCommonUrl(mUrl)){
			if(TaoLog.getLogStatus())
				TaoLog.i(TAG, "getRealUrl: is common url, mUrl="+mUrl);
			listener.callback(null, mUrl,null, 1, null); //正常的URL。直接加载。
			return;
		}
		getRealUrl(info, listener);
	}
	
	public void getRealUrl(ModuleInfo info, WapModuleListener listener){
		// These fields hold the state of one call, and the async path reads them later in
		// onRuleGetResult. A second call made before the async result arrives replaces both.
		this.listener = listener;
		this.moduleInfo=info;
		toRealUrl();
	}
	
	private void toRealUrl(){
		if(this.moduleInfo==null||TextUtils.isEmpty(moduleInfo.getModuleName())){
			callListener(1, "组件格式错误", "", null);
			return;
		}
		String moduleName=this.moduleInfo.getModuleName();
		WVH5UrlPluginRuleModel model=moduleRule.getRuleInfo(moduleName);
		if(model==null){
			if(TaoLog.getLogStatus())
				TaoLog.i(TAG, "toRealUrl: rule is null, moduleName="+moduleName);
			// This object is passed as the listener, so the result arrives later through
			// onRuleGetResult instead of being returned here.
			moduleRule.getRuleInfoAync(moduleName, this);
		}else{
			RequestInfo info=parseFromRule(model);
			callListener(0, "SUCCESS", model.module, info);
		}
	}
	
	private ModuleInfo getModuleInfo(String mUrl){
		ModuleInfo info=null;
		if(mUrl==null||!mUrl.startsWith(MODULE_PROTOCOL))
			return info;
		info=new ModuleInfo();
		info.setmUrl(mUrl);
		int index=mUrl.indexOf("?");
		if(index==-1||index+1>=mUrl.length()){ //?不存在，或则?后面没有值
			info.setModuleName(mUrl.substring(MODULE_PROTOCOL.length()));
			return info;
		}
		info.setModuleName(mUrl.substring(MODULE_PROTOCOL.length(), index));
		String pStr=mUrl.substring(index+1);
		if(pStr==null) {
			return info;
		}
		String[] param=pStr.split("&");
		for(String temp: param){
			// Only the first two pieces are used, so "a=b=c" stores a with value "b".
			String[] pTemp=temp.split("=");
			if(pTemp.length<2) continue;
			info.addParam(pTemp[0], pTemp[1]);
		}
		return info;
	}
	
	/**
	 * 规则处理完成的回调结果
	 * @param type 是否处理成功
	 * @param errDisc 描述
	 * @param model 处理后的实体结果
	 */
	@Override
	public void onRuleGetResult(int type, String errDisc, String moduleName, WVH5UrlPluginRuleModel model) {
		callListener(type, errDisc, moduleName, parseFromRule(model));
	}
	
	private RequestInfo parseFromRule(WVH5UrlPluginRuleModel model){
		RequestInfo info=null;
		if(model==null||model.data==null) return info;
		String url=model.data.t;
		if(TextUtils.isEmpty(url)) return info;
		info=new RequestInfo();
		//处理参数
		for(Map.Entry<String, String> entry:this.moduleInfo.getParams().entrySet()){
			String key=entry.getKey();
			if(TextUtils.isEmpty(key)) continue;
			String value=entry.getValue();
			String fKey="${"+key+"}";
			if(url.contains(fKey)){
				url=url.replace(fKey, value);
			}else{
				url=WVUrlUtil.addParam(url, key, value);
			}
		}
		//处理ttid
		if(url.contains(MODULE_PARAM_TTID)){
			String ttid = GlobalConfig.getInstance().getTtid();
			url=url.replace(MODULE_PARAM_TTID, ttid);
		}
		//特殊含义的参数,转为空
		if(url.contains("${")){
			Matcher m=param_pat.matcher(url);
			while(m.find()){
				String temp=m.group();
				url=url.replace(temp, "");
			}
		}
		//Post
		String rt=model.data.rt;
		if(rt!=null&&"post".equals(rt.toLowerCase())){
			int i=url.indexOf("?");
			if(i!=-1&&url.length()>i+1){
				String postData=url.substring(i+1);
				url=url.substring(0, i);
				info.setPostData(postData.getBytes());
			}
		}
		info.setUrl(url);
		return info;
	}
	
	/**
	 * The incoming type uses the rule codes, where 0 means success. The listener's resCode is
	 * inverted: 1 means load the URL and 0 means failure.
	 */
	private void callListener(int type, String errDisc, String moduleName, RequestInfo info){
		if(TaoLog.getLogStatus()) TaoLog.d(TAG, "callback, errorCode="+type+";errDisc="+errDisc+";moduleName="+moduleName);
		if(listener==null)
			return;
		if(type==0 &&info!=null){
			String mUrl=info.getUrl();
			if(TaoLog.getLogStatus()) TaoLog.d(TAG, "callback success, moduleName="+moduleName+";url="+mUrl);
			listener.callback(moduleName, mUrl, info.getPostData(), 1, errDisc);
		}else{
			String mUrl=null;
			// On failure the listener gets back the original module link, or null when the link
			// could not be parsed.
			if(this.moduleInfo!=null) mUrl=this.moduleInfo.getmUrl();
			listener.callback(moduleName, mUrl, null, 0, errDisc);
		}
	}
}
