/*
 * Gives subclasses a ToJson that serializes the runtime object's fields with a default Gson.
 */
package com.alibaba.aliedu.push.syncapi.entity;

import com.google.gson.Gson;

public class CommonBaseRequestEntity {

    // 调用ToJson对本对象进行Json化
    public String ToJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
