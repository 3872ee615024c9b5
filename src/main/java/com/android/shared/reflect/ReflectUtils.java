package com.android.shared.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches fields and methods that older platform versions lack, by name: AsyncTaskCompat finds
 * AsyncTask's executors and executeOnExecutor this way, WebAppActivity a WebSettings setter.
 * A failed lookup or call is logged and gives null.
 */
public class ReflectUtils {

    private static final String TAG = "ReflectUtils";

    /**
     * The value of a static field of the named class, or null.
     */
    public static Object getStaticField(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            android.util.Log.w(TAG, "getStaticField " + className + "." + fieldName, e);
            return null;
        }
    }

    /**
     * Calls the method of clazz with the given parameter types on target, and returns its result,
     * or null when the call fails.
     */
    public static Object invokeMethod(Class<?> clazz, Object target, String methodName,
            Class<?>[] parameterTypes, Object[] args) {
        try {
            Method method = clazz.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            android.util.Log.w(TAG, "invokeMethod " + clazz.getName() + "." + methodName, e);
            return null;
        }
    }
}
