/*
 * Posts a notification offering a new version, but only when a download URL is given and the
 * installed versionName compares lower than the offered one. The description becomes the content
 * text and also one inbox line per newline-separated line. A tap opens the URL through an
 * ACTION_VIEW intent when isSameSign is true; otherwise it starts VersionUpdateService with the
 * URL as "download_url". isVersionLower does the numeric, dot-separated comparison that gates all
 * of this.
 */
package com.alibaba.aliedu.version;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.aliedu.R;

/**
 * 版本更新通知
 */
public class UpdateNotifier {

    public static void showUpdateNotification(Context context, String updateUrl, String updateDes, boolean isSameSign, String newVerion) {
        if (!TextUtils.isEmpty(updateUrl)) {
            boolean shouldUpdate = false;
            String currentVersion = null;
            // A missing package or a non-numeric version segment is only logged; shouldUpdate
            // stays false, so no notification appears.
            try {
                currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                if (isVersionLower(currentVersion, newVerion)) {
                    shouldUpdate = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (shouldUpdate) {
                // The platform builder, since support-v4 r7 has no InboxStyle, setStyle or build.
                Notification.Builder mBuilder = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.stat_notify_email_generic)
                        .setContentTitle("师生家校有新版本，点击下载")
                        .setContentText(updateDes)
                        .setOngoing(false)
                        .setAutoCancel(true);

                Notification.InboxStyle inboxStyle = new Notification.InboxStyle(mBuilder);

                String[] lines = updateDes.split("\n");
                if (lines != null && lines.length > 0) {
                    for (String s : lines) {
                        inboxStyle.addLine(s);
                    }
                }
                mBuilder.setStyle(inboxStyle);

                Intent updateIntent = null;
                if (isSameSign) {
                    updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                } else {
                    updateIntent = new Intent(context, VersionUpdateService.class);
                    updateIntent.putExtra("download_url", updateUrl);
                }

                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                taskStackBuilder.addNextIntent(updateIntent);
                // The view intent goes through a TaskStackBuilder activity PendingIntent, while
                // the service intent needs PendingIntent.getService. Both use request code 0 with
                // FLAG_UPDATE_CURRENT, so a later notification updates the extras of the earlier
                // pending intent.
                mBuilder.setContentIntent(isSameSign ? taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                        : PendingIntent.getService(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));


                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // With the fixed id 0, each new update notification replaces the previous one
                // instead of stacking.
                mNotificationManager.notify(0, mBuilder.build());
            }
        }
    }

    /**
     * Returns true only when version0 is strictly lower. Segments are compared as integers from
     * left to right; if every shared segment matches, the version with more segments counts as
     * higher. Example: "1.2" vs "1.2.1" gives -1, so true; "1.10" vs "1.9" gives 1 at the second
     * segment, so false; equal strings give false. A non-numeric segment throws
     * NumberFormatException.
     */
    public static boolean isVersionLower(String version0, String version1) {
        String[] version0Arr = version0.split("\\.");
        String[] version1Arr = version1.split("\\.");
        int minLength = Math.min(version0Arr.length, version1Arr.length);
        int compareResult = 0;
        for (int i = 0; i < minLength; i++) {
            int version0Int = Integer.valueOf(version0Arr[i]);
            int version1Int = Integer.valueOf(version1Arr[i]);
            if (version0Int < version1Int) {
                compareResult = -1;
                break;
            } else if (version0Int > version1Int) {
                compareResult = 1;
                break;
            }
        }
        if (compareResult == 0 && version0Arr.length != version1Arr.length) {
            compareResult = version0Arr.length > version1Arr.length ? 1 : -1;
        }

        return compareResult == -1;
    }
}
