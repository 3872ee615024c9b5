/*
 * Builds the update-check request from the running app's package name, the versionName of a
 * package chosen by app type, and an MD5 chosen by app type. One static VersionRequest is created
 * on first use, then refilled and returned on every call. Callers therefore share the same
 * instance, and each call overwrites it.
 */
package com.alibaba.aliedu.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.emailcommon.utility.AppInfoUtils;

public class VersionChecker {
    private static final String TAG = "VersionUpdate";

    // 更新信息检查地址
    public static final String CHECK_VERSION_URL = "http://update.example/check/version.do";

    private static VersionRequest request;
    private static SharedPreferences preferences = null;
    private static TelephonyManager telephonyManager;

    static final String LOG_LINE_PATTERN = "\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" +
            "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)";

    private VersionChecker() {
    }

    // 构造检查更新的请求对象
    public static VersionRequest buildRequest(Context context, int app_type) {
        if (request == null) {
            request = new VersionRequest();
            // Opened only once, on the first buildRequest call, together with the request.
            preferences = context.getSharedPreferences("updated_file", Context.MODE_PRIVATE);
        }

        fillVersionInfo(context, app_type);
        request.setType(String.valueOf(app_type));
        // Types 1 and 3 send the AppInfoUtils MD5 of two fixed packages, types 4 and 5 send an
        // empty string, and any other type sends a fixed literal.
        switch (app_type) {
            case 1:
                request.setMd5(AppInfoUtils.getAppMd5(context, "com.alibaba.aliedu"));
                break;
            case 3:
                request.setMd5(AppInfoUtils.getAppMd5(context, "com.alibaba.aliedu.push"));
                break;
            case 4:
            case 5:
                request.setMd5("");
                break;
            default:
                request.setMd5("ABCD");
                break;
        }

        return request;
    }

    private static void fillVersionInfo(Context context, int app_type) {
        request.setPackageName(context.getPackageName());
        // Types 4 and 5 send an empty version instead of looking up a package.
        if (app_type == 4 || app_type == 5) {
            request.setVersion("");
        } else {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(UpdateManager.getTargetFileName(app_type), 0);
                request.setVersion(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "getPackageInfo has exception:", e);
            }
        }
    }
}
