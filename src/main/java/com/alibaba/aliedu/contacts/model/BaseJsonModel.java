package com.alibaba.aliedu.contacts.model;

import com.google.gson.Gson;

public class BaseJsonModel {
    
    /**
     * Gson class to json
     * 
     * @return json string
     */
    public String ToJson() {
        // Serializes this object's runtime class, so subclass field names become JSON keys.
        return new Gson().toJson(this);
    }
}
