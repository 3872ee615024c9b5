package android.taobao.windvane.jsbridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the call result of the maker's hybrid-web SDK (WindVane), which can't be had. A
 * plugin fills it and hands it to WVCallBackContext; the page receives it as a JSON object
 * {"ret": "HY_SUCCESS" or "HY_FAILED", "data": {...}}.
 */
public class WVResult {
    static final String SUCCESS = "HY_SUCCESS";
    static final String FAILED = "HY_FAILED";

    private String ret = FAILED;
    private final JSONObject data = new JSONObject();

    public void setSuccess() {
        ret = SUCCESS;
    }

    public void addData(String key, String value) {
        put(key, value);
    }

    public void addData(String key, JSONArray value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            // only a null key fails here; such an entry is left out
        }
    }

    void setRet(String ret) {
        this.ret = ret;
    }

    String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("ret", ret);
            json.put("data", data);
        } catch (JSONException e) {
            // both keys are literals, so this does not happen
        }
        return json.toString();
    }
}
