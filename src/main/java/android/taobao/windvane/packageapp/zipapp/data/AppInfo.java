/*
 * Record for one offline package: its name, version, download location, URL prefix and install and
 * update state, with helpers that build a path or label from name and version and decide whether
 * the package must be served online.
 */
package android.taobao.windvane.packageapp.zipapp.data;

import android.taobao.windvane.packageapp.zipapp.utils.ZipAppConstants;

public class AppInfo {
    public long seq;
    
    //离线包的ID名
    public String name;
    
    //返回的version 
    public String v;
    
    //配置表版本
    public String conV;
    //url前缀
    public String urlPrefix;
    //站点
    public String host;
    //离线包的类型
    public String zipType;
    // 下载离线包的地址 
    public String zipUrl;
    //appInfo的记录ID
    public String appId;

    //资源状态
    public int status = ZipAppConstants.UNINSTALLED;
    //更新类型
    public int updateType;
    
    //用于更新判断
    public int updateModal;
    
    /**
     * With name "home" and v "1.2" this gives "home/1.2", and getNameandVersion gives "home_1.2".
     */
    public String genMidPath(){
        return name + "/" + v;
    }
    
    /**
     * Forced online when the update type is FORCE_ONLINE, or when it is FORCE_UPDATE and the local
     * copy is not yet NEWEST.
     */
    public boolean isforceOnline(){
        return (updateType == ZipAppConstants.FORCE_ONLINE || 
                (updateType == ZipAppConstants.FORCE_UPDATE && status != ZipAppConstants.NEWEST ));
    }
    
    public String getNameandVersion(){
        return name+ "_" + v;
    }
    /**
     * Versions conflict only when both are non-null and differ; seq must match whenever the other
     * record is non-null, and a null argument counts as equal.
     */
    public boolean equals(AppInfo appInfo){
        if(v != null){
            if(appInfo != null && appInfo.v != null && !v.equals(appInfo.v)){
                return false;
            }
        }
        
        if(appInfo != null && seq != appInfo.seq){
            return false;
        }
        
        return true;
    }
    
}
