/*
 * Turns the Bundle from the version check into fields and, during construction, writes the outcome
 * to UpdateManager storage. Only a Bundle whose "resultCode" is the string "200" is parsed, and
 * only such a Bundle stamps "last_update_time". Anything else, including null, leaves updateStatus
 * at STATUS_NO_UPDATE. An optional or forced update stores the version, description, force flag,
 * new-version flag and download path; every other status clears the stored record through
 * UpdateChecker.
 */
package com.alibaba.aliedu.version;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.aliedu.R;

/**
 * 解析检测更新返回的Bundle，并保存新版本信息
 */
public class UpdateResult {
    /**
     * Starts at STATUS_NO_UPDATE, so a failed or missing response falls through to clearRecord.
     */
    private int updateStatus = 0;
    private String appName;
    private String filePath;
    private long fileSize;
    private String info;
    private String version;
    private boolean fullVersion;

    public static final int STATUS_NO_UPDATE = 0;//无更新
    public static final int STATUS_OPTIONAL_UPDATE = 1;//非强制更新
    public static final int STATUS_FORCE_UPDATE = 2;//强制更新

    public UpdateResult(Bundle versionInfo, Context appContext) {
        // The timestamp is written only on a 200 result, so a failed check does not count towards
        // VersionCheckTask's three-hour throttle.
        if (versionInfo != null && versionInfo.containsKey("resultCode") && "200".equals(versionInfo.getString("resultCode"))) {
            // 先存下检测更新的时间来
            UpdateManager.getInstance(appContext).putLong("last_update_time", System.currentTimeMillis());

            if (versionInfo.containsKey("updateStatus")) {
                // Numeric fields arrive as strings; a non-numeric updateStatus or fileSize throws
                // NumberFormatException out of the constructor.
                updateStatus = Integer.parseInt(versionInfo.getString("updateStatus"));
            }
            if (versionInfo.containsKey("appName")) {
                appName = versionInfo.getString("appName");
            }
            if (versionInfo.containsKey("filePath")) {
                filePath = versionInfo.getString("filePath");
            }
            if (versionInfo.containsKey("fileSize")) {
                fileSize = Long.parseLong(versionInfo.getString("fileSize"));
            }
            if (versionInfo.containsKey("info")) {
                info = versionInfo.getString("info");
            }
            if (versionInfo.containsKey("version")) {
                version = versionInfo.getString("version");
            }
            if (versionInfo.containsKey("fullVersion")) {
                // Only the exact string "true" yields true; any other value, including "TRUE",
                // gives false.
                fullVersion = versionInfo.getString("fullVersion").equals("true") ? true : false;
            }
        }

        if (updateStatus == STATUS_OPTIONAL_UPDATE || updateStatus == STATUS_FORCE_UPDATE) {
            // A null or empty info falls back to the default tip string, so the stored description
            // is never empty.
            String newVersionDes = null == info ? "" : info;
            if (TextUtils.isEmpty(newVersionDes)) {
                newVersionDes = appContext.getString(R.string.version_newversion_default_tip);
            }

            UpdateManager.getInstance(appContext).putString("LAST_UPDATE_VERSION", version);
            UpdateManager.getInstance(appContext).putString("LAST_UPDATED_DESCRIPTION", newVersionDes);
            UpdateManager.getInstance(appContext).putBoolean("force_update", updateStatus == STATUS_FORCE_UPDATE ? true : false);
            UpdateManager.getInstance(appContext).putBoolean("New_Version", true);
            UpdateManager.getInstance(appContext).putString("url", filePath);

        } else {
            UpdateChecker.getInstance().clearRecord(appContext);
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getInfo() {
        return info;
    }

    public String getVersion() {
        return version;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public boolean isFullVersion() {
        return fullVersion;
    }
}
