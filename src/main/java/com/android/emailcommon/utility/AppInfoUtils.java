package com.android.emailcommon.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about installed packages.
 */
public class AppInfoUtils {

    /**
     * The MD5 of the installed package's apk, which the version check sends so the server can tell
     * the build; null when the package is not installed.
     */
    public static String getAppMd5(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (info.sourceDir == null) {
                return null;
            }
            return FileDigest.md5(context, info.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
