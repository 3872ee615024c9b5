package com.alibaba.aliedu.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

/**
 * Pixel sizes from dips, and the status bar's height.
 */
public class DensityUtil {

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * The height of the status bar above the activity's window: where the visible frame starts,
     * or the system's status bar dimension while the window is not laid out yet.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        if (frame.top > 0) {
            return frame.top;
        }
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
