/*
 * Holds the offline-package app records keyed by app name, plus a set of their URL prefixes used
 * to map a request URL to an app. Writes through putAppInfoTable, updateAppInfo and
 * removeAppInfoTable keep the prefix set in step with the table, and isAllAppUpdated also adds
 * prefixes while it checks statuses. The version strings v, i and online_v are public fields this
 * class never reads.
 */
package android.taobao.windvane.packageapp.zipapp.data;

import android.taobao.windvane.packageapp.zipapp.utils.ZipAppConstants;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ZipAppsConfig {
    /** 表示使用或internal中最新可使用的版本号 */
    public String v = "0";
    /** internal目录自己的版本号 */
    public String i = "0";
    /** 在线版本的版本信息 */
    public String online_v = null;
    /** 应用者列表 */
    private Hashtable<String, AppInfo> mAppsTable = new Hashtable<String, AppInfo>();
    /** 应用者前缀列表 */
    private HashSet<String> mUrlPrefix = new HashSet<String>();

    //根据appInfo名字获取appInfo
    public AppInfo getAppInfo(String appName) {
        if (mAppsTable != null) {
            return mAppsTable.get(appName);
        }
        return null;
    }
    public Hashtable<String, AppInfo> getAppsTable() {
        return mAppsTable;
    }
    /**
     * Null arguments leave the current table or prefix set in place; non-null ones become the
     * stored collections themselves, so later writes here change the caller's objects too.
     */
    public void setAppsTable(Hashtable<String, AppInfo> appsTables,HashSet<String> urlprefixTables) {
        if(appsTables != null ){
            mAppsTable = appsTables;
        }
        if(urlprefixTables !=null){
            mUrlPrefix= urlprefixTables;
        }
    }
    
    //更新AppInfo
    public void putAppInfoTable(String name, AppInfo appInfo) {
        if(null != name && null!= appInfo &&mAppsTable != null ){                                                   
            mAppsTable.put(name, appInfo);
            // The prefix set mirrors the table's values so getAppUrlPrefix can match a URL without
            // walking every AppInfo.
            mUrlPrefix.add(appInfo.urlPrefix);
        }
    }
    public void removeAppInfoTable(String name) {
        if(null != name &&mAppsTable != null){
            AppInfo removed = mAppsTable.remove(name);
            if(removed != null){
                // A set keeps one copy per prefix, so if two apps share a prefix, removing either
                // one takes the prefix out for both.
                mUrlPrefix.remove(removed.urlPrefix);
            }
        }
    }
    
    public String getUrlPrefixByappName(String appName){
        AppInfo appInfo = appName != null && mAppsTable!=null ? mAppsTable.get(appName) : null;
        // An unknown or null name yields an empty string, not null.
        return appInfo != null ? appInfo.urlPrefix:"";
    }
    
    public String getAppUrlPrefix(String url) {
        try {
        if (url != null && mUrlPrefix != null) {
            for (String prefix : mUrlPrefix) {
                if (url != null && prefix != null && url.startsWith(prefix)) {
                    return prefix;
                }
            }
        }
        }catch (Exception e) {
        }
        return null;
    }
    
    /**
     * True only when every app is NEWEST or UNSUPPORT; an empty table gives true and a null table
     * false. The scan holds the Hashtable's lock and re-adds each prefix, which fills mUrlPrefix
     * for a table installed through setAppsTable.
     */
    public Boolean isAllAppUpdated(){
        if (mAppsTable != null) {
            synchronized (mAppsTable) {
            try {
                Map.Entry<String, AppInfo> app;
                Iterator<Map.Entry<String, AppInfo>> apps = mAppsTable.entrySet().iterator();
                while (apps.hasNext()) {
                    app = apps.next();
                    AppInfo appInfo = app.getValue();
                    mUrlPrefix.add(appInfo.urlPrefix);
                    // One app in any other status, e.g. UNINSTALLED, ends the scan with false.
                    if (appInfo.status != ZipAppConstants.NEWEST &&appInfo.status != ZipAppConstants.UNSUPPORT ){
                        return false;
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                // An exception during the scan is reported as not all updated.
                return false;
            }
            
        }
            return true;
        }
        return false;
    }
    
    /**
     * Keyed by appInfo.name rather than a separate name; a null appInfo or a null name throws
     * NullPointerException, since Hashtable rejects null keys.
     */
    public void updateAppInfo(AppInfo appInfo) {
        if (mAppsTable != null) {
            mAppsTable.put(appInfo.name, appInfo);
            mUrlPrefix.add(appInfo.urlPrefix);
        }
    }
    
    /**
     * Usable only when both the table and the prefix set exist and are non-empty, so a table
     * filled without any prefixes still counts as unavailable.
     */
    public boolean isAvailable() {
         if (mAppsTable == null ||
             mUrlPrefix == null || 
             mUrlPrefix.isEmpty() ||
             (mAppsTable != null && mAppsTable.isEmpty())) 
         {
            return false;
        }
        return true;
    }
}
