/*
 * Answers update questions from flags kept by UpdateManager and forwards update actions to it. The
 * static checks read "New_Version", "Ignore_Version", "force_update" and "LAST_UPDATE_VERSION"
 * through UpdateManager.getInstance(ctx). The instance methods, reached through the singleton
 * created on demand, call resetUpdateFlags, showUpdateDialog and startUpdate.
 */
package com.alibaba.aliedu.version;

import android.content.Context;

/**
 *	检查是否需要版本升级
 * 
 */
public class UpdateChecker {

    private static UpdateChecker instance = null;

    private UpdateManager prefs = null;

    private UpdateManager tempPrefs = null;

    private UpdateChecker() {

    }

    public static UpdateChecker getInstance() {

        // The instance is created on the first call and reused after that.
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    /**
     * 是否有需要提示的新版本
     * 
     * @param ctx
     * @return true 有新版本且未被忽略；false 没有新版本或新版本已被忽略
     */
    public static boolean hasUpdateToNotify(Context ctx) {
        boolean hasNewVersion = UpdateManager.getInstance(ctx).getBoolean(
                "New_Version");
        boolean isIgnoredVersion = UpdateManager.getInstance(ctx).getBoolean(
                "Ignore_Version");
        // Both flags matter: a new version with Ignore_Version set gives false.
        if (hasNewVersion && !isIgnoredVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否存在新版本
     * 
     * @param ctx
     * @return
     */
    public static boolean hasNewVersion(Context ctx) {
        boolean hasNewVersion = UpdateManager.getInstance(ctx).getBoolean(
                "New_Version");
        return hasNewVersion;
    }

    /**
     * 是否是强制升级
     */
    public static boolean isForceUpdate(Context ctx) {
        boolean isForceUpdate = UpdateManager.getInstance(ctx).getBoolean(
                "force_update");
        String currentVersion = UpdateManager.getInstance(ctx)
                .getVersionName(ctx);
        String lastVersion = UpdateManager.getInstance(ctx).getString(
                "LAST_UPDATE_VERSION");

        // Forcing applies only while the trimmed current version name differs from
        // LAST_UPDATE_VERSION. Once they match, the force flag alone returns false.
        if (isForceUpdate
                && !currentVersion.trim().equals(lastVersion)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清除记录
     */
    public void clearRecord(Context ctx) {
        UpdateManager.getInstance(ctx).resetUpdateFlags();
    }

    /**
     * 保存版本更新信息
     * 
     * @param ctx
     * @param isFromLogin
     *            是否来自登录界面
     */
    public void saveUpdateInfo(Context ctx, boolean isFromLogin) {
        // Delegates to UpdateManager.showUpdateDialog, passing whether the call comes from the
        // login screen.
        UpdateManager.getInstance(ctx).showUpdateDialog(ctx, isFromLogin);
    }

    /**
     * 标记版本更新信息
     * 
     * @param ctx
     */
    public void markAsShown(Context ctx) {

        UpdateManager.getInstance(ctx).startUpdate(1);
    }

    public void release() {
        if (prefs != null) {
            prefs = null;
        }
        if (tempPrefs != null) {
            tempPrefs = null;
        }
    }
}
