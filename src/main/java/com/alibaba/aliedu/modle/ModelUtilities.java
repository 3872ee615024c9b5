package com.alibaba.aliedu.modle;

import com.alibaba.aliedu.util.LogUtil;

/**
 * Helpers shared by the data models.
 */
public class ModelUtilities {

    private static final String TAG = "ModelUtilities";

    public static void log(String msg) {
        LogUtil.log(TAG, msg);
    }

    /**
     * Logs under the simple name of the model class that writes the line.
     */
    public static void log(Class<?> clazz, String msg) {
        LogUtil.log(clazz.getSimpleName(), msg);
    }
}
