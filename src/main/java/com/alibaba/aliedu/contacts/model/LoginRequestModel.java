/*
 * JSON login request whose fields all start with fixed default strings. An instance serializes
 * with those values unless a caller overwrites the public fields.
 */
package com.alibaba.aliedu.contacts.model;

public class LoginRequestModel extends BaseJsonModel{
    public String account = "testuser@mail.example";
    public String password = "<password>";
    public String deviceId = "12344445";
    public String os = "4.3";
    public String deviceModel= "note3";
    public String networkOperator = "mobile";
    public String networkType = "wifi";
    public String deviceCode = "agoo";
    public String preDeviceCode ="pre_agoo";
    public String language = "zh-Hans";
}
