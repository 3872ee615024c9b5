/*
 * Non-instantiable static holder with a single start entry point.
 */
package com.alibaba.aliedu.activity;

import android.app.Activity;

public final class ActivityStarter {
    private ActivityStarter() {}

    // Does nothing.
    public static void start(Activity activity) {}
}
