/*
 * Reads values from org.json objects without throwing: each getter catches JSONException, logs it,
 * and returns null, an empty string or a caller default. parseJson turns unparsable text into
 * null. The two merge methods fold new data into the first argument in place and return it.
 */
package com.alibaba.aliedu.util;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    protected static String logTag = JsonUtils.class.getCanonicalName();

    /**
     * Null when json is null, the key is absent or the lookup throws. has() is checked first, so a
     * missing key is not logged.
     */
    public static Object getJsonValue(JSONObject json, String key) {
        if ((json != null) && json.has(key)) {
            try {
                return json.get(key);
            } catch (JSONException e) {
                Log.e(logTag, "json error.");
            }
        }

        return null;
    }

    /**
     * Uses an empty string as the fallback for a null json or a missing key.
     */
    public static String getJsonString(JSONObject json, String key) {
        return getJsonStringOrDefault(json, key, "");
    }

    /**
     * There is no has() check here: a missing key or a non-object value makes getJSONObject throw,
     * and defaultValue is returned. Keys rejected by StringUtil.isBlank skip the lookup.
     */
    public static JSONObject getJsonObject(JSONObject json, String key, JSONObject defaultValue) {
        if (json != null && !StringUtil.isBlank(key)) {
            try {
                return json.getJSONObject(key);
            } catch (JSONException e) {
                Log.w(logTag, "get JSON object error ", e);
            }
        }
        return defaultValue;
    }

    public static String getJsonStringOrDefault(JSONObject json, String key, String defaultValue) {
        if ((json != null) && json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                Log.e(logTag, "json error.", e);
            }
        }

        return defaultValue;
    }

    /**
     * Return either a {@code JSONObject} or a {@code JSONArray}.
     * 
     * @param type 0 means returning {@code JSONObject} and any other value means returning {@code JSONArray}.
     */
    public static Object parseJson(String jsonStr, int type) {
        if (jsonStr == null) {
            return null;
        }

        Object result = null;
        try {
            // Malformed text, or text of the other kind (an array when 0 is given), makes the
            // constructor throw, and null is returned.
            result = (type == 0) ? new JSONObject(jsonStr) : new JSONArray(jsonStr);
        } catch (JSONException e) {
            Log.w(logTag, "exception", e);
        }

        return result;
    }

    /**
     * This method try to merge two JSONObject into one JSON. If two JSON has the same key, the value in the new JSONObject will override the original
     * value to keep the latest data.
     */
    public static JSONObject mergeJsonObjects(JSONObject orig, JSONObject newObj) {
        // Mutates and returns orig, copying every key of newObj in and overwriting equal keys.
        // With orig null, the newObj instance itself is returned. An exception part way leaves the
        // keys copied so far.
        JSONObject result = orig;
        if (newObj != null) {
            if (orig == null) {
                result = newObj;
            } else {
                try {
                    Iterator<String> keys = newObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.putOpt(key, newObj.get(key));
                    }
                } catch (JSONException e) {
                    Log.w(logTag, "exception", e);
                }
            }
        }
        return result;
    }
    
    /**
     * Appends every element of newArray to the end of orig in place and returns orig, without
     * removing duplicates. Null handling matches mergeJsonObjects.
     */
    public static JSONArray mergeJsonArrays(JSONArray orig, JSONArray newArray) {
        JSONArray result = orig;
        if (newArray != null) {
            if (orig == null) {
                result = newArray;
            } else {
                try {
                    int count = newArray.length();
                    for (int i=0;i<count;i++) {
                        result.put(newArray.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
