package com.alibaba.aliedu.modle;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知的一个收件关系：家长地址与学生。A notice's mask is a list of them.
 */
public class NoticeAddress {
    public String parent;
    public String student;

    public NoticeAddress() {
    }

    public NoticeAddress(String parent, String student) {
        this.parent = parent;
        this.student = student;
    }

    /**
     * Reads either a mask as stored with a message, [{"parent":..,"student":..},...], or the
     * relation object the contacts give, {"mask":[...]}. Empty or unreadable text gives an empty
     * list.
     */
    public static List<NoticeAddress> parse(String json) {
        List<NoticeAddress> list = new ArrayList<NoticeAddress>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array;
            String text = json.trim();
            if (text.startsWith("[")) {
                array = new JSONArray(text);
            } else {
                array = new JSONObject(text).optJSONArray(OpenApiInfo.NOTICE_MASK);
            }
            if (array == null) {
                return list;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new NoticeAddress(item.optString(OpenApiInfo.NOTICE_PARNET, null),
                            item.optString(OpenApiInfo.NOTICE_STUDENT, null)));
                }
            }
        } catch (JSONException e) {
            // not a mask: no relations
        }
        return list;
    }
}
