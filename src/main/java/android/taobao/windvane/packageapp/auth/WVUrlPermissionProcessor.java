/*
 * Decides whether a page may call a JS bridge API: calls are allowed unless the URL maps to an
 * available offline package whose manifest restricts its APIs.
 */
package android.taobao.windvane.packageapp.auth;

import android.taobao.windvane.jsbridge.WVJSAPIAuthCheck;
import android.taobao.windvane.packageapp.WVPackageAppRuntime;
import android.taobao.windvane.packageapp.zipapp.data.ManifestInfo;

public class WVUrlPermissionProcessor implements WVJSAPIAuthCheck{

    @Override
    public boolean apiAuthCheck(String url, String bridgeName, String namespace, String action) {
        boolean ret = true;
        
        // URLs with no manifest, or whose package is not available, fall through with ret still
        // true and are allowed.
        ManifestInfo manifestInfo = WVPackageAppRuntime.getManifestInfoByUrl(url, null);
        if (manifestInfo != null && WVPackageAppRuntime.isAvailable(url,null)) {
            String api = manifestInfo.apis.trim();
            // An apis value of "*" allows everything; otherwise it is a comma list and the call
            // passes only if an entry equals bridgeName.namespace, e.g. apis "Foo.bar,Baz.qux"
            // lets bridge Baz with namespace qux through. The action argument is not part of the
            // key.
            if (!"*".equals(api)) {
                String[] apiArray = api.split(",");
                ret = false;
                String uriAction = String.format("%s.%s", bridgeName, namespace);
                for (String a : apiArray) {
                    if (a.equals(uriAction)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

}
