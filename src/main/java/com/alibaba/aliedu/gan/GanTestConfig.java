/*
 * Holds fixed sample values for tests: an account, phone, app version, device, network, push type
 * and language, all in public mutable fields.
 */
package com.alibaba.aliedu.gan;

public class GanTestConfig {
	public String testEmail = "testuser@mail.example";
	public String testUserName = "testuser";
	public String testPhone = "12344445";
	public String testAppVersion = "4.3";
	public String testDeviceModel = "note3";
	public String testNetworkType = "mobile";
	public String testNetworkMode = "wifi";
	public String testPushType = "agoo";
	public String testPrePushType = "pre_agoo";
	public String testLanguage = "zh-Hans";
}
