/*
 * JSON subscription request for an account and a session id, with appname preset to a fixed value.
 */
package com.alibaba.aliedu.contacts.model;

public class SubscribeModel extends BaseJsonModel{
    public String account;
    public String sessionId;
    public String appname = "alimail-ios";

    public SubscribeModel(String account, String sessionId) {
        this.account = account;
        this.sessionId = sessionId;
    }
}
