/*
 * Runs the version check off the main thread, then hands the outcome to a Handler for follow-up
 * storage. Unless forceCheck is set, the network call is skipped when "last_update_time" is within
 * the last three hours. In the background, the task builds an UpdateResult (which persists the
 * result itself), keeps it in a field and posts MSG_UPDATE_RESULT. The handler reads that field
 * and calls UpdateChecker.saveUpdateInfo according to the status.
 */
package com.alibaba.aliedu.version;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.aliedu.connect.AliEduHttpUtils;

/**
 *  新版本检测的网络请求使用AsyncTask，解析并保存以及通知检测的结果使用Handler
 */

public class VersionCheckTask extends AsyncTask {
    private static final int MSG_UPDATE_RESULT = 100;
    private static final int MSG_SKIP_CHECK = 101;
    private Handler handler;
    private Context context;
    private boolean forceCheck;
    private boolean ignoreCache;
    private UpdateResult updateResult;

    public VersionCheckTask(Context context, boolean forceCheck) {
        this.context = context;
        this.forceCheck = forceCheck;
        // new Handler() binds to the Looper of the constructing thread, so the task must be
        // created on a thread that has one; handleMessage then runs on that thread.
        handler = new UpdateHandler();
    }

    /**
     * The two-argument constructor leaves ignoreCache false; this one passes the given flag to
     * checkAppVersion.
     */
    public VersionCheckTask(Context context, boolean forceCheck, boolean ignoreCache) {
        this.context = context;
        this.forceCheck = forceCheck;
        handler = new UpdateHandler();
        this.ignoreCache = ignoreCache;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute() hands over an Object[], which cannot be cast to Void[]; the check takes no
        // parameters anyway.
        return checkVersion();
    }

    protected Void checkVersion(Void... params) {
        if (!forceCheck) {
            // 不是强制检测的话，如果上次在3小时内已经检测过了就不再重复检测了。
            if (System.currentTimeMillis() - UpdateManager.getInstance(context).getLong("last_update_time") > 10800000) {
                Bundle bundle = AliEduHttpUtils.checkAppVersion(ignoreCache);
                // updateResult is assigned before the message is sent, so the handler reads the
                // result of this check.
                updateResult = new UpdateResult(bundle, context);
                handler.sendEmptyMessage(MSG_UPDATE_RESULT);
            } else {
                handler.sendEmptyMessage(MSG_SKIP_CHECK);
            }
        } else {
            Bundle bundle = AliEduHttpUtils.checkAppVersion(ignoreCache);
            updateResult = new UpdateResult(bundle, context);
            handler.sendEmptyMessage(MSG_UPDATE_RESULT);
        }
        return null;
    }

    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_RESULT:
                    if (updateResult != null) {
                        int updateStatus = updateResult.getUpdateStatus();
                        switch (updateStatus) {
                            case UpdateResult.STATUS_NO_UPDATE:
                                // When there is no update, only a forced check records anything.
                                if (forceCheck) {
                                    UpdateChecker.getInstance().saveUpdateInfo(context, forceCheck);
                                }
                                break;
                            case UpdateResult.STATUS_OPTIONAL_UPDATE:
                                // An optional update stores Ignore_Version as forceCheck, while a
                                // forced update always stores false.
                                UpdateManager.getInstance(context).putBoolean("Ignore_Version", forceCheck);
                                UpdateChecker.getInstance().saveUpdateInfo(context, forceCheck);
                                break;
                            case UpdateResult.STATUS_FORCE_UPDATE:
                                UpdateManager.getInstance(context).putBoolean("Ignore_Version", false);
                                UpdateChecker.getInstance().saveUpdateInfo(context, forceCheck);
                                break;
                        }
                    }
                    break;
                // A throttled check needs no follow-up.
                case MSG_SKIP_CHECK:
                    break;
            }
        }
    }

}
