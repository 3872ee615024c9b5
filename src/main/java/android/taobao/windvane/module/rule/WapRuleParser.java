/*
 * Parses module rules and keeps them in two tiers. A memory LinkedHashMap holds at most 10 models.
 * ConfigStorage holds the rule JSON under "WapRuleStorage" and the save time under "wv-time".
 * saveRule unwraps an API response, parses it, and on success persists both values. getRule checks
 * memory first and then re-parses from storage. isRuleNeedUpdate uses the saved time to decide
 * whether a refresh is due. parseRule is the single place that adds models to the memory cache.
 */
package android.taobao.windvane.module.rule;

import android.taobao.windvane.connect.api.ApiResponse;
import android.taobao.windvane.h5UrlPlugin.RuleTokenException;
import android.taobao.windvane.h5UrlPlugin.WVH5UrlPluginRuleModel;
import android.taobao.windvane.util.ConfigStorage;
import android.taobao.windvane.util.TaoLog;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WapRuleParser {

	private static final String SPNAME="WapRuleStorage";
	private static final int MAXSIZE=10;
	/**
	 * Keeps insertion order, and replacing an existing key does not move it, so eviction drops the
	 * earliest-inserted module.
	 */
	private LinkedHashMap<String, WVH5UrlPluginRuleModel> hashMap;
	
	public WapRuleParser(){
		this.hashMap=new LinkedHashMap<String, WVH5UrlPluginRuleModel>();
	}
	
	/**
	 * 是否要重新更新规则，根据缓存中的时间，决定是否超过了缓存的失效时间。
	 * @param moduleName
	 * @return 如果大于缓存时间，返回true;否则返回false;
	 */
	public boolean isRuleNeedUpdate(String moduleName) {
		long time=ConfigStorage.getLongVal("wv-time", moduleName);
		long dis = System.currentTimeMillis() - time;
		// The limit is 6 hours (21,600,000 ms). A negative difference, where the saved time is
		// later than the clock, also counts as stale.
		return dis > 6 * 60 * 60 * 1000 || dis < 0;

	}
	
	public WVH5UrlPluginRuleModel saveRule(String moduleName, String content) throws JSONException, RuleTokenException{
		WVH5UrlPluginRuleModel model=null;
		if(TextUtils.isEmpty(content)) return model;
		ApiResponse response = new ApiResponse();
		JSONObject object = null;
		// Only the data object of a successful response is parsed. Otherwise object stays null and
		// null is returned.
		if (response.parseJsonResult(content).success) {
			object = response.data;
		} 
		if(object!=null){
			String result=object.toString();
			model=parseRule(moduleName, result);
			if(model!=null){
				// The rule and its time are persisted only when parsing produced a model with
				// data.
				ConfigStorage.putStringVal(SPNAME, moduleName, result);
				ConfigStorage.putLongVal("wv-time", moduleName, System.currentTimeMillis());
			}
		}
		return model;
	}
	
	public synchronized WVH5UrlPluginRuleModel getRule(String moduleName){
		WVH5UrlPluginRuleModel model=null;
		//先查看缓存中是否存在数据
		if(this.hashMap.containsKey(moduleName)){
			model=this.hashMap.get(moduleName);
		}else{
			//从本地存储中获取
			String result=ConfigStorage.getStringVal(SPNAME, moduleName);
			if(!TextUtils.isEmpty(result)){
				try {
					// A rule parsed from storage is also put into the memory cache, so later
					// lookups skip the parse. Parse errors are logged and give null.
					model=parseRule(moduleName, result);
				} catch (JSONException e) {
					TaoLog.e("WapRuleParser", "getRule error. JSONException: moduleName="+moduleName+";content="+result);
				} catch (RuleTokenException e) {
					TaoLog.e("WapRuleParser", "getRule error. RuleTokenException: moduleName="+moduleName+";content="+result);
				}
			}
		}
		return model;
	}
	
	/**
	 * 解析规则的内容
	 * @param moduleName 规则的名字
	 * @param content 规则json格式的数据
	 * @return 返回解析后的对象
	 * @throws JSONException
	 * @throws RuleTokenException
	 */
	private synchronized WVH5UrlPluginRuleModel parseRule(String moduleName, String content) throws JSONException, RuleTokenException, RuleTokenException{
		if(TextUtils.isEmpty(moduleName)) return null;
		WVH5UrlPluginRuleModel model=new WVH5UrlPluginRuleModel(moduleName, content);
		// A model without data is neither cached nor returned.
		if(model.data!=null){
			if(this.hashMap.containsKey(moduleName)){
				this.hashMap.put(moduleName, model);
			}else{
				//超过10个的时候，进行缓存的淘汰
				if(hashMap.size()>=MAXSIZE){
				    Iterator<String> it=hashMap.keySet().iterator();  
					if (it.hasNext()) {  
						String key=it.next();
						hashMap.remove(key);
					}  
				}
				this.hashMap.put(moduleName, model);
			}
		}else{
			return null;
		}
		return model;
	}
	
	public synchronized void destroy(){
		if(hashMap!=null){
			this.hashMap.clear();
		}
	}
	

}
